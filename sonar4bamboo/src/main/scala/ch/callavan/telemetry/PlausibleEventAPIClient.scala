package ch.callavan.telemetry

import ch.callavan.atlassian.dc.settings.RuntimeSettings

/**
 * Where telemetry events go. The system property "plausible.event.url" can point the URL at a
 * listener on this machine.
 */
object PlausibleEventAPIClient {

  def plausibleEventAPIUrl: String =
    RuntimeSettings.getProperty("plausible.event.url").getOrElse("https://plausible.io/api/event")

  val plausibleSiteDomain: String = "apps.callavan.ch"

}
