/*
 * Defines a closed set of four ways to handle broken quality gates. Each option carries a stored
 * id, a label and a flag saying whether it needs server configuration, and fromString maps a
 * stored id back to its option.
 */
package ch.callavan.bamboo.sonar4bamboo.tasks

import ch.callavan.bamboo.sonar4bamboo.Logging

/**
 * The class is sealed, so every option is one of the companion's objects, and toString returns the
 * id, which is the same string fromString reads back.
 */
abstract sealed class BrokenQualityGateOption(val id: String,
                                              val label: String,
                                              val needsServerConfig: Boolean) {

  def getId: String = id
  def getLabel: String = label
  override def toString(): String = id
}

object BrokenQualityGateOption extends Logging {

  /* whatever is set in the server settings */
  object DefaultServerQualityGate extends
      BrokenQualityGateOption("", "Use default server settings", needsServerConfig = false)

  object IgnoreQualityGates extends
      BrokenQualityGateOption("skip", "Ignore quality gates", needsServerConfig = false)

  object ShowBrokenQualityGates extends
      BrokenQualityGateOption("show", "Show quality gate status on build summary", needsServerConfig = true)

  object BreakBuildOnBrokenQualityGates extends
      BrokenQualityGateOption("break-build", "Show and break build on broken quality gates", needsServerConfig = true)

  /**
   * fromString searches only this list, so a new option must be added here before its id can be
   * found.
   */
  val all: Seq[BrokenQualityGateOption] = Seq(
    DefaultServerQualityGate,
    IgnoreQualityGates,
    ShowBrokenQualityGates,
    BreakBuildOnBrokenQualityGates
  )

  def fromString(id: String): BrokenQualityGateOption = {
    // An empty id maps to the server default, which is also the option whose id is empty.
    if (id.isEmpty) {
      DefaultServerQualityGate
    } else {
      // An unknown id such as "fail" matches nothing and falls back to IgnoreQualityGates, not to
      // the server default.
      all.find(_.id == id).getOrElse {
        debug(s"No quality gate option found for id '$id', using default '${IgnoreQualityGates.id}''")
        IgnoreQualityGates
      }
    }
  }

}
