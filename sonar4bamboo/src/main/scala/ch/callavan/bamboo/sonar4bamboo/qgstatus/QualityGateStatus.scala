package ch.callavan.bamboo.sonar4bamboo.qgstatus

import java.net.{URLDecoder, URLEncoder}
import java.nio.charset.StandardCharsets.UTF_8

/**
 * The quality gate of one analysed project: status SUCCESS, ERROR (message: the failed conditions)
 * or UNKNOWN. toString gives the text that QualityGateStatusString reads back; each field is
 * URL-encoded, so the text holds no '|', '¦', ';' or newline.
 */
case class QualityGateStatus(status: String, message: String, projectName: String, projectKey: String) {
  override def toString: String =
    productIterator.map(f => URLEncoder.encode(Option(f).fold("")(_.toString), UTF_8)).mkString("QualityGateStatus(", ";", ")")
}

object QualityGateStatusString {

  private val QualityGateStatusRegex = """QualityGateStatus\((.*)\)""".r

  def unapply(str: String): Option[QualityGateStatus] = str match {
    case QualityGateStatusRegex(fields) => fields.split(";", -1).map(URLDecoder.decode(_, UTF_8)) match {
      case Array(status, message, projectName, projectKey) => Some(QualityGateStatus(status, message, projectName, projectKey))
      case _ => None
    }
    case _ => None
  }
}
