// Shared helpers for the replacement servers (SonarQube, Bitbucket, telemetry): start a JDK
// HttpServer on loopback, read query/form parameters, write answers.
package standin.http

import com.sun.net.httpserver.{HttpExchange, HttpServer}

import java.net.{InetAddress, InetSocketAddress, URLDecoder}
import java.nio.charset.StandardCharsets.UTF_8

object Http {

  /** Starts a server on 127.0.0.1:port (0 = any free port) that sends every request to `handle`. */
  def start(port: Int)(handle: HttpExchange => Unit): HttpServer = {
    val server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress, port), 0)
    server.createContext("/", exchange => {
      try handle(exchange)
      catch {
        case e: Exception =>
          e.printStackTrace()
          respond(exchange, 500, "text/plain", s"Internal error: $e")
      } finally exchange.close()
    })
    server.start()
    server
  }

  def url(server: HttpServer): String = s"http://127.0.0.1:${server.getAddress.getPort}"

  /** Decodes "a=1&b=x%20y" into a map (a name given twice keeps its last value). */
  def decodeParams(encoded: String): Map[String, String] =
    Option(encoded).getOrElse("").split("&").toSeq.filter(_.nonEmpty).map { pair =>
      val (name, value) = pair.span(_ != '=')
      URLDecoder.decode(name, UTF_8) -> URLDecoder.decode(value.drop(1), UTF_8)
    }.toMap

  def query(exchange: HttpExchange): Map[String, String] = decodeParams(exchange.getRequestURI.getRawQuery)

  def body(exchange: HttpExchange): String = new String(exchange.getRequestBody.readAllBytes(), UTF_8)

  /** Query parameters and form-urlencoded body parameters together; the body wins. */
  def params(exchange: HttpExchange): Map[String, String] = query(exchange) ++ decodeParams(body(exchange))

  def respond(exchange: HttpExchange, status: Int, contentType: String, text: String): Unit = {
    val bytes = text.getBytes(UTF_8)
    exchange.getResponseHeaders.set("Content-Type", s"$contentType; charset=utf-8")
    if (bytes.isEmpty) exchange.sendResponseHeaders(status, -1)
    else {
      exchange.sendResponseHeaders(status, bytes.length)
      exchange.getResponseBody.write(bytes)
    }
  }

  def json(exchange: HttpExchange, status: Int, value: Any): Unit =
    respond(exchange, status, "application/json", value.toString)
}
