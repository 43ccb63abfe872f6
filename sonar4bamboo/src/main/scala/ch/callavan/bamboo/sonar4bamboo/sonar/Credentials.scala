package ch.callavan.bamboo.sonar4bamboo.sonar

import com.atlassian.bamboo.task.TaskContext
import com.atlassian.bamboo.task.runtime.RuntimeTaskDefinition
import com.atlassian.bamboo.variable.CustomVariableContext

/**
 * Login (a user name or a token) and password for the SonarQube Web API.
 */
case class Credentials(login: Option[String], password: Option[String])

object Credentials {

  /** From the runtime data the server computed for the task, `${bamboo.x}` references substituted. */
  def by(runtimeTaskDefinition: RuntimeTaskDefinition, customVariableContext: CustomVariableContext): Credentials =
    by(runtimeTaskDefinition.getRuntimeContext, customVariableContext)

  /** The same on the agent, from the task's runtime context. */
  def by(taskContext: TaskContext, customVariableContext: CustomVariableContext): Credentials =
    by(taskContext.getRuntimeTaskContext, customVariableContext)

  private def by(runtimeData: java.util.Map[String, String], customVariableContext: CustomVariableContext): Credentials = {
    def value(key: String) = Option(runtimeData.get(key)).filter(_.nonEmpty).map(customVariableContext.substituteString)
    Credentials(value(SonarConstants.SonarLogin), value(SonarConstants.SonarPassword))
  }
}
