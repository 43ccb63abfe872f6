// Replaces the Plausible analytics event API the telemetry code posts to: a loopback listener that
// prints and keeps every event body.
package standin.telemetry

import com.sun.net.httpserver.HttpExchange
import standin.http.Http

import scala.collection.mutable

final class PlausibleListener private (port: Int) {

  private val received = mutable.ArrayBuffer[String]() // guarded by this

  private val server = Http.start(port)(handle)

  /** The full event URL, e.g. http://127.0.0.1:PORT/api/event. */
  val url: String = s"${Http.url(server)}/api/event"

  /** Bodies received so far, oldest first. */
  def events: Seq[String] = synchronized(received.toSeq)

  def stop(): Unit = server.stop(0)

  private def handle(exchange: HttpExchange): Unit =
    (exchange.getRequestMethod, exchange.getRequestURI.getPath) match {
      case ("POST", "/api/event") =>
        val body = Http.body(exchange)
        println(s"TELEMETRY EVENT: $body")
        System.out.flush()
        synchronized(received += body)
        Http.respond(exchange, 202, "text/plain", "ok")
      case (method, path) => Http.respond(exchange, 404, "text/plain", s"No resource at $method $path")
    }
}

object PlausibleListener {

  /** Starts on 127.0.0.1:port (0 = any free port). */
  def start(port: Int): PlausibleListener = new PlausibleListener(port)
}
