/*
 * Appends Sonar server settings from the runtime task context to the scanner command as property
 * arguments, working on a copy so the incoming list is left as it was. When a host URL is present,
 * host, login, password and organization key are each added unless absent, empty or already given
 * in the task's additional properties. Otherwise it either logs an error for a server that no
 * longer exists or just notes that no server settings are used.
 */
package ch.callavan.bamboo.sonar4bamboo.tasks

import java.util

import com.atlassian.bamboo.task.plugins.TaskProcessCommandDecorator
import com.atlassian.bamboo.task.TaskContext
import com.google.common.collect.Lists

import ch.callavan.bamboo.sonar4bamboo.{Logging, Utils}
import ch.callavan.bamboo.sonar4bamboo.sonar.SonarConstants._

/**
 * Inject the (globally defined) sonar server configuration parameters into the sonar scanner invocation
 */
class SonarServerConfigCmdDecorator extends TaskProcessCommandDecorator with Logging {

  override def decorate(taskContext: TaskContext, command: util.List[String]): util.List[String] = {
    Logging.withTaskLogging(taskContext) {
      val commandList = Lists.newArrayList(command)
      val runtimeContext = taskContext.getRuntimeTaskContext

      // The host URL gates all four settings: without it, even a login or organization key present
      // in the context is not added.
      Option(runtimeContext.get(SonarHostUrl)) match {
        case Some(hostUrl) ⇒
          addToCommandIfDefined(commandList, SonarHostUrl, taskContext)
          addToCommandIfDefined(commandList, SonarLogin, taskContext)
          addToCommandIfDefined(commandList, SonarPassword, taskContext)
          addToCommandIfDefined(commandList, SonarOrganizationKey, taskContext)
        case None if Option(runtimeContext.get(SonarTaskConfigConstants.SonarServerNotFound)).isDefined ⇒
          addErrorLogEntry("Configured SonarQube server for this Sonar for Bamboo task does not exist anymore!",
            taskContext)
        case _ ⇒ debug("Sonar server settings will not be used when invoking analysis.")
      }

      commandList
    }
  }

  private def isAlreadyPartOfAdditionalParams(taskContext: TaskContext, paramName: String): Boolean = {

    val additionalProps = taskContext.getConfigurationMap
      .get(SonarTaskConfigConstants.AdditionalPropertiesField)
    // Both syntaxes are checked, so a "-Dkey=" or "/d:key=" the user wrote in additional
    // properties wins over the server setting.
    Option(additionalProps).getOrElse("").contains(s"-D$paramName=") ||
      Option(additionalProps).getOrElse("").contains(s"/d:$paramName=")

  }

  private def addToCommandIfDefined(commandList: util.List[String], sonarKey: String, taskContext: TaskContext): Unit = {
    if (!isAlreadyPartOfAdditionalParams(taskContext, sonarKey)) {
      Option(taskContext.getRuntimeTaskContext.get(sonarKey)) match {
        case Some(configVal) if configVal.nonEmpty ⇒ {
          // When Utils.isMSBuildEndTask is true, only login and password are added; host URL and
          // organization key are skipped.
          val skip = Utils.isMSBuildEndTask(taskContext) && sonarKey != SonarLogin && sonarKey != SonarPassword
          if (!skip) {

            // MSBuild and dotnet plugin tasks take the "/d:" form and every other plugin gets
            // "-D", so key K with value v becomes "/d:K=v" or "-DK=v".
            val propertyKey = if (!taskContext.getPluginKey.startsWith("ch.callavan.bamboo.sonar4bamboo:sonar4bamboo.msbuild") &&
              !taskContext.getPluginKey.startsWith("ch.callavan.bamboo.sonar4bamboo:sonar4bamboo.dotnet")) "-D"
            else "/d:"
            val property = s"$propertyKey$sonarKey=$configVal"
            commandList.add(property)
          }
        }
        case _ ⇒ debug(s"No value for $sonarKey found in runtime environment.")
      }
    }
  }
}
