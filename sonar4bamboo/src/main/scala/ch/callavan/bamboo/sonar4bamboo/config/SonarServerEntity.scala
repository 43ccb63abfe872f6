/*
 * Declares the stored fields of a SonarQube server configuration as ActiveObjects getters; the
 * only setter is setServerName, so code that uses this type can rename a server but reads every
 * other field.
 */
package ch.callavan.bamboo.sonar4bamboo.config

import net.java.ao.Entity

/**
 * A global SonarQube server configuration, kept by ActiveObjects. The java.lang.Boolean settings
 * may be unset (null).
 */
trait SonarServerEntity extends Entity {
  def getServerName: String
  def setServerName(serverName: String): Unit
  def getServerHostUrl: String
  def getDisplayServerHostUrl: String
  def getOrganizationKey: String
  def getSonarEdition: String
  def getServerUsername: String
  def getServerPassword: String
  def getServerPwBambooVar: String
  def getServerUsertoken: String
  def getServerTokenBambooVar: String
  def getBambooUserName: String
  def getUseLegacyBranching: java.lang.Boolean
  def getOverrideLegacyBranching: java.lang.Boolean
  def getEnableQgBuildBreaker: java.lang.Boolean
  def getOverrideQgBuildBreaker: java.lang.Boolean
  def getUseQgStatusWebHook: java.lang.Boolean
  /**
   * Unlike the java.lang.Boolean settings above, this one is a Scala Boolean, so it is never null.
   */
  def getAddSonarProjectLink: Boolean
}
