/*
 * Exposes a fixed app key via AppKeyProvider, stored in the companion so it is readable without an
 * instance.
 */
package ch.callavan.bamboo.sonar4bamboo

import ch.callavan.atlassian.dc.AppKeyProvider

object Sonar4BambooKeyProvider {
  val appKey = "ch.callavan.bamboo.sonar4bamboo"
}

/**
 * Provides this app's key through AppKeyProvider.
 */
class Sonar4BambooKeyProvider extends AppKeyProvider {
  override def appKey: String = Sonar4BambooKeyProvider.appKey
}
