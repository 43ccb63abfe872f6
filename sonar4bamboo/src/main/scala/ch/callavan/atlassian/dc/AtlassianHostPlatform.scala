package ch.callavan.atlassian.dc

import ch.callavan.atlassian.dc.settings.RuntimeSettings
import ch.callavan.platform.HostPlatform
import com.atlassian.plugin.PluginAccessor
import com.atlassian.sal.api.{ApplicationProperties, UrlMode}

import scala.concurrent.ExecutionContext

/**
 * The host product, as SAL and the plugin accessor describe it. None of the host APIs the plug-in
 * uses tells a Data Center install apart, so none is counted as one.
 */
class AtlassianHostPlatform(
  applicationProperties: ApplicationProperties,
  pluginAccessor: PluginAccessor,
  appKeyProvider: AppKeyProvider
) extends HostPlatform {

  override def appKey: String = appKeyProvider.appKey
  override def pluginVersion: String = pluginAccessor.getPlugin(appKey).getPluginInformation.getVersion
  override def hostProductVersion: String = applicationProperties.getVersion
  override def isDC: Boolean = false
  override def baseUrl: String = applicationProperties.getBaseUrl(UrlMode.AUTO)
  override def executionContext: ExecutionContext = ExecutionContext.global
  override def getPropertyBoolean(name: String, default: Boolean): Boolean =
    RuntimeSettings.getProperty(name).map(_.toBoolean).getOrElse(default)
}
