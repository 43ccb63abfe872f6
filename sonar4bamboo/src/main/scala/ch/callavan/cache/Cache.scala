/*
 * Defines a lookup that turns an input into a value.
 */
package ch.callavan.cache

trait Cache[Input, Key, Value] {
  def get(input: Input): Value
}
