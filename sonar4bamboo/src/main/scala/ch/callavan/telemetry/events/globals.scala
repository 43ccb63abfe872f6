/*
 * Builds the telemetry events for application startup and for a named cache's hit and miss counts.
 */
package ch.callavan.telemetry.events

import ch.callavan.telemetry.{ TelemetryEvent, TelemetryEventName }

val appStarted: TelemetryEvent = TelemetryEvent(TelemetryEventName.AppStarted, "app", true, Map())

/**
 * Counts travel as decimal strings, so 42 hits becomes "42".
 */
def cacheEvent(hits: Long, misses: Long, cacheName: String): TelemetryEvent =
  TelemetryEvent(
    TelemetryEventName.CacheStats,
    "stats",
    false,
    "hits" -> hits.toString,
    "misses" -> misses.toString,
    "cacheName" -> cacheName
  )
