/*
 * Memoizes an expensive Input-to-Value computation in two local Atlassian caches and picks one by
 * the computed key. Keys judged immutable go to a cache that evicts after a span without access,
 * and all other keys go to one that evicts after a span since the write. get computes the key,
 * looks it up, and on a miss computes the value and stores it. An atomic hit/miss pair is shared
 * across calls and drives periodic debug logging and telemetry.
 */
package ch.callavan.atlassian.cache

import java.io.Serializable
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference

import ch.callavan.atlassian.Logging
import ch.callavan.telemetry.TelemetryContext
import ch.callavan.telemetry.events.cacheEvent
import com.atlassian.cache.{Cache => AtlassianCache, CacheFactory, CacheSettingsBuilder}

import scala.concurrent.duration.FiniteDuration

/**
 * Each underlying cache has its own limit of maxSize entries, so together they can hold up to
 * twice maxSize.
 */
class Cache[Input, Key <: Serializable, Value](
    computeKey0: Input => Key,
    computeValue0: Input => Value,
    isValueImmutable0: Key => Boolean,
    expiringTime: FiniteDuration,
    maxSize: Int,
    immutableValueExpiringTime: FiniteDuration,
    cacheFactory: CacheFactory,
    cacheName: String,
    logger: Logging,
)(using telemetry: TelemetryContext)
  extends ch.callavan.cache.Cache[Input, Key, Value] {

  private val changingCacheSettings = new CacheSettingsBuilder()
    .local()
    .expireAfterWrite(expiringTime.toMillis, TimeUnit.MILLISECONDS)
    .maxEntries(maxSize)
    .build()

  private val underlyingChangingCache: AtlassianCache[Key, Value] =
    cacheFactory.getCache(cacheName ++ "-changing", null, changingCacheSettings)

  private val immutableCacheSettings = new CacheSettingsBuilder()
    .local()
    // Only in very rare cases an immutable value changes, so just
    // in case remove immutable values automatically after a defined timespan.
    .expireAfterAccess(immutableValueExpiringTime.toMillis, TimeUnit.MILLISECONDS)
    .maxEntries(maxSize)
    .build()

  private val underlyingImmutableCache: AtlassianCache[Key, Value] =
    cacheFactory.getCache(cacheName ++ "-immutable", null, immutableCacheSettings)

  /**
   * Hits and misses sit in one immutable pair, so a single atomic update changes both together.
   */
  private val hitsAndMisses = new AtomicReference((0L, 0L))

  private def computeKey(input: Input): Key = computeKey0(input)

  private def computeValue(input: Input): Value = computeValue0(input)

  private def isValueImmutable(key: Key): Boolean = isValueImmutable0(key)

  private def cacheStats(hits: Long, misses: Long) = {
    // The ratio would be NaN at zero lookups, but get only calls this once at least one lookup has
    // been counted.
    s"Cache [$cacheName] stats: hits=${hits}, misses=${misses}, ratio=${hits.toDouble / (hits + misses)}"
  }

  override def get(input: Input): Value = {
    val key = computeKey(input)

    // looks the key up in the given cache and computes and stores the value on a miss
    def getOrCompute(cache: AtlassianCache[Key, Value]): Value = Option(cache.get(key)) match {
      case Some(value) =>
        hitsAndMisses.updateAndGet(x => (x._1 + 1, x._2))
        value
      case None =>
        hitsAndMisses.updateAndGet(x => (x._1, x._2 + 1))
        val newValue = computeValue(input)
        cache.put(key, newValue)
        newValue
    }

    val value = if (isValueImmutable(key)) {
      getOrCompute(underlyingImmutableCache)
    } else {
      getOrCompute(underlyingChangingCache)
    }

    // This reads the counter again after the update, so the snapshot may already include other
    // threads' lookups.
    val (hits, misses) = hitsAndMisses.get()
    val totalCount = hits + misses
    // Logs at totals 1, 101, 201 and so on, so the very first lookup is always logged.
    if (totalCount % 100 == 1) {
      logger.debug(cacheStats(hits, misses))
    }
    // Sends at totals 1000, 2000 and so on, each time with the cumulative counts rather than the
    // counts since the last event.
    if (totalCount % 1000 == 0) {
      telemetry.collectEventDiscard(cacheEvent(hits, misses, cacheName))
    }

    value
  }

}
