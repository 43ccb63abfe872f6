/*
 * Checks that Cache stores each key in the store for its kind and gives each store its own expiry
 * settings. It also checks that hit and miss counts are reported as one telemetry event after 1000
 * look-ups.
 */
package ch.callavan.atlassian.cache

import ch.callavan.atlassian.Logging
import ch.callavan.telemetry.{TelemetryContext, TelemetryEvent}
import com.atlassian.cache.{CacheFactory, CacheLoader, CacheSettings}
import org.junit.jupiter.api._, Assertions._
import standin.host.InMemoryCacheFactory
import scala.collection.mutable
import scala.concurrent.duration._
import scala.util.{Success, Try}

class CacheTest {

  @Test def cachesPerKindAndReportsStats(): Unit = {
    val events = mutable.Buffer[Map[String, String]]()
    // The parasitic execution context runs each telemetry Future on the calling thread, so events
    // are recorded before the next assertion.
    given TelemetryContext = new TelemetryContext {
      def executionContext = scala.concurrent.ExecutionContext.parasitic
      def hostProductVersion = "9"; def appKey = "a"; def appVersion = "1"; def hostUrlHash = "h"
      def isDC = false; def useTelemetry = true
      def protectWithCircuitBreaker[T](task: => Try[T]) = task
      protected def rawPostEvent(e: TelemetryEvent) = { events += e.props; Success(202) }
    }
    val factory = new InMemoryCacheFactory
    val settings = mutable.Map[String, CacheSettings]()
    val recording = new CacheFactory {
      def getCache[K, V](name: String, l: CacheLoader[K, V], s: CacheSettings) = { settings(name) = s; factory.getCache(name, l, s) }
    }
    var computed = 0
    // Keys are "k" plus the last digit, so 11 finds the value loaded for 1; only "k0" goes to the
    // immutable store.
    val cache = new Cache[Int, String, String](i => s"k${i % 10}", i => { computed += 1; s"v$i" }, _ == "k0",
      1.minute, 100, 1.hour, recording, "test", new Logging {})

    assertEquals(List("v1", "v1", "v10"), List(cache.get(1), cache.get(11), cache.get(10)))
    def stored(name: String, key: String) = factory.getCache[String, String](s"test-$name", null, null).get(key)
    assertEquals(List("v10", null, null, "v1"), List("immutable", "changing").flatMap(n => List("k0", "k1").map(stored(n, _))))
    def expiry(name: String) = { val s = settings(s"test-$name"); (s.getExpireAfterWrite, s.getExpireAfterAccess) }
    // The changing store expires one minute after a write, and the immutable one an hour after the
    // last access.
    assertEquals(List((60000L, null), (null, 3600000L)), List(expiry("changing"), expiry("immutable")))

    (1 to 997).foreach(cache.get) // look-ups 4 to 1000
    // 1000 look-ups over ten keys give ten loads, 990 hits and exactly one event.
    assertEquals(List(Map("hits" -> "990", "misses" -> "10", "cacheName" -> "test")), events.toList)
    (1 to 1000).foreach(cache.get)
    assertEquals((2, 10), (events.size, computed))
  }
}
