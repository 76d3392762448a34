/*
 * Declares an abstract base taking an access key and secret key, with no members.
 */
package amazon.util

abstract class BaseAWSClient(accessKey:String, secretKey:String){
}
