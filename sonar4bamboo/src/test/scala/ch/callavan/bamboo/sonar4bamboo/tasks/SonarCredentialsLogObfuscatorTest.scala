package ch.callavan.bamboo.sonar4bamboo.tasks

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import standin.host.SimpleBuildLogger

import scala.jdk.CollectionConverters._

class SonarCredentialsLogObfuscatorTest {
  @Test def masksSonarCredentialsInBuildAndErrorEntriesOnly(): Unit = {
    val logger = new SimpleBuildLogger
    logger.getInterceptorStack.add(new SonarCredentialsLogObfuscator)
    logger.addBuildLogEntry("scan -Dsonar.password=def -Dsonar.host.url=http://h")
    logger.addErrorLogEntry("bad sonar.db.password=s3cret here")
    // This line holds "login" and a Sonar key that is not a password, so it must stay as written.
    logger.addBuildLogEntry("sonar.projectKey=app, login ok")
    assertEquals(List("scan -Dsonar.password=****** -Dsonar.host.url=http://h",
      "bad sonar.db.password=****** here", "sonar.projectKey=app, login ok"), logger.getLogEntries.asScala.map(_.getLog).toList)
  }
}
