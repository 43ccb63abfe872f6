/*
 * Reads JVM system properties; test mode is fixed once at object initialization and is on only
 * when testMode is exactly "true".
 */
package ch.callavan.atlassian.dc.settings

object RuntimeSettings {

  def getProperty(key: String): Option[String] = Option(System.getProperty(key))

  val isTestMode: Boolean = getProperty("testMode").contains("true")

}
