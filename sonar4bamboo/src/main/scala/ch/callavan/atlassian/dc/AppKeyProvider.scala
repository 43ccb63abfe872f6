package ch.callavan.atlassian.dc

/** Gives the plug-in key of the app. */
trait AppKeyProvider {
  def appKey: String
}
