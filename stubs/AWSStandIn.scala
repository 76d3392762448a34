// Stand-in for Amazon S3, SES and SNS, for runs and tests on a machine that cannot reach them.
// It is the HTTPS proxy the SDK is pointed at: it answers CONNECT, takes TLS itself with a
// certificate made at start by keytool, and stores what each request sends under the data folder.
// Usage: AWSStandIn PORT DATA_FOLDER
package stubs

import java.io._
import java.net.{InetAddress, ServerSocket, Socket, URLDecoder}
import java.nio.file.Files
import java.security.{KeyStore, MessageDigest}
import java.util.UUID
import javax.net.ssl.{KeyManagerFactory, SSLContext, SSLSocket}

object AWSStandIn {

  def main(args: Array[String]): Unit = {
    println(s"Listening on localhost:${start(args(0).toInt, new File(args(1)))}")
    Thread.sleep(Long.MaxValue)
  }

  /** Binds the loopback port (0 for a free one) and serves in the background; returns the port. */
  def start(port: Int, data: File): Int = {
    val tls = sslContext(data)
    val server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress)
    daemon(while (true) { val s = server.accept(); daemon(serve(s, tls, data)) })
    server.getLocalPort
  }

  private def daemon(body: => Unit): Unit = { val t = new Thread(() => body); t.setDaemon(true); t.start() }

  private def sslContext(data: File): SSLContext = {
    data.mkdirs()
    val store = new File(data, "stand-in.p12")
    store.delete()
    val keytool = new File(System.getProperty("java.home"), "bin/keytool").getPath
    new ProcessBuilder(keytool, "-genkeypair", "-keystore", store.getPath, "-storepass", "stand-in",
      "-alias", "aws", "-keyalg", "RSA", "-dname", "CN=amazonaws.com", "-validity", "2", "-ext",
      "SAN=dns:s3.amazonaws.com,dns:*.s3.amazonaws.com,dns:*.us-west-2.amazonaws.com")
      .inheritIO().start().waitFor()
    val keys = KeyStore.getInstance("PKCS12")
    keys.load(new FileInputStream(store), "stand-in".toCharArray)
    val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm)
    kmf.init(keys, "stand-in".toCharArray)
    val tls = SSLContext.getInstance("TLS")
    tls.init(kmf.getKeyManagers, null, null)
    tls
  }

  private def readLine(in: InputStream): String = {
    val line = new ByteArrayOutputStream
    var c = in.read()
    while (c != -1 && c != '\n') { if (c != '\r') line.write(c); c = in.read() }
    if (c == -1 && line.size == 0) null else line.toString("UTF-8")
  }

  private def headers(in: InputStream): Map[String, String] =
    Iterator.continually(readLine(in)).takeWhile(l => l != null && l.nonEmpty)
      .map(_.split(":", 2)).map(h => h(0).trim.toLowerCase -> h(1).trim).toMap

  /**
   * No request signature or credential is checked, so any keys are accepted; the real services
   * reject requests whose signature does not match.
   */
  private def serve(plain: Socket, tls: SSLContext, data: File): Unit = try {
    readLine(plain.getInputStream)
    headers(plain.getInputStream)
    plain.getOutputStream.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes)
    val socket = tls.getSocketFactory.createSocket(plain, null, plain.getPort, true).asInstanceOf[SSLSocket]
    socket.setUseClientMode(false)
    val in = new BufferedInputStream(socket.getInputStream)
    val out = socket.getOutputStream
    Iterator.continually(readLine(in)).takeWhile(l => l != null && l.nonEmpty).foreach { line =>
      val Array(method, target, _) = line.split(" ")
      val head = headers(in)
      if (head.get("expect").contains("100-continue")) out.write("HTTP/1.1 100 Continue\r\n\r\n".getBytes)
      val body = new Array[Byte](head.getOrElse("content-length", "0").toInt)
      new DataInputStream(in).readFully(body)
      val host = head("host").split(":")(0)
      val (extra, reply) =
        if (host.contains("s3.amazonaws.com")) s3(host, method, target, body, data)
        else form(if (host.startsWith("sns.")) "sns" else "ses", new String(body, "UTF-8"), data)
      out.write(s"HTTP/1.1 200 OK\r\n${extra}Content-Length: ${reply.length}\r\n\r\n".getBytes)
      if (method != "HEAD") out.write(reply)
      out.flush()
    }
    socket.close()
  } catch { case _: IOException => plain.close() }

  /**
   * Only a PUT to bucket/key stores anything. Every other S3 request, GET included, gets 200 with
   * an empty body, where real S3 returns the object or an error such as 404.
   */
  private def s3(host: String, method: String, target: String, body: Array[Byte], data: File) = {
    val path = URLDecoder.decode(target.takeWhile(_ != '?'), "UTF-8")
    val bucketAndKey = if (host.startsWith("s3.")) path.drop(1) else host.stripSuffix(".s3.amazonaws.com") + path
    if (method == "PUT" && bucketAndKey.contains("/")) {
      val file = new File(data, "s3/" + bucketAndKey)
      file.getParentFile.mkdirs()
      Files.write(file.toPath, body)
      val md5 = MessageDigest.getInstance("MD5").digest(body).map("%02x".format(_)).mkString
      ("ETag: \"" + md5 + "\"\r\n", Array[Byte]())
    } else ("x-amz-bucket-region: us-east-1\r\n", Array[Byte]())
  }

  /**
   * Any Action gets the same success reply with a random MessageId, unlike SES and SNS, which
   * return action-specific results and errors.
   */
  private def form(service: String, body: String, data: File) = {
    val fields = body.split("&").map(_.split("=", 2).map(URLDecoder.decode(_, "UTF-8")))
    val action = fields.collectFirst { case Array("Action", a) => a }.getOrElse("Unknown")
    val id = UUID.randomUUID.toString
    new File(data, service).mkdirs()
    Files.write(new File(data, s"$service/$id").toPath, fields.map(_.mkString("=")).mkString("", "\n", "\n").getBytes("UTF-8"))
    ("Content-Type: text/xml\r\n",
      s"<${action}Response><${action}Result><MessageId>$id</MessageId></${action}Result></${action}Response>".getBytes("UTF-8"))
  }
}
