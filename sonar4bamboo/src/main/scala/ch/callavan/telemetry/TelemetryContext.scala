package ch.callavan.telemetry

import ch.callavan.atlassian.Logging

import scala.concurrent.{ExecutionContext, Future}
import scala.util.{Failure, Success, Try}

/**
 * Sends telemetry events of one app, when the host allows it.
 */
trait TelemetryContext extends Logging {

  def executionContext: ExecutionContext
  def hostProductVersion: String
  def appKey: String
  def appVersion: String
  def isDC: Boolean
  def useTelemetry: Boolean
  def hostUrlHash: String

  def protectWithCircuitBreaker[T](task: => Try[T]): Try[T]

  protected def rawPostEvent(event: TelemetryEvent): Try[Int]

  /** Merged into every event's props. */
  def props: Map[String, String] = Map(
    "appVersion" -> appVersion,
    "hostProductVersion" -> hostProductVersion,
    "dc" -> isDC.toString,
  )

  /** Posts the event in the background; a failure is logged and dropped. */
  def collectEventDiscard(event: TelemetryEvent): Unit =
    if (useTelemetry) {
      Future {
        protectWithCircuitBreaker(rawPostEvent(event)) match {
          case Success(status) => debug(s"Telemetry event ${event.name} answered $status")
          case Failure(e) => debug(s"Telemetry event ${event.name} dropped: ${e.getMessage}")
        }
      }(executionContext)
    }

  def appStarted(): Unit = collectEventDiscard(events.appStarted)

}
