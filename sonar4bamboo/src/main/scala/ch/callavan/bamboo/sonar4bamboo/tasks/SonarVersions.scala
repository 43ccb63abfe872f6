/*
 * Reads the SonarQube server version stored in the runtime task context and compares it with a
 * given Maven-style version. When no version is stored, an unknown server is treated as new
 * enough.
 */
package ch.callavan.bamboo.sonar4bamboo.tasks

import ch.callavan.bamboo.sonar4bamboo.sonar.SonarConstants
import com.atlassian.bamboo.task.TaskContext
import org.apache.maven.artifact.versioning.DefaultArtifactVersion

object SonarVersions {

  val RequiredMinimumVersion = new DefaultArtifactVersion("6.7.0")

  def getSonarVersion(taskContext: TaskContext): Option[DefaultArtifactVersion] = {
    Option(taskContext.getRuntimeTaskContext().get(SonarConstants.SonarServerVersion))
      .map(new DefaultArtifactVersion(_))
  }

  def compareSonarVersion(version: DefaultArtifactVersion, taskContext: TaskContext): Option[Int] = {
    getSonarVersion(taskContext).map(_.compareTo(version))
  }

  /**
   * With no stored version this returns false, so callers never take the old-server path.
   */
  def sonarVersionBelow(version: DefaultArtifactVersion, taskContext: TaskContext): Boolean = {
    compareSonarVersion(version, taskContext).map(_ < 0).getOrElse(false)
  }

  /**
   * With no stored version this returns true, matching sonarVersionBelow returning false.
   */
  def sonarVersionAboveOrEqual(version: DefaultArtifactVersion, taskContext: TaskContext): Boolean = {
    compareSonarVersion(version, taskContext).map(0 <= _).getOrElse(true)
  }

}
