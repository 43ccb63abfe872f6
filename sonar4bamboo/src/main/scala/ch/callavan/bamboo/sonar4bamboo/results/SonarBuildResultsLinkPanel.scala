/*
 * Builds the HTML for a Bamboo result web panel that lists Sonar analysis results for a chain
 * result. getHtml reads each job's custom build data from the ChainResultsSummary and passes each
 * job's map to getResultHtmlParts, which turns it into zero or more table rows. Each row links to
 * the Sonar result URL, with the Sonar host swapped for a display host when one is configured, and
 * lists quality gate statuses. Any rows found are wrapped in a heading and table, and a non-fatal
 * error is logged and shown as an escaped stack trace instead.
 */
package ch.callavan.bamboo.sonar4bamboo.results

import java.io.{PrintWriter, StringWriter}
import java.net.URLDecoder

import ch.callavan.bamboo.sonar4bamboo.qgstatus.{QualityGateStatus, QualityGateStatusString}
import com.atlassian.bamboo.chains.ChainResultsSummary
import com.atlassian.bamboo.resultsummary.ResultsSummary
import com.atlassian.plugin.PluginAccessor
import com.atlassian.plugin.web.model.AbstractWebPanel
import java.util.{Map => JMap}

import ch.callavan.bamboo.sonar4bamboo.Logging
import ch.callavan.bamboo.sonar4bamboo.sonar.{SonarConstants, SonarUtils}

import scala.jdk.CollectionConverters._
import scala.collection.mutable
import scala.util.control.NonFatal

class SonarBuildResultsLinkPanel(pluginAccessor: PluginAccessor) extends AbstractWebPanel(pluginAccessor) with Logging {

  private final val HeaderHtml: String = "<h2>Sonar analysis results</h2>"

  private final val TableHeader: String = "<table class=\"aui\"><thead><tr><th>Project</th><th>Quality gate status</th>"+
    "</tr></thead><tbody>"
  private final val TableClosing: String = "</tbody></table>"

  override def getHtml(context: JMap[String, AnyRef]): String = {
    try {
      // Only a ChainResultsSummary under the "resultSummary" key yields rows; any other value logs
      // a warning and leads to an empty panel.
      val resultHtmlPartsOpt: Option[String] = context.get("resultSummary") match {
        case crs: ChainResultsSummary =>
          // flatten drops jobs whose data produced None, so jobs without Sonar data add no row.
          val resultHtmlParts: mutable.Seq[String] = getBuildDataResults(crs)
            .map(getResultHtmlParts).flatten
          if (resultHtmlParts.nonEmpty)
            Some(resultHtmlParts.mkString(""))
          else
            None
        case _ =>
          warn(s"Unable to find build results URL because no chain results summary")
          None
      }

      // With no rows the panel renders as the empty string rather than an empty table.
      resultHtmlPartsOpt.map(HeaderHtml + TableHeader + _ + TableClosing).getOrElse("")
    } catch {
      case NonFatal(e) =>
        val sw = new StringWriter()
        e.printStackTrace(new PrintWriter(sw))
        val stackTrace = sw.toString
        error(s"Unexpected error while building results summary\n$stackTrace")
        // The stack trace is escaped because it is placed inside HTML and may contain angle
        // brackets or quotes.
        HeaderHtml + s"<p>Unable to find Sonar analysis results:<br>" +
          s"<div style='overflow-y: scroll; height=10em'><code>${escapeHtml(stackTrace)}</code></div></p>" +
          "<br><p>Contact support at: <a href=\"https://support.vendor.example\">https://support.vendor.example</a></p>"
    }
  }

