/*
 * Publishes a text message to an Amazon SNS topic. Each publish builds a fresh client from the
 * default credential chain, fixed to the US West 2 region, then wraps the topic, subject and body
 * in a request, sends it and shuts the client down. A small app runs one test publish.
 */
package amazon.util

import com.amazonaws.auth.DefaultAWSCredentialsProviderChain
import com.amazonaws.regions.{Region, Regions}
import com.amazonaws.services.sns.AmazonSNSClient
import com.amazonaws.services.sns.model.PublishRequest

abstract class SNSClient {
  def publishToTopic(topic: String, subject: String, content: String): Unit
}

class SNSClientImpl extends SNSClient {
  
    private def getAmazonClient: AmazonSNSClient = {

    val credentialProviderChain = new DefaultAWSCredentialsProviderChain()
    val client = new AmazonSNSClient(credentialProviderChain.getCredentials())

    client.setRegion(Region.getRegion(Regions.US_WEST_2))
    return client
  }
  
  
  private def createPublishRequest(topic: String, subject:String, content: String):PublishRequest = {
    // The PublishRequest constructor takes topic, message, subject, so content comes before
    // subject here.
    return new PublishRequest(topic, content, subject)
  }
  
  override def publishToTopic(topic: String="arn:aws:sns:us-west-2:000000000000:MarketSectorApp", subject:String, content:String) = {
    val amazonClient = this.getAmazonClient
    println(s"Subject:$subject|Content;$content|Topic:$topic")
    val request:PublishRequest = this.createPublishRequest(topic, subject, content)
    // The finally block shuts the client down even when publish throws; the exception still
    // propagates, so the closing println is then skipped.
    try amazonClient.publish(request) finally amazonClient.shutdown()
    println("PUblished..:")
  }

}

object SNSClientApp extends App {
  println("Starting...")
  val snsClient = new SNSClientImpl()
  snsClient.publishToTopic("arn:aws:sns:us-west-2:000000000000:MarketSectorApp", "TestFrom Eclipse", "Test")
  System.err.println("exiting..");
}
