/*
 * Enumerates three service kinds as a closed set for exhaustive matching.
 */
package amazon.util

object ClientTypes {

  sealed trait ClientType
  case object S3 extends ClientType
  case object SNS extends ClientType
  case object SQS extends ClientType

}
