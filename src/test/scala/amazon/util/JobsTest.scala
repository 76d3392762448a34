/*
 * Tests S3Client, SESClientApp, SNSClientApp and the AWSClientFactory clients against the local
 * AWSStandIn proxy, which is started once before any test. The proxy writes what each request
 * carries under a shared temporary data folder. Each test reads that folder back: the stored
 * object bytes for S3, or the decoded form fields that an SES or SNS call wrote to a new file.
 * Tests share both the folder and the JVM system properties, so a test that changes a property
 * must restore it.
 */
package amazon.util

import com.amazonaws.AmazonClientException
import java.io.File
import java.nio.file.Files
import org.junit.Assert.assertEquals
import org.junit.{BeforeClass, Test}
import scala.collection.JavaConverters._

object JobsTest {
  val data = Files.createTempDirectory("stand-in").toFile

  /**
   * JUnit runs this once through the static forwarder Scala emits on class JobsTest. The
   * properties name the proxy as the HTTPS proxy on the free port start(0, data) returns, turn off
   * certificate checks and EC2 metadata, and supply test credentials and the bucket name jobs.
   */
  @BeforeClass def pointTheSdkAtTheStandIn(): Unit =
    Map("https.proxyHost" -> "localhost", "https.proxyPort" -> stubs.AWSStandIn.start(0, data).toString,
      "com.amazonaws.sdk.disableCertChecking" -> "true", "com.amazonaws.sdk.disableEc2Metadata" -> "true",
      "aws.accessKeyId" -> "test", "aws.secretKey" -> "test", "aws.accessKey" -> "test", "aws.bucketName" -> "jobs")
      .foreach { case (name, value) => System.setProperty(name, value) }

  /**
   * Reads a file under the data folder as UTF-8, for example stored("s3/jobs/s1") for key s1 in
   * bucket jobs. A missing file throws and fails the test.
   */
  def stored(path: String): String = new String(Files.readAllBytes(new File(data, path).toPath), "UTF-8")

  /** Runs the job, then checks that what reached the stand-in's service meanwhile holds these fields. */
  def assertSent(service: String, fields: String*)(job: => Unit): Unit = {
    // A def so that each call lists the folder again. The Option turns the null that list gives,
    // when the service folder doesn't exist yet, into an empty set.
    def ids = Option(new File(data, service).list).toSet.flatten
    val before = ids
    job
    // Only request files created while the job ran count, so earlier tests' requests can't satisfy
    // this one. Each file holds name=value lines.
    val sent = (ids -- before).toSeq.flatMap(id => Files.readAllLines(new File(data, s"$service/$id").toPath).asScala)
    // Intersecting with the expected fields ignores any other fields sent. The test fails if some
    // expected field appears in none of the new files.
    assertEquals(fields.toSet, sent.toSet.intersect(fields.toSet))
  }
}

class JobsTest {
  import JobsTest._

  @Test def s3ClientInSyncModeStoresTheContent(): Unit = {
    S3Client.main(Array("s1", "hello", "sync"))
    assertEquals("hello", stored("s3/jobs/s1"))
  }

  @Test def s3ClientInAnyOtherModeStoresTheContent(): Unit = {
    S3Client.main(Array("a1", "hello", "async"))
    assertEquals("hello", stored("s3/jobs/a1"))
  }

  @Test def s3ClientStopsTheTransferThreadsWhenTheUploadFails(): Unit = {
    val port = System.getProperty("https.proxyPort")
    // Moves the proxy port away from AWSStandIn so the upload fails. The catch swallows the
    // AmazonClientException, and finally restores the port for later tests.
    System.setProperty("https.proxyPort", "1")
    try S3Client.main(Array("lost", "hello", "async")) catch { case _: AmazonClientException => }
    finally System.setProperty("https.proxyPort", port)
    // Waits up to 5 seconds for each worker found by name prefix, then requires that none is still
    // alive.
    val workers = Thread.getAllStackTraces.keySet.asScala.filter(_.getName.startsWith("s3-transfer-manager-worker"))
    workers.foreach(_.join(5000))
    assertEquals(Set(), workers.filter(_.isAlive))
  }

  @Test def factoryS3ClientStoresAFileUnderItsName(): Unit = {
    val file = File.createTempFile("report", ".csv")
    Files.write(file.toPath, "a,b".getBytes)
    AWSClientFactory.s3Client.storeOnS3("files", file)
    assertEquals("a,b", stored(s"s3/files/${file.getName}"))
  }

  /**
   * SESClientApp uses its two arguments as subject and HTML body, and sends from and to the same
   * address.
   */
  @Test def sesClientAppSendsTheEmail(): Unit =
    assertSent("ses", "Source=someone@mail.example", "Destination.ToAddresses.member.1=someone@mail.example",
      "Message.Subject.Data=Hello", "Message.Body.Html.Data=World")(SESClientApp.main(Array("Hello", "World")))

  /**
   * Recipients are numbered from 1 in the order given.
   */
  @Test def sendEmailAddressesEveryRecipient(): Unit =
    assertSent("ses", "Destination.ToAddresses.member.1=ann@mail.example",
      "Destination.ToAddresses.member.2=bob@mail.example", "Message.Subject.Data=Report", "Message.Body.Html.Data=<b>Done</b>")(
      AWSClientFactory.sesClient.sendEmail(Seq("ann@mail.example", "bob@mail.example"), "Report", "<b>Done</b>"))

  /**
   * With no arguments, SNSClientApp publishes a fixed topic, subject and message.
   */
  @Test def snsClientAppPublishesToTheTopic(): Unit =
    assertSent("sns", "TopicArn=arn:aws:sns:us-west-2:000000000000:MarketSectorApp", "Subject=TestFrom Eclipse",
      "Message=Test")(SNSClientApp.main(Array()))

  @Test def publishToTopicKeepsSubjectAndMessageApart(): Unit =
    assertSent("sns", "TopicArn=arn:aws:sns:us-west-2:000000000000:Prices", "Subject=Prices", "Message=Up")(
      AWSClientFactory.snsClient.publishToTopic("arn:aws:sns:us-west-2:000000000000:Prices", "Prices", "Up"))
}
