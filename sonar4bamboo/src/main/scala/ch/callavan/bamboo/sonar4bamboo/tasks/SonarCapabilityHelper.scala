/*
 * Abstracts the executable names and capability keys a Sonar task implementation supplies.
 */
package ch.callavan.bamboo.sonar4bamboo.tasks

trait SonarCapabilityHelper {

  def getExecutableName: String

  def getAlternativeExecutableName: String

  def getCapabilityKey: String

  def getDefaultCapabilityKey: String

}
