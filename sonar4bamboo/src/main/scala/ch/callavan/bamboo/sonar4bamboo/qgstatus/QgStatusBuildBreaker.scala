/*
 * Reads the scanner's report-task.txt from the working directory, polls SonarQube until the
 * analysis it names has been processed, and then fetches that analysis's quality gate. The result,
 * or an UNKNOWN status if any step fails, is appended to the build result's custom data under this
 * task's id and written to the build log. It becomes a failed task only when the gate is ERROR and
 * breaking was requested. Every server call goes through the injected SonarClient, with
 * credentials taken from the task's runtime context.
 */
package ch.callavan.bamboo.sonar4bamboo.qgstatus

import java.io.{File, FileInputStream}
import java.util.Properties

import ch.callavan.bamboo.sonar4bamboo.Logging
import ch.callavan.bamboo.sonar4bamboo.results.{SonarBuildResultSummary, TaskResultQualityGates}
import ch.callavan.bamboo.sonar4bamboo.sonar.{Credentials, SonarClient, SonarClientError, SonarConstants}
import ch.callavan.bamboo.sonar4bamboo.sonar.projectinfo.SonarProjectInfoAnalyzer
import com.atlassian.bamboo.task.{TaskContext, TaskResult, TaskResultBuilder}
import com.atlassian.bamboo.variable.CustomVariableContext

import scala.util.{Try, Using}

/**
 * Waits until SonarQube has processed this task's analysis, records its quality gate for the
 * results panel and fails the task on a broken gate when asked to.
 */
class QgStatusBuildBreaker(sonarClient: SonarClient)(implicit customVariableContext: CustomVariableContext) extends Logging {

  /**
   * A task still PENDING or IN_PROGRESS on poll 600 gives up after 599 sleeps of 500 ms, about
   * five minutes in all.
   */
  private val PollIntervalMillis = 500L
  private val MaxPolls = 600

  /**
   * A failure to fetch the status is logged as an error but yields UNKNOWN, so it never fails the
   * task by itself.
   */
  def breakBuildIfQualityGatesFailed(taskContext: TaskContext, breakBuild: Boolean): TaskResult = {
    val status = fetchQualityGateStatus(taskContext) match {
      case Right(status) => status
      case Left(err) =>
        addErrorLogEntry(s"Could not get the quality gate status: ${err.reason}", taskContext)
        QualityGateStatus("UNKNOWN", err.reason, "", "")
    }
    recordStatus(taskContext, status)
    addBuildLogEntry(s"Quality gate of ${status.projectKey}: ${status.status} ${status.message}".trim, taskContext)

    // Only ERROR breaks the build; WARN and NONE arrive here as UNKNOWN and pass.
    if (breakBuild && status.status == "ERROR") {
      addErrorLogEntry(s"Quality gate failed: ${status.message}", taskContext)
      TaskResultBuilder.newBuilder(taskContext).failedWithError().build
    } else {
      TaskResultBuilder.newBuilder(taskContext).build
    }
  }

  private def fetchQualityGateStatus(taskContext: TaskContext): Either[SonarClientError, QualityGateStatus] = {
    val credentials = Credentials.by(taskContext, customVariableContext)
    for {
      report <- readReportMetadata(taskContext)
      // The host URL in the task's runtime data wins over the one the scanner wrote into the
      // report.
      serverUrl = Option(taskContext.getRuntimeTaskContext.get(SonarConstants.SonarHostUrl)).getOrElse(report("serverUrl"))
      analysisId <- waitForAnalysis(report("ceTaskId"), serverUrl, credentials)
      gate <- sonarClient.getQualityGate(analysisId, serverUrl, credentials)
    } yield {
      val projectKey = report("projectKey")
      // If the project-info analysis throws, gives no name or gives an empty one, the project key
      // is used as the name.
      val projectName = Try(new SonarProjectInfoAnalyzer(customVariableContext).analyzeProjectInfo(taskContext).name)
        .toOption.flatten.filter(_.nonEmpty).getOrElse(projectKey)
      gate.status match {
        case "OK" => QualityGateStatus("SUCCESS", "", projectName, projectKey)
        // The failed conditions, joined with ", ", become the message; any other gate status
        // becomes UNKNOWN with that status as its message.
        case "ERROR" => QualityGateStatus("ERROR", gate.failedConditions.mkString(", "), projectName, projectKey)
        case other => QualityGateStatus("UNKNOWN", other, projectName, projectKey)
      }
    }
  }

  /** The scanner's report metadata, written to SonarReportPath ("." is the working directory). */
  private def readReportMetadata(taskContext: TaskContext): Either[SonarClientError, Map[String, String]] = {
    val file = new File(taskContext.getWorkingDirectory, SonarConstants.SonarReportTaskFile)
    Using(new FileInputStream(file)) { in =>
      val properties = new Properties()
      properties.load(in)
      properties
    }.toEither.left.map(e => SonarClientError(s"No analysis report metadata found: $e")).flatMap { properties =>
      // A missing file, or any of the three keys unset, gives a Left, so callers can index the map
      // by these keys without checking.
      val report = Seq("projectKey", "serverUrl", "ceTaskId").map(k => k -> properties.getProperty(k)).toMap
      if (report.values.exists(_ == null)) Left(SonarClientError(s"Incomplete analysis report metadata in $file"))
      else Right(report)
    }
  }

  /** Polls the server's processing of the analysis until it has ended; gives the analysis id. */
  private def waitForAnalysis(ceTaskId: String, serverUrl: String, credentials: Credentials): Either[SonarClientError, String] = {
    def poll(attempt: Int): Either[SonarClientError, String] =
      // Each attempt is a fresh getCeTask call, and any client error ends polling at once.
      sonarClient.getCeTask(ceTaskId, serverUrl, credentials).flatMap { task =>
        task.status match {
          case "SUCCESS" => task.analysisId.toRight(SonarClientError(s"Analysis of task $ceTaskId has no id"))
          case "PENDING" | "IN_PROGRESS" if attempt < MaxPolls =>
            debug(s"Waiting for SonarQube to process task $ceTaskId (${task.status})")
            Thread.sleep(PollIntervalMillis)
            poll(attempt + 1)
          // A FAILED or CANCELED task, or one still pending after the last poll, ends here with
          // its last status in the message.
          case status => Left(SonarClientError(s"SonarQube task $ceTaskId ended with status $status"))
        }
      }
    poll(1)
  }

  private def recordStatus(taskContext: TaskContext, status: QualityGateStatus): Unit = {
    // Reads what earlier tasks of this build recorded under the key, appends this task's entry and
    // writes the whole list back; every status is kept, not only failed ones.
    val customBuildData = taskContext.getBuildContext.getBuildResult.getCustomBuildData
    val gates = Option(customBuildData.get(SonarConstants.SonarTasksFailedQualityGates))
      .map(SonarBuildResultSummary.fromTaskResultQualityGates(_))
      .getOrElse(Array.empty[TaskResultQualityGates]) :+ TaskResultQualityGates(taskContext.getId, List(status))
    customBuildData.put(SonarConstants.SonarTasksFailedQualityGates, SonarBuildResultSummary.toTaskResultQualityGates(gates))
  }
}