  private def getResultHtmlParts(customBuildData: Map[String, String]): Option[String] = {
    val displaySonarHostUrl = customBuildData.get(SonarConstants.DisplaySonarHostUrl)
    val sonarHostUrl = customBuildData.get(SonarConstants.SonarHostUrl)
    val taskVisitUrls = customBuildData.get(SonarConstants.SonarTasksVisitUrls)

    // A task visit URL list means several analyses, one row per task; otherwise the single visit
    // URL and gate status keys are used.
    taskVisitUrls match {
      case Some(urls) =>
        val taskResultVisitUrls = SonarBuildResultSummary.fromTaskResultVisitUrls(urls)
        val taskIdToResultUrl = taskResultVisitUrls
          .map(trvu => (trvu.taskId, getResultUrlFromVisitUrl(displaySonarHostUrl, sonarHostUrl, trvu.url)))
        // An absent or empty failed-gates value gives an empty array, so every task then falls
        // back to the UNKNOWN placeholder status.
        val taskIdToQualityGates: Array[(Long, List[QualityGateStatus])] = customBuildData
          .get(SonarConstants.SonarTasksFailedQualityGates)
          .filter(_.nonEmpty)
          .map(SonarBuildResultSummary.fromTaskResultQualityGates)
          .map(_.map(trqg => (trqg.taskId, trqg.status)))
          .getOrElse(Array.empty[(Long, List[QualityGateStatus])])
        val tableRows = taskIdToResultUrl.map {
          case (taskId, resultUrl) =>
            // Only the first entry with a matching task id is used, and the lookup scans the array
            // once for each task.
            val qualityGates = taskIdToQualityGates.find(_._1 == taskId).map(_._2).getOrElse(
              // no quality gates recorded for this task
              List(QualityGateStatus("UNKNOWN", "", "", ""))
            )
            toFormattedTableRow(resultUrl, qualityGates)
        }.mkString("")
        Some(tableRows)
      case None =>
        val resultUrl = {
          val visitUrl = customBuildData.get(SonarConstants.SonarVisitUrl) match {
            case Some(url) => url
            case _ =>
              warn("Unable to find build results URL because not found in job results")
              ""
          }
          // An empty visit URL stays empty, and getResultUrlHtml then returns no link.
          if (visitUrl.nonEmpty) {
            getResultUrlFromVisitUrl(displaySonarHostUrl, sonarHostUrl, visitUrl)
          } else {
            visitUrl
          }
        }

        customBuildData.get(SonarConstants.SonarQualityGateStatus) match {
          case Some(qualityGatesStr) if qualityGatesStr.nonEmpty =>
            // Lines that the QualityGateStatusString extractor cannot parse are dropped; if none
            // parse, the row has an empty gates cell and the project name comes from the URL.
            val qualityGates = qualityGatesStr.split("\n").flatMap {
              case QualityGateStatusString(qualityGateStatus) =>
                Some(qualityGateStatus)
              case _ =>
                None
            }.toList

            Some(toFormattedTableRow(resultUrl, qualityGates))
          case _ =>
            debug("No failing quality gates found")
            // Without a gate status a row is produced only when there is a link to show.
            val resultLink: String = getResultUrlHtml(resultUrl, None)
            if (resultLink.nonEmpty) {
              Some(formatTableRow(resultLink, ""))
            } else {
              None
            }
        }
    }

  }

  private def toFormattedTableRow(resultUrl: String, qualityGates: Seq[QualityGateStatus]): String = {
    val (projectName, qualityGatesHtml) = getQualityGatesHtml(qualityGates)
    val resultUrlLink = getResultUrlHtml(resultUrl, projectName)
    formatTableRow(resultUrlLink, qualityGatesHtml.mkString(""))
  }

