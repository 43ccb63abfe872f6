/*
 * Sends usage events for the host plugin to a Plausible event endpoint and decides whether
 * telemetry is allowed. useTelemetry is true only if the app key or instance is whitelisted, the
 * base URL is not localhost, test mode is off and the plugin property has not disabled it.
 * rawPostEvent turns an event into JSON with toPlausibleJson and posts it with a fresh HTTP client
 * using 2-second timeouts, returning the status code. protectWithCircuitBreaker runs a task
 * through a circuit breaker and turns a rejection into a Failure.
 */
package ch.callavan.atlassian.dc.telemetry

import ch.callavan.atlassian.Logging
import ch.callavan.atlassian.dc.settings.RuntimeSettings
import ch.callavan.platform.HostPlatform
import ch.callavan.telemetry.{PlausibleEventAPIClient, TelemetryContext, TelemetryEvent}

import io.circe.JsonObject
import io.circe.syntax.*
import org.apache.http.client.config.RequestConfig
import org.apache.http.client.methods.HttpPost
import org.apache.http.entity.{ContentType, StringEntity}
import org.apache.http.impl.client.HttpClientBuilder
import uk.gov.nationalarchives.scb.support.FunctorAdapter.functorForTry
import uk.gov.nationalarchives.scb.{CircuitBreaker, ExecutionRejectedException, RejectedTask, TaskWithFuse, ThreadSafeCircuitBreaker}

import scala.concurrent.ExecutionContext
import scala.concurrent.duration.{DurationInt, FiniteDuration}
import scala.util.{Failure, Try, Using}

class HostProductTelemetryContext(
   val platform: HostPlatform
) extends TelemetryContext with Logging {

  val telemetryPropertyName = s"plugin.${platform.appKey}.telemetry"

  /**
   * Defaults to true, so telemetry stays enabled unless the property is explicitly set to false.
   */
  private val globallyEnabled: Boolean =
    platform.getPropertyBoolean(telemetryPropertyName, true)

  /**
   * This matches by substring, so any app key that merely contains "cra" also counts as
   * whitelisted.
   */
  val appIsWhiteListed: Boolean =
    Set(
      "checklist-buddy", "codeowners", "cra", "templates",
      "sonar4stash", "sonar4bamboo",
    ).exists(appKey.contains)

  override val executionContext: ExecutionContext = platform.executionContext

  private val circuitBreaker: CircuitBreaker = ThreadSafeCircuitBreaker(
    "acme-telemetry-circuit-breaker",
    5,
    120.seconds,
    2,
    300.days,
  )

  private val ConnectionTimeoutDefault: FiniteDuration = 2.seconds

  override def hostProductVersion: String = platform.hostProductVersion
  override def appKey: String = platform.appKey
  override def appVersion: String = platform.pluginVersion

  override def isDC: Boolean = platform.isDC

  def instanceIsWhiteListed: Boolean = platform.baseUrl.contains("git.acme.example")
  def whiteListed: Boolean = appIsWhiteListed || instanceIsWhiteListed

  override def useTelemetry: Boolean = {
    def notLocalhost = !platform.baseUrl.contains("localhost")

    whiteListed &&
      notLocalhost &&
      !RuntimeSettings.isTestMode &&
      globallyEnabled
  }

  /**
   * String.hashCode is fixed by the language, so the same base URL always yields the same value,
   * and the raw URL itself is never sent.
   */
  override def hostUrlHash: String = platform.baseUrl.hashCode.toString

  /**
   * The by-name task runs only if the breaker admits it. A rejection becomes a Failure that
   * carries the reason and tells how to disable telemetry.
   */
  override def protectWithCircuitBreaker[T](task: => Try[T]): Try[T] = {
    circuitBreaker.protect(task) match {
      case rejectedTask: RejectedTask =>
        Failure(ExecutionRejectedException(
          s"${rejectedTask.reason}, ${circuitBreaker.name}: rejected telemetry " +
            s"event. Disable telemetry by adding '$telemetryPropertyName=false' to " +
            s"'bitbucket.properties'."
        ))

      case taskWithFuse: TaskWithFuse[Try[T]] @unchecked => taskWithFuse.t
    }
  }

  private def buildRequestConfig = {
    // 2 seconds becomes 2000 ms, and this value is used for the pool, connect and socket timeouts.
    val connectionTimeOutInMilliSeconds: Int = ConnectionTimeoutDefault.toMillis.toInt
    RequestConfig
      .custom()
      .setCookieSpec("ignoreCookies")
      .setConnectionRequestTimeout(connectionTimeOutInMilliSeconds)
      .setConnectTimeout(connectionTimeOutInMilliSeconds)
      .setSocketTimeout(connectionTimeOutInMilliSeconds)
      .build()
  }

  protected def rawPostEvent(
    event: TelemetryEvent
  ): Try[Int] = {
    val body = toPlausibleJson(event)
    debug(s"Telemetry event: $body")
    import PlausibleEventAPIClient.plausibleEventAPIUrl
    // Using closes the client afterwards and returns any exception from building or executing as a
    // Failure instead of throwing it.
    Using(
      HttpClientBuilder
        .create
        .setDefaultRequestConfig(buildRequestConfig)
        .build
    ) { client =>
      val postEvent = new HttpPost(plausibleEventAPIUrl)
      postEvent.setEntity(new StringEntity(body, ContentType.APPLICATION_JSON))

      val response = client.execute(postEvent)
      response.getStatusLine.getStatusCode
    }
  }

  def toPlausibleJson(event: TelemetryEvent): String = {
    // For example, appKey "sonar4bamboo" and pagePath "/x" give "sonar4bamboo/x"; stripping the
    // prefix avoids a double slash.
    val pagePath = appKey ++ "/" ++ event.pagePath.stripPrefix("/")
    val allProps = event.props ++ props

    // The url uses a placeholder host, so only its path and utm parameters carry data; spaces2
    // renders indented JSON.
    JsonObject(
      "name" -> event.name.toString.asJson,
      "url" ->
        s"https://dummy.invalid/$pagePath?utm_source=$hostUrlHash&utm_campaign=$hostUrlHash".asJson,
      "domain" -> PlausibleEventAPIClient.plausibleSiteDomain.asJson,
      "props" -> allProps.asJson,
    ).toJson.spaces2
  }

}
