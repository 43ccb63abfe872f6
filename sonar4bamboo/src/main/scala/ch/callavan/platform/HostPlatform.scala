package ch.callavan.platform

import scala.concurrent.ExecutionContext

/** What an app needs to know of the host product it runs in. */
trait HostPlatform {
  def appKey: String
  def pluginVersion: String
  def hostProductVersion: String
  def isDC: Boolean
  def baseUrl: String
  def executionContext: ExecutionContext
  def getPropertyBoolean(name: String, default: Boolean): Boolean
}
