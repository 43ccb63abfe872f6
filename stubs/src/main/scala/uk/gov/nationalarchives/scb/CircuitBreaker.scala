// Replaces scala-circuit-breaker (uk.gov.nationalarchives.scb; no registry serves it): the circuit
// breaker the telemetry code wraps its calls in.
package uk.gov.nationalarchives.scb

import uk.gov.nationalarchives.scb.support.FunctorAdapter

import scala.concurrent.duration.*

/** What protect answers: the task was rejected without running, or it ran and gave `t`. */
sealed trait ProtectResult[+R]
final case class RejectedTask(reason: String) extends ProtectResult[Nothing]
final case class TaskWithFuse[R](t: R) extends ProtectResult[R]

class ExecutionRejectedException(message: String) extends Exception(message)

trait CircuitBreaker {
  def name: String

  /** Runs the task unless the breaker is open; a failed result or a thrown exception counts as a failure. */
  def protect[F[_], T](task: => F[T])(implicit functor: FunctorAdapter[F]): ProtectResult[F[T]]
}

/**
 * Closed: counts consecutive failures and opens at maxFailures. Open: rejects until the reset
 * timeout has passed, then lets one trial call through (half-open). A successful trial closes the
 * breaker; a failed one reopens it with the timeout multiplied by the backoff factor, capped at
 * maxResetTimeout.
 */
final class ThreadSafeCircuitBreaker(
  val name: String,
  maxFailures: Int,
  resetTimeout: FiniteDuration,
  exponentialBackoffFactor: Double,
  maxResetTimeout: FiniteDuration
) extends CircuitBreaker {

  private sealed trait State
  private case class Closed(failures: Int) extends State
  private case class Open(sinceNanos: Long, timeout: FiniteDuration) extends State
  private case class HalfOpen(timeout: FiniteDuration) extends State

  private var state: State = Closed(0) // guarded by this

  def protect[F[_], T](task: => F[T])(implicit functor: FunctorAdapter[F]): ProtectResult[F[T]] =
    admit() match {
      case Left(reason) => RejectedTask(reason)
      case Right(isTrial) =>
        val result =
          try task
          catch {
            case e: Throwable =>
              record(success = false, isTrial)
              throw e
          }
        record(!functor.isFailure(result), isTrial)
        TaskWithFuse(result)
    }

  /** Left(reason) to reject; Right(true) for the half-open trial call, Right(false) for a normal call. */
  private def admit(): Either[String, Boolean] = synchronized {
    state match {
      case Closed(_) => Right(false)
      case Open(since, timeout) if System.nanoTime() - since >= timeout.toNanos =>
        state = HalfOpen(timeout)
        Right(true)
      case Open(_, timeout) => Left(s"Circuit breaker '$name' is open (reset timeout $timeout)")
      case HalfOpen(_) => Left(s"Circuit breaker '$name' is half-open and already trying a call")
    }
  }

  private def record(success: Boolean, isTrial: Boolean): Unit = synchronized {
    state match {
      case HalfOpen(timeout) if isTrial =>
        state = if (success) Closed(0) else Open(System.nanoTime(), longer(timeout))
      case Closed(failures) if !isTrial =>
        state =
          if (success) Closed(0)
          else if (failures + 1 >= maxFailures) Open(System.nanoTime(), resetTimeout)
          else Closed(failures + 1)
      case _ => // a call that finished after another one changed the state: ignore it
    }
  }

  private def longer(timeout: FiniteDuration): FiniteDuration =
    math.min(timeout.toNanos * exponentialBackoffFactor, maxResetTimeout.toNanos.toDouble).toLong.nanos
}

object ThreadSafeCircuitBreaker {
  def apply(
    name: String,
    maxFailures: Int,
    resetTimeout: FiniteDuration,
    exponentialBackoffFactor: Double,
    maxResetTimeout: FiniteDuration
  ): ThreadSafeCircuitBreaker =
    new ThreadSafeCircuitBreaker(name, maxFailures, resetTimeout, exponentialBackoffFactor, maxResetTimeout)
}
