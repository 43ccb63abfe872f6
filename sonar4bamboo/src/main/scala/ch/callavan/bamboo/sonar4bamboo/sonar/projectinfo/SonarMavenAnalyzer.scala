/*
 * Derives a Sonar project key and name from a Maven pom. The first pom.xml found under the working
 * directory is parsed, and its group and artifact ids, falling back to the parent's, form the key
 * "groupId:artifactId". The pom's name, with artifactId and groupId placeholders replaced, becomes
 * the display name.
 */
package ch.callavan.bamboo.sonar4bamboo.sonar.projectinfo

import java.io.{File, StringReader}
import java.nio.charset.StandardCharsets
import java.nio.file.Files

import com.atlassian.bamboo.task.TaskContext
import org.apache.maven.model.Model
import org.apache.maven.model.io.xpp3.MavenXpp3Reader

class SonarMavenAnalyzer extends ProjectBuildAnalyzer {

  override def analyzeProject(taskContext: TaskContext): Option[ProjectInfo] = {
    analyzeProjectKey(taskContext.getWorkingDirectory)
  }

  def analyzeProjectKey(workingDir: File): Option[ProjectInfo] = {
    // A pom.xml directly in the working directory wins over nested ones, because the search lists
    // a directory's matches before descending.
    val pomFile: Option[File] = getPomFiles(workingDir).headOption

    pomFile.flatMap(f => {
      val fileContent = new String(Files.readAllBytes(f.toPath), StandardCharsets.UTF_8)
      val model: Model = new MavenXpp3Reader().read(new StringReader(fileContent))

      (getGroupId(model), getArtifactId(model)) match {
        case (Some(groupId), Some(artifactId)) =>
          Some(
            ProjectInfo(
              s"$groupId:$artifactId",
              substituteMavenVariables(Option(model.getName), groupId, artifactId)
            ))
        // A missing group or artifact id yields no info rather than a partial key.
        case _ => None
      }
    })
  }

  private def substituteMavenVariables(projectName: Option[String], groupId: String, artifactId: String) = {
    projectName
      .map(n => n.replace("${project.artifactId}", artifactId))
      .map(n => n.replace("${project.groupId}", groupId))
  }

  private def getGroupId(model: Model): Option[String] =
    Option(model.getGroupId).orElse(Option(model.getParent).map(_.getGroupId))

  private def getArtifactId(model: Model): Option[String] =
    Option(model.getArtifactId).orElse(Option(model.getParent).map(_.getArtifactId))

  private def getPomFiles(workingDir: File): Array[File] = {
    recursiveListFiles(workingDir, "pom.xml")
  }

}
