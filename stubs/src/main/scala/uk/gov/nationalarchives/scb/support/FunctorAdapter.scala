// Replaces uk.gov.nationalarchives.scb.support.FunctorAdapter from scala-circuit-breaker (no registry
// serves it): tells the circuit breaker whether a task's result is a failure.
package uk.gov.nationalarchives.scb.support

import scala.util.Try

trait FunctorAdapter[F[_]] {
  def isFailure[T](result: F[T]): Boolean
}

object FunctorAdapter {
  implicit val functorForTry: FunctorAdapter[Try] = new FunctorAdapter[Try] {
    def isFailure[T](result: Try[T]): Boolean = result.isFailure
  }
}
