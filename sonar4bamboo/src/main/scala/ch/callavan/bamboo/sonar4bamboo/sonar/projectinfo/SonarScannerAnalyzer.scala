/*
 * Reads sonarProjectKey and sonarProjectName from a sonar-project.properties file found under the
 * task's working directory and returns them as a ProjectInfo. The key is required; the name is
 * optional.
 */
package ch.callavan.bamboo.sonar4bamboo.sonar.projectinfo

import java.io.File
import java.nio.charset.StandardCharsets
import java.nio.file.Files

import com.atlassian.bamboo.task.TaskContext

import scala.jdk.CollectionConverters._

/**
  * Detects SonarQube project key and project name used in sonar-scanner's sonar-project.properties.
  */
class SonarScannerAnalyzer extends ProjectBuildAnalyzer {

  override def analyzeProject(taskContext: TaskContext): Option[ProjectInfo] = {
    analyzeProjectKey(taskContext.getWorkingDirectory)
  }

  def analyzeProjectKey(workingDir: File): Option[ProjectInfo] = {
    // Only the first file found is read, and an empty search result yields None.
    getSonarProjectProperties(workingDir).headOption flatMap { sonarProjectProperty =>
      val file = sonarProjectProperty.toPath
      val lines = Files.readAllLines(file, StandardCharsets.UTF_8).asScala
      // The extractor must match the whole line, so an indented line never matches, while
      // "sonar.projectKey = my-app" yields "my-app" after trim.
      val ProjectKeyP = """sonar.projectKey\s*=(.*)""".r
      val projectKey = lines.collectFirst { case ProjectKeyP(value) => value.trim }
      val ProjectNameP = """sonar.projectName\s*=(.*)""".r
      val projectName = lines.collectFirst { case ProjectNameP(value) => value.trim }
      (projectKey, projectName) match {
        // A missing name still gives a ProjectInfo, but a missing key gives None.
        case (Some(pk), pn) => Option(ProjectInfo(pk, pn))
        case _ => None
      }
    }
  }

  private def getSonarProjectProperties(workingDir: File): Array[File] = {
    recursiveListFiles(workingDir, "sonar-project.properties")
  }
}
