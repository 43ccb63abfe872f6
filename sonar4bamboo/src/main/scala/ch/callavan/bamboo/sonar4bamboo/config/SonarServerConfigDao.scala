/*
 * Looks up stored SonarQube server configurations through ActiveObjects, either one by its id or
 * all of them.
 */
package ch.callavan.bamboo.sonar4bamboo.config

import com.atlassian.activeobjects.external.ActiveObjects

/** Reads the global SonarQube server configurations. */
class SonarServerConfigDao(activeObjects: ActiveObjects) {

  /**
   * A null answer for the id becomes None instead of reaching the caller.
   */
  def findById(id: Int): Option[SonarServerEntity] =
    Option(activeObjects.get(classOf[SonarServerEntity], Integer.valueOf(id)))

  def findAll(): Seq[SonarServerEntity] =
    activeObjects.find(classOf[SonarServerEntity]).toSeq
}
