/*
 * Sets the shared application name when the plugin starts, then reports the start to telemetry;
 * stopping does nothing.
 */
package ch.callavan.bamboo.sonar4bamboo

import ch.callavan.atlassian.Logging.appName
import ch.callavan.telemetry.TelemetryContext
import com.atlassian.sal.api.lifecycle.LifecycleAware

class PluginLifecycleHandler(telemetry: TelemetryContext) extends LifecycleAware {
  override def onStart(): Unit = {
    appName = "sonar4bamboo"
    telemetry.appStarted()
  }
  override def onStop(): Unit = {}
}
