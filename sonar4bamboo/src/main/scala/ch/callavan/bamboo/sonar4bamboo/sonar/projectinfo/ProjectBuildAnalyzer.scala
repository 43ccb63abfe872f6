/*
 * Contract for deriving project info from build files, with a recursive file-name search helper.
 */
package ch.callavan.bamboo.sonar4bamboo.sonar.projectinfo

import java.io.File
import com.atlassian.bamboo.task.TaskContext

/** pretty basic information about a project */
case class ProjectInfo(key: String, name: Option[String])

trait ProjectBuildAnalyzer {

  def analyzeProject(taskContext: TaskContext): Option[ProjectInfo]

  /**
   * A directory's own matches come before its subdirectories' matches; a null listFiles result
   * (non-directory or I/O error) gives an empty array.
   */
  def recursiveListFiles(f: File, searchFileName: String): Array[File] = Option(f.listFiles) match {
    case Some(these) =>
      these.filter(_.getName == searchFileName) ++ these.filter(_.isDirectory).flatMap(recursiveListFiles(_, searchFileName))
    case None => Array.empty
  }

}
