/*
 * Sends an HTML email through Amazon SES to a list of recipients. For each send, AsyncSESClient
 * builds a client from the default credential chain, fixed to the US_WEST_2 region. It then
 * assembles the message, destination and request through its package-private helpers before
 * sending and shutting the client down. A small command-line entry sends one message using its
 * first argument as the subject and its second as the body.
 */
package amazon.util

import com.amazonaws.auth.DefaultAWSCredentialsProviderChain
import com.amazonaws.regions.Region
import com.amazonaws.regions.Regions
import com.amazonaws.services.simpleemail.AmazonSimpleEmailServiceAsyncClient
import com.amazonaws.services.simpleemail.model.Body
import com.amazonaws.services.simpleemail.model.Content
import com.amazonaws.services.simpleemail.model.Destination
import com.amazonaws.services.simpleemail.model.Message
import com.amazonaws.services.simpleemail.model.SendEmailRequest
import collection.JavaConversions._;

abstract class SESClient {

  def sendEmail(recipients:Seq[String], subject:String, content:String, attachment:Object = null):Unit

}

class AsyncSESClient extends SESClient {

  private[util] def getAmazonClient = {
    val credentialProviderChain = new DefaultAWSCredentialsProviderChain
    val client = new AmazonSimpleEmailServiceAsyncClient(credentialProviderChain.getCredentials())
    client.setRegion(Region.getRegion(Regions.US_WEST_2))
    client
  }

  /**
   * The Scala Seq is turned into the Java list of to-addresses by the implicit conversion imported
   * from JavaConversions.
   */
  private[util] def createDestination(recipients:Seq[String]) = new Destination(recipients)

  // the attachment is not used when building the message
  private[util] def createMessage(subject:String, content:String, attachment:Object = null) = {
    val messageSubject = new Content().withData(subject);
    val messageContent = new Content().withData(content);
    // The content is set only as the HTML part, so no plain-text body is sent.
    val body = new Body().withHtml(messageContent)
    new Message().withBody(body).withSubject(messageSubject)
  }

  private[util] def createRequest(message:Message, destination:Destination) =
    new SendEmailRequest().
      withSource("someone@mail.example").
      withDestination(destination).
      withMessage(message);

  override def sendEmail(recipients:Seq[String], subject:String, content:String, attachment:Object = null) = {
    val amazonClient = getAmazonClient
    println(s"Subject:${subject}|Content;${content}|Recipients'${recipients}")

    val message = createMessage(subject, content)
    val destination = createDestination(recipients)
    val request = createRequest(message, destination)

    println("Sending.....")
    try {
      // sendEmail on the async client is its blocking form, so the message id is known before
      // shutdown; shutdown runs in finally even if sending throws.
      val result = amazonClient.sendEmail(request);
      val msgId = result.getMessageId()
      println(s"PUblished..:${msgId}")
    } finally amazonClient.shutdown()
  }
}

object SESClientApp extends App {
  println(s"Starting...")
  println(s"Args:${args}")
  println(s"Subject:${args(0)}")

  val sesClient = new AsyncSESClient()
  sesClient.sendEmail(List("someone@mail.example"), args(0), args(1))
  System.err.println("exiting..")
}
