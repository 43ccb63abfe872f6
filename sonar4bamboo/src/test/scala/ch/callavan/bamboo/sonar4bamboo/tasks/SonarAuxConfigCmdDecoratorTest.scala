/*
 * Decorates a bare scanner command using a hand-built task context whose working directory is app
 * under a temporary root. It checks the -Dsonar.inclusions argument derived from the
 * SonarDiffFiles runtime value.
 */
package ch.callavan.bamboo.sonar4bamboo.tasks

import java.io.File
import java.nio.file.Files

import ch.callavan.bamboo.sonar4bamboo.sonar.SonarConstants.SonarDiffFiles
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import standin.host.{SimpleBuildLogger, SimpleConfigurationMap, SimpleCustomVariableContext, SimpleTaskContext}

import scala.jdk.CollectionConverters._

/** Incremental mode on the agent: the changed files become -Dsonar.inclusions. */
class SonarAuxConfigCmdDecoratorTest {

  @Test def changedFilesBecomeInclusionsRelativeToTheWorkingDirectory(): Unit = {
    val root = Files.createTempDirectory("root").toFile
    // The git branch variable feature/x is what incrementalModeGitBranchPattern is matched
    // against.
    val decorator = new SonarAuxConfigCmdDecorator(new SimpleCustomVariableContext(Map("repository.git.branch" -> "feature/x").asJava))
    def inclusions(changedFiles: String, config: (String, String)*) = {
      val ctx = new SimpleTaskContext(1, "ch.callavan.bamboo.sonar4bamboo:sonar4bamboo.sonarscannertask", null,
        new SimpleBuildLogger(), Files.createDirectories(root.toPath.resolve("app")).toFile)
      ctx.setRootDirectory(root)
      ctx.setConfigurationMap(new SimpleConfigurationMap((Map("incrementalMode" -> "true") ++ config).asJava))
      ctx.setRuntimeTaskContext(Map(SonarDiffFiles -> changedFiles).asJava)
      decorator.decorate(ctx, List("sonar-scanner").asJava).asScala.find(_.startsWith("-Dsonar.inclusions="))
    }
    val changed = "app/src/A.java,app/src/B.java"
    // Changed paths are relative to the root, so the working directory prefix is stripped:
    // app/src/A.java becomes src/A.java.
    assertEquals(Some("-Dsonar.inclusions=src/A.java,src/B.java"), inclusions(changed))
    assertEquals(Some("-Dsonar.inclusions=src/A.java,src/B.java"), inclusions(changed, "incrementalModeGitBranchPattern" -> "feature/.*"))
    // A pattern that does not match feature/x gives no inclusions at all.
    assertEquals(None, inclusions(changed, "incrementalModeGitBranchPattern" -> "release/.*"))
    // After stripping app/, a 24000-character value is dropped whole while 23999 characters are
    // kept, so the limit applies to the relative value.
    assertEquals(None, inclusions("app/" + "a" * 24000))
    assertEquals(Some(23999), inclusions("app/" + "a" * 23999).map(_.length - "-Dsonar.inclusions=".length))
  }
}
