/*
 * Uploads a file, or a string as a named object, to an S3 bucket. S3Client fixes the two upload
 * forms. SyncS3Client builds a fresh S3 client per call from the default credential chain and
 * shuts it down afterwards. AsyncS3Client overrides only the string form, uploading through a
 * transfer manager and waiting for it to finish. The string form writes its content to a temporary
 * file first and deletes that file once the upload ends. A command-line entry reads the bucket
 * from configuration and picks the client from its third argument.
 */
package amazon.util

import org.apache.commons.io.IOUtils
import org.apache.commons.io.FileUtils
import com.amazonaws.auth.DefaultAWSCredentialsProviderChain
import java.io.File
import com.amazonaws.services.s3.model.PutObjectRequest
import com.amazonaws.services.s3.AmazonS3Client
import com.amazonaws.services.s3.transfer.TransferManager
import com.typesafe.config.ConfigFactory

abstract class S3Client {
  def storeOnS3(bucketName: String, fileToStore: File):Unit
  def storeOnS3(bucketName:String, objectName:String, contentAsString:String):Unit
}

class SyncS3Client extends S3Client {
  
  def getAmazonClient = {
    val credentialProviderChain = new DefaultAWSCredentialsProviderChain()
    new AmazonS3Client(credentialProviderChain.getCredentials());
  }
  
  override def storeOnS3(bucketName: String, fileToStore: File): Unit = {
    val amazonClient = getAmazonClient
    println(s"Storing $fileToStore")
    // The object key is the file's bare name, so files with the same name in different folders
    // overwrite one another in the bucket.
    try amazonClient.putObject(bucketName, fileToStore.getName(), fileToStore)
    finally amazonClient.shutdown()
  }

  override def storeOnS3(bucketName: String, objectName: String, contentAsString: String): Unit = {
    val amazonClient = getAmazonClient
    val stream = IOUtils.toInputStream(contentAsString)
    // The scratch file's name does not come from the key; the suffix "txt" gets no dot.
    val scratchFile = File.createTempFile("s3object", "txt")
    FileUtils.copyInputStreamToFile(stream, scratchFile);

    val putObjectRequest = new PutObjectRequest(bucketName, objectName, scratchFile);
    try amazonClient.putObject(putObjectRequest)
    finally {
      scratchFile.delete()
      println("Shutting down amazon client...")
      amazonClient.shutdown()
    }
  }
}

class AsyncS3Client extends SyncS3Client {

  private def getTransferManager:TransferManager = {
    val credentialProviderChain = new DefaultAWSCredentialsProviderChain()
    new TransferManager(credentialProviderChain.getCredentials)
  }

  override def storeOnS3(bucketName: String, objectName: String, contentAsString: String): Unit = {
      println("Content as string has length:"+ contentAsString.length())
      val amazonClient = getTransferManager
      val stream = IOUtils.toInputStream(contentAsString)
      val scratchFile = File.createTempFile("s3object", "txt")
      FileUtils.copyInputStreamToFile(stream, scratchFile);
      println("Async client..... storing :" + objectName)
      // waitForCompletion blocks until the upload finishes, so the caller still waits as with the
      // sync form; the scratch file is deleted and the manager shut down even if the upload
      // throws.
      try amazonClient.upload(bucketName, objectName, scratchFile).waitForCompletion()
      finally {
        scratchFile.delete()
        amazonClient.shutdownNow
      }
  }
}

object S3Client extends App {

  val config = ConfigFactory.load()
  val accessKey=config.getString("aws.accessKey")
  val secretKey=config.getString("aws.secretKey")
  val bucketName=config.getString("aws.bucketName")

  /**
   * The first argument is used as the object key, not read as a file path.
   */
  val fileToStore = args(0)
  val content = args(1)
  val asyncArg = args(2)
  println("CommandLine Arguments;" + args)
  /**
   * Only the exact word "sync" selects SyncS3Client; any other value, such as "async" or "SYNC",
   * gets AsyncS3Client.
   */
  val client: S3Client = asyncArg match {
    case "sync" => {println("Sync client");new SyncS3Client}
    case _ => {println("Async client");new AsyncS3Client}
  }
  client.storeOnS3(bucketName, fileToStore, content)
}