  private def getQualityGatesHtml(qualityGates: Seq[QualityGateStatus]): (Option[String], Seq[String]) = {
    // The project name comes from the first status only, and an empty name becomes None so that a
    // name is derived from the URL instead.
    val projectName = qualityGates.headOption
      .map(_.projectName)
      .filter(_.nonEmpty)
    // Only SUCCESS, ERROR and UNKNOWN are matched; any other status raises a MatchError, which
    // getHtml catches and renders as the error panel.
    val fqStrs = qualityGates.map {
      case fg if fg.status == "SUCCESS" =>
        s"<p><span class=\"icon icon-Successful\"></span>&nbsp;Quality gate(s) passed</p>"
      case fg if fg.status == "ERROR" =>
        s"<p><span class=\"icon icon-Failed\"></span>&nbsp;${escapeHtml(fg.message)}</p>"
      case fg if fg.status == "UNKNOWN" =>
        s"<p title=\"Quality gates are only shown if task setting 'Quality gates options' is set accordingly\">" +
          s"<span class=\"aui-icon aui-icon-help\"></span>&nbsp;Ignoring Quality gate(s)</p>"
    }
    (projectName, fqStrs)
  }

  private def formatTableRow(projectName: String, qualityGateHtml: String): String = {
    s"<tr><td>$projectName</td><td>${qualityGateHtml.mkString("")}</td></tr>"
  }

  private def formatResultUrl(resultUrl: String, projectName: String) = {
    // Both the URL and the link text are escaped, so a quote in the URL cannot end the href
    // attribute.
    s"""<a href="${escapeHtml(resultUrl)}">${escapeHtml(projectName)}</a>"""
  }

  /**
   * Escapes the five characters special in HTML text and attributes and copies the rest unchanged,
   * so "a<b" becomes "a&lt;b".
   */
  private def escapeHtml(text: String): String = {
    text.flatMap {
      case '&' => "&amp;"
      case '<' => "&lt;"
      case '>' => "&gt;"
      case '"' => "&quot;"
      case '\'' => "&#39;"
      case c => c.toString
    }
  }

  /**
   * The link text is the given project name; failing that, the decoded key from an "?id=" URL;
   * failing that, "Unknown"; and an empty URL gives no link at all.
   */
  private def getResultUrlHtml(resultLink: String, projectName: Option[String]): String = {
    projectName match {
      case Some(project) =>
        formatResultUrl(resultLink, project)
      case _ =>
        if (resultLink.nonEmpty && resultLink.contains("?id=")) {
          // The key is URL-decoded, so an encoded colon such as "%3A" is shown as ":".
          val componentKey = URLDecoder.decode(SonarUtils.extractProjectKeyFromVisitUrl(resultLink), "UTF-8")
          formatResultUrl(resultLink, componentKey)
        } else if (resultLink.nonEmpty) {
          formatResultUrl(resultLink, "Unknown")
        } else {
          ""
        }
    }
  }

  private def getResultUrlFromVisitUrl(displaySonarHostUrl: Option[String],
                                       sonarHostUrl: Option[String], visitUrl: String): String = {

    // Rewrites the older path form, so ".../dashboard/index/my:proj" becomes
    // ".../dashboard?id=my:proj".
    val url = if (visitUrl.contains("/dashboard/index")) {
      visitUrl.replace("/dashboard/index/", "/dashboard?id=")
    } else {
      visitUrl
    }

    debug(s"Display URL: $displaySonarHostUrl")
    debug(s"Host URL: $sonarHostUrl")
    debug(s"Sonar URL: $url")

    val displayUrl = for {
      // A blank display host counts as absent, and both hosts must be present for the swap;
      // otherwise the URL is returned unchanged.
      displayUrl <- displaySonarHostUrl.flatMap(s => if (s.trim.isEmpty) None else Some(s))
      hostUrl <- sonarHostUrl
    } yield url.replace(hostUrl, displayUrl)
    displayUrl.getOrElse(url)
  }

  private def getBuildDataResults(crs: ChainResultsSummary): mutable.Buffer[Map[String, String]] = {
    // Keeps Bamboo's job order and copies each job's Java map into an immutable Scala map.
    crs.getOrderedJobResultSummaries.asScala.map {
      case jobSummary: ResultsSummary =>
        jobSummary.getCustomBuildData.asScala.toMap
    }
  }

}
