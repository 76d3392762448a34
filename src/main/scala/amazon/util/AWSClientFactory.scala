/*
 * Supplies default service clients, building a new instance on every access.
 */
package amazon.util

trait AWSClient {
  def snsClient: SNSClient = new SNSClientImpl
  def s3Client: S3Client = new AsyncS3Client
  def sesClient: SESClient = new AsyncSESClient
}

object AWSClientFactory extends AWSClient
