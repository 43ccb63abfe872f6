/*
 * Loads the servlet filter class named first in the plug-in descriptor and initialises it with
 * that descriptor's init parameters through a dynamic-proxy FilterConfig. It then checks that
 * doFilter redirects the response to the documentationUrl parameter. `fake` records every proxied
 * call as name(args) in a shared buffer, so the redirect can be read off the last recorded call.
 */
package ch.callavan.bamboo.sonar4bamboo

import java.lang.reflect.{InvocationHandler, Method, Proxy}
import javax.servlet.FilterConfig
import javax.servlet.http.HttpServletResponse

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import standin.example.PluginHost

class GettingStartedServletFilterTest {

  /** An implementation of a servlet interface that answers `answer` and records the calls. */
  private def fake[T](t: Class[T], calls: collection.mutable.Buffer[String], answer: (Method, Array[AnyRef]) => AnyRef = (_, _) => null): T =
    t.cast(Proxy.newProxyInstance(getClass.getClassLoader, Array(t), new InvocationHandler {
      def invoke(proxy: Any, m: Method, args: Array[AnyRef]): AnyRef = {
        // Methods without arguments get null args from the proxy, recorded as empty parentheses.
        calls += s"${m.getName}(${Option(args).map(_.mkString(",")).getOrElse("")})"
        answer(m, args)
      }
    }))

  @Test def redirectsToTheDocumentationUrlOfTheDescriptor(): Unit = {
    val (className, initParams) = PluginHost.servletFilters(PluginHost.readDescriptor()).head
    val calls = collection.mutable.Buffer[String]()
    val filter = Class.forName(className).getConstructor().newInstance().asInstanceOf[GettingStartedServletFilter]
    filter.init(fake(classOf[FilterConfig], calls, (m, args) => if (m.getName == "getInitParameter") initParams.get(args(0).toString).orNull else null))
    // Request and chain are null, so the test only passes if the filter touches nothing but the
    // response.
    filter.doFilter(null, fake(classOf[HttpServletResponse], calls), null)
    assertEquals(s"sendRedirect(${initParams("documentationUrl")})", calls.last)
  }
}
