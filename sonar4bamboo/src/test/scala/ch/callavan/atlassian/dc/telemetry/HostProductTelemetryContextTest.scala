/*
 * Tests HostProductTelemetryContext by subclassing it with an inline HostPlatform whose app key,
 * base URL and one switched-off property can be varied per case. The tests cover when telemetry is
 * used, the JSON built for Plausible, a real POST to a PlausibleListener, and the circuit breaker
 * opening after repeated failures. The target URL comes from the system property
 * plausible.event.url, which `posting` sets for its body and clears in a finally block, so no test
 * leaks it to another.
 */
package ch.callavan.atlassian.dc.telemetry

import java.net.{InetAddress, ServerSocket}
import ch.callavan.platform.HostPlatform
import ch.callavan.telemetry.{TelemetryEvent, TelemetryEventName}
import org.json.JSONObject
import org.junit.jupiter.api._, Assertions._
import standin.telemetry.PlausibleListener
import uk.gov.nationalarchives.scb.ExecutionRejectedException
import scala.jdk.CollectionConverters._

class HostProductTelemetryContextTest {

  private val App = "ch.callavan.bamboo.sonar4bamboo"
  private val Event = TelemetryEvent(TelemetryEventName.CacheStats, "/stats", false, Map("hits" -> "3"))

  /**
   * getPropertyBoolean returns the given default for every name except `off`, which reads false.
   * With the default empty `off`, no property is switched off. `post` exposes the protected
   * breaker-wrapped raw post so tests can call it.
   */
  private class Context(key: String = App, url: String = "https://ci", off: String = "")
    extends HostProductTelemetryContext(new HostPlatform {
      def appKey = key; def baseUrl = url; def pluginVersion = "2"; def hostProductVersion = "9"; def isDC = false
      def executionContext = scala.concurrent.ExecutionContext.global
      def getPropertyBoolean(name: String, default: Boolean) = name != off && default
    }) {
    def post() = protectWithCircuitBreaker(rawPostEvent(Event))
  }

  private def posting(url: String)(body: => Unit) =
    try { System.setProperty("plausible.event.url", url); body } finally System.clearProperty("plausible.event.url")

  /**
   * As asserted, the defaults use telemetry, a foreign app key alone does not, the foreign key
   * with another host's base URL does, the localhost URL does not, and switching off
   * plugin.<App>.telemetry disables it.
   */
  @Test def whenTelemetryIsUsed(): Unit =
    assertEquals(List(true, false, true, false, false), List(new Context(), new Context(key = "other"),
      new Context(key = "other", url = "https://git.acme.example"), new Context(url = "http://localhost"),
      new Context(off = s"plugin.$App.telemetry")).map(_.useTelemetry))

  @Test def plausibleJsonIsPosted(): Unit = {
    val context = new Context()
    // Both utm_source and utm_campaign carry the String hashCode of the platform base URL. The
    // props merge the event's own map with the plugin version "2", the host version "9" and the DC
    // flag.
    val hash = "https://ci".hashCode
    assertEquals(Map("name" -> "CacheStats", "domain" -> "apps.callavan.ch",
      "url" -> s"https://dummy.invalid/$App/stats?utm_source=$hash&utm_campaign=$hash",
      "props" -> Map("hits" -> "3", "appVersion" -> "2", "hostProductVersion" -> "9", "dc" -> "false").asJava).asJava,
      new JSONObject(context.toPlausibleJson(Event)).toMap)

    val listener = PlausibleListener.start(0)
    try posting(listener.url) {
      // The listener answers 202 and records each body exactly as posted, so the recorded list
      // must equal the JSON built above.
      assertEquals(202, context.post().get)
      assertEquals(List(context.toPlausibleJson(Event)), listener.events)
    } finally listener.stop()
  }

  @Test def breakerOpensAfterFiveFailures(): Unit = {
    // Binding port 0 and closing at once yields a loopback port with nothing listening, so every
    // post fails on connect.
    val closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress)
    closed.close()
    val context = new Context()
    posting(s"http://127.0.0.1:${closed.getLocalPort}/api/event") {
      (1 to 5).foreach(_ => assertFalse(context.post().failed.get.isInstanceOf[ExecutionRejectedException]))
      val rejected = context.post().failed.get
      assertTrue(rejected.isInstanceOf[ExecutionRejectedException] && rejected.getMessage.contains(s"'plugin.$App.telemetry=false'"), rejected.toString)
    }
  }
}
