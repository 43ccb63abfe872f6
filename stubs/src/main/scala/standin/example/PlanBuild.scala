// Stand-in for the host's build of a plan with one task: the server side computes the task's runtime data,
// the agent runs the task, the server then runs the build processors, and the result page renders the panels.
package standin.example

import java.io.File

import com.atlassian.bamboo.plan.PlanResultKey
import com.atlassian.bamboo.task.{TaskException, TaskState}
import standin.host._

import scala.jdk.CollectionConverters._

class PlanBuild(host: PluginHost, val module: TaskModule, taskConfig: Map[String, String], workingDirectory: File,
                planResultKey: PlanResultKey, repositories: Map[String, Map[String, String]] = Map()) {

  val taskDefinition = new SimpleTaskDefinition(1, taskConfig.asJava)
  val buildContext = new SimpleBuildContext(planResultKey)
  val buildLogger = new SimpleBuildLogger()
  repositories.foreach((pluginKey, config) => buildContext.addVcsRepository(pluginKey, config.asJava))

  /** Server side, before the task runs: the task's runtime data. */
  def serverSide(): java.util.Map[String, String] =
    module.runtimeDataProvider.populateRuntimeTaskData(taskDefinition, buildContext)

  /** Agent side: runs the task with the runtime data handed to it. */
  def agentSide(runtimeData: java.util.Map[String, String]): TaskState = {
    buildContext.getRuntimeTaskDefinitions.add(new SimpleRuntimeTaskDefinition(module.pluginKey, taskConfig.asJava, runtimeData))
    val taskContext = new SimpleTaskContext(taskDefinition.getId, module.pluginKey, buildContext, buildLogger, workingDirectory)
    taskContext.setConfigurationMap(new SimpleConfigurationMap(taskConfig.asJava))
    taskContext.setRuntimeTaskContext(runtimeData)
    taskContext.setRootDirectory(workingDirectory)
    try module.task.execute(taskContext).getTaskState
    catch {
      case e: TaskException =>
        buildLogger.addErrorLogEntry(s"Task failed: ${e.getMessage}")
        TaskState.ERROR
    }
  }

  /** Server side, after the build: the build processors. */
  def afterBuild(): Unit = host.buildProcessors.foreach { processor =>
    processor.init(buildContext)
    processor.call()
  }

  /** The chain result page: the plug-in's panels for this build's only job. */
  def resultsPanel(): String = {
    val chainResult = new SimpleChainResultsSummary(List(new SimpleResultsSummary(buildContext.getBuildResult.getCustomBuildData)).asJava)
    host.webPanels.map(_.getHtml(Map[String, AnyRef]("resultSummary" -> chainResult).asJava)).mkString
  }

  def log: Seq[String] = buildLogger.getLogEntries.asScala.map(_.getLog).toSeq
}
