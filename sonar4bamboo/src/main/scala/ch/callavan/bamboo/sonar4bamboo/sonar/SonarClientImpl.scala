/*
 * Implements SonarClient over the SonarQube Web API with Apache HttpClient. Each method builds a
 * GET with query parameters or a POST with a form body and sends it through call; for JSON
 * answers, callJson then parses the body. Transport errors, non-2xx answers and unexpected JSON
 * all become a SonarClientError that names the request URI. Each call opens and closes its own
 * HTTP client.
 */
package ch.callavan.bamboo.sonar4bamboo.sonar

import java.nio.charset.StandardCharsets
import java.util.Base64

import ch.callavan.bamboo.sonar4bamboo.Logging
import org.apache.http.HttpHeaders
import org.apache.http.client.entity.UrlEncodedFormEntity
import org.apache.http.client.methods.{HttpGet, HttpPost, HttpUriRequest}
import org.apache.http.client.utils.URIBuilder
import org.apache.http.impl.client.HttpClients
import org.apache.http.message.BasicNameValuePair
import org.apache.http.util.EntityUtils
import org.apache.maven.artifact.versioning.DefaultArtifactVersion
import org.json.JSONObject

import scala.jdk.CollectionConverters._
import scala.util.{Failure, Success, Try, Using}

class SonarClientImpl extends SonarClient with Logging {

  override def getSonarVersion(serverUrl: String): Either[SonarClientError, DefaultArtifactVersion] =
    // Sent without credentials; the plain-text body is trimmed, so "9.9.0\n" parses as version
    // 9.9.0.
    call(get(serverUrl, "api/server/version"), None).map(v => new DefaultArtifactVersion(v.trim))

  override def searchProjectLinks(projectKey: String, serverUrl: String, credentials: Credentials): Either[SonarClientError, Seq[ProjectLink]] =
    callJson(get(serverUrl, "api/project_links/search", "projectKey" -> projectKey), credentials) { json =>
      val links = json.getJSONArray("links")
      (0 until links.length()).map(i => toLink(links.getJSONObject(i)))
    }

  override def createProjectLink(projectKey: String, url: String, name: String, serverUrl: String, credentials: Credentials): Either[SonarClientError, ProjectLink] =
    callJson(post(serverUrl, "api/project_links/create", "projectKey" -> projectKey, "name" -> name, "url" -> url), credentials) { json =>
      toLink(json.getJSONObject("link"))
    }

  override def deleteProjectLink(id: String, serverUrl: String, credentials: Credentials): Either[SonarClientError, Unit] =
    call(post(serverUrl, "api/project_links/delete", "id" -> id), Some(credentials)).map(_ => ())

  override def getCeTask(taskId: String, serverUrl: String, credentials: Credentials): Either[SonarClientError, CeTask] =
    callJson(get(serverUrl, "api/ce/task", "id" -> taskId), credentials) { json =>
      val task = json.getJSONObject("task")
      // optString with a null default turns a missing analysisId into None.
      CeTask(task.getString("status"), Option(task.optString("analysisId", null)))
    }

  override def getQualityGate(analysisId: String, serverUrl: String, credentials: Credentials): Either[SonarClientError, ProjectQualityGate] =
    callJson(get(serverUrl, "api/qualitygates/project_status", "analysisId" -> analysisId), credentials) { json =>
      val projectStatus = json.getJSONObject("projectStatus")
      // A missing conditions array counts as no conditions, and entries that are not objects or
      // not ERROR are dropped. For example, metricKey coverage, comparator LT, errorThreshold 80
      // and actualValue 75.0 give "coverage LT 80 (actual: 75.0)".
      val conditions = Option(projectStatus.optJSONArray("conditions")).map(_.asScala.toList).getOrElse(Nil)
      val failed = conditions.collect {
        case c: JSONObject if c.optString("status") == "ERROR" =>
          s"${c.optString("metricKey")} ${c.optString("comparator")} ${c.optString("errorThreshold")} (actual: ${c.optString("actualValue")})"
      }
      ProjectQualityGate(projectStatus.getString("status"), failed)
    }

  /**
   * The id is read with get and toString, so both a numeric and a string id come out as text.
   */
  private def toLink(json: JSONObject) = ProjectLink(json.get("id").toString, json.optString("name"))

  private def uri(serverUrl: String, path: String, params: Seq[(String, String)]) = {
    val builder = new URIBuilder(serverUrl.stripSuffix("/") + "/" + path)
    params.foreach((k, v) => builder.addParameter(k, v))
    builder.build()
  }

  private def get(serverUrl: String, path: String, params: (String, String)*): HttpUriRequest =
    new HttpGet(uri(serverUrl, path, params))

  private def post(serverUrl: String, path: String, params: (String, String)*): HttpUriRequest = {
    // The parameters go in the UTF-8 form body, not in the query string.
    val request = new HttpPost(uri(serverUrl, path, Nil))
    request.setEntity(new UrlEncodedFormEntity(params.map((k, v) => new BasicNameValuePair(k, v)).asJava, StandardCharsets.UTF_8))
    request
  }

  private def callJson[T](request: HttpUriRequest, credentials: Credentials)(read: JSONObject => T): Either[SonarClientError, T] =
    call(request, Some(credentials)).flatMap(body =>
      Try(read(new JSONObject(body))).toEither.left.map(e => SonarClientError(s"Unexpected answer from ${request.getURI}: ${e.getMessage}")))

  /** The response body of a 2xx answer, else the status and the body as the error's reason. */
  private def call(request: HttpUriRequest, credentials: Option[Credentials]): Either[SonarClientError, String] = {
    // The header is set only when a login exists; an unset password becomes empty, so a login "t"
    // with no password is sent as the base64 of "t:".
    credentials.flatMap(_.login).foreach { login =>
      val userPassword = s"$login:${credentials.flatMap(_.password).getOrElse("")}"
      request.setHeader(HttpHeaders.AUTHORIZATION,
        "Basic " + Base64.getEncoder.encodeToString(userPassword.getBytes(StandardCharsets.UTF_8)))
    }
    debug(s"${request.getMethod} ${request.getURI}")
    // Using closes the client and Using.resource closes the response; an exception from either,
    // such as a refused connection, ends as Failure.
    Using(HttpClients.createDefault()) { client =>
      Using.resource(client.execute(request)) { response =>
        val body = Option(response.getEntity).map(EntityUtils.toString(_, StandardCharsets.UTF_8)).getOrElse("")
        (response.getStatusLine.getStatusCode, body)
      }
    } match {
      case Success((status, body)) if status / 100 == 2 => Right(body)
      case Success((status, body)) => Left(SonarClientError(s"${request.getURI} answered $status: $body"))
      case Failure(e) => Left(SonarClientError(s"${request.getURI} failed: $e"))
    }
  }
}
