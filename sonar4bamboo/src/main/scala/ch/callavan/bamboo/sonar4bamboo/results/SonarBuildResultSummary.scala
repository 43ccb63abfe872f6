/*
 * Serialises per-task Sonar results (visit URLs and quality gate status lists) into one string and
 * parses them back. Each result's toString writes a "Name(taskId,payload)" form, which its
 * companion's string unapply reads with a regex. SonarBuildResultSummary joins entries with '|'
 * and splits them again, dropping any entry that does not parse. Within an entry, quality gate
 * statuses are joined with '¦' and read back through QualityGateStatusString.
 */
package ch.callavan.bamboo.sonar4bamboo.results

import ch.callavan.bamboo.sonar4bamboo.qgstatus.{QualityGateStatus, QualityGateStatusString}

import scala.util.Try

/**
  * Holds one generated visit URL (maps to an analysed Sonar project)
  * for one task.
  */
case class TaskResultVisitUrl(taskId: Long, url : String) {
  override def toString() : String =
    // A null url is written as empty, so it reads back as "".
    s"TaskResultVisitUrl(${taskId},${Option(url).getOrElse("")})"
}

object TaskResultVisitUrl {

  /**
   * The greedy (.*) takes everything from the first comma to the last ')', so a URL may contain
   * commas or parentheses.
   */
  val TaskResultVisitUrlRegex = "TaskResultVisitUrl\\((\\d*),(.*)\\)".r

  def unapply(str : String): Option[TaskResultVisitUrl] = str match {
    // "\d*" also matches nothing, so "TaskResultVisitUrl(,x)" matches the regex but fails toLong
    // and yields None.
    case TaskResultVisitUrlRegex(taskId, url) if Try(taskId.toLong).isSuccess =>
      Some(TaskResultVisitUrl(taskId.toLong, url))
    case _ =>
      None
  }

}

/**
  * Holds one generated existing quality gate status result for one task.
  */
case class TaskResultQualityGates(taskId: Long, status: List[QualityGateStatus]) {
  override def toString() : String =
    s"TaskResultQualityGates(${taskId}," +
      s"${Option(status).map(_.mkString("¦")).getOrElse("")})"
}

object TaskResultQualityGates {

  val TaskResultQualityGatesRegex = "TaskResultQualityGates\\((\\d*),(.*)\\)".r

  def unapply(str : String): Option[TaskResultQualityGates] = str match {
    case TaskResultQualityGatesRegex(taskId, status) if Try(taskId.toLong).isSuccess =>
      // An empty payload gives Nil, and statuses that fail to parse are dropped without rejecting
      // the entry.
      val statusList : List[QualityGateStatus]= Some(status)
        .filter(_.nonEmpty)
        .map(_.split('¦').flatMap{
          case QualityGateStatusString(qualityGateStatus) => Some(qualityGateStatus)
          case _ => None
        })
        .getOrElse(Array.empty[QualityGateStatus])
        .toList
      Some(TaskResultQualityGates(taskId.toLong, statusList))
    case _ =>
      None
  }

}

/**
  * Converts between the stored summary string and arrays of
  * task results, each entry separated by '|'.
  */
object SonarBuildResultSummary {

  def fromTaskResultVisitUrls(str : String) : Array[TaskResultVisitUrl] =
    // An empty input splits into one empty entry, which matches nothing, so the result is an empty
    // array.
    str.split('|').flatMap {
      case TaskResultVisitUrl(taskResultVisitUrl) => Some(taskResultVisitUrl)
      case _ => None
    }

  def toTaskResultVisitUrls(urls : Array[TaskResultVisitUrl]) : String =
    // Relies on each element's overridden toString, which writes the format
    // fromTaskResultVisitUrls parses.
    urls.mkString("|")

  def fromTaskResultQualityGates(str : String) : Array[TaskResultQualityGates] =
    str.split('|').flatMap {
      case TaskResultQualityGates(taskResultQualityGates) => Some(taskResultQualityGates)
      case _ => None
    }

  def toTaskResultQualityGates(gates : Array[TaskResultQualityGates]) : String =
    gates.mkString("|")

}
