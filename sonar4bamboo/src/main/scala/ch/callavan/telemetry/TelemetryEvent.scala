package ch.callavan.telemetry

enum TelemetryEventName {
  case AppStarted, CacheStats
}

/**
 * One event: its name, the page path it is counted under, whether a user's action caused it, and
 * its props.
 */
case class TelemetryEvent(name: TelemetryEventName, pagePath: String, interactive: Boolean, props: Map[String, String])

object TelemetryEvent {
  def apply(name: TelemetryEventName, pagePath: String, interactive: Boolean, props: (String, String)*): TelemetryEvent =
    TelemetryEvent(name, pagePath, interactive, props.toMap)
}
