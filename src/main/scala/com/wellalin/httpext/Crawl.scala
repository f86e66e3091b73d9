/*
 * Configures a shared blocking HTTP client for crawling and records where redirects ended. `Agent`
 * overrides client construction to fix the protocol version, charset, cookie policy, user agent,
 * timeouts and connection-pool limits, and installs the single shared `redirectHandler`. Each
 * request runs through `execute`, which optionally scopes credentials and then calls `executer`.
 * `executer` gives every request a fresh context, asks the redirect handler for the last URI
 * recorded there, and copies it into a response header named by `LAST_REDIRECT_URI`. `http` is the
 * ready-made instance that callers use.
 */
package com.wellalin.httpext

import org.apache.http.{HttpHost, HttpResponse, HttpVersion}
import org.apache.http.auth.AuthScope
import org.apache.http.client.HttpClient
import org.apache.http.client.methods.HttpRequestBase
import org.apache.http.conn.params.{ConnManagerParams, ConnPerRouteBean}
import org.apache.http.impl.client.AbstractHttpClient
import org.apache.http.params.HttpProtocolParamBean
import org.apache.http.protocol.BasicHttpContext
import dispatch.classic.thread.Safety
import dispatch.classic.{Http, HttpExecutor, Credentials, BlockingHttp, ExceptionListener}
import org.apache.http.conn.scheme.{SchemeRegistry, Scheme, PlainSocketFactory}
import org.apache.http.conn.ssl.SSLSocketFactory

object Crawl {
  /**
   * Header name under which `executer` stores the final redirect target; `HandlerVerbsExt.as_resp`
   * reads the same name back to fill `Response.lastRedirectedUri`.
   */
  val LAST_REDIRECT_URI = "last_redirect_url"
  /**
   * One handler instance serves every client built by `make_client`; per-request results stay
   * apart only because each call passes its own context.
   */
  val redirectHandler = new MyRedirectHandler
  
  /**
   * The self-type requires mixing into a `BlockingHttp`, as `Http` does in `http`.
   */
  trait Agent extends HttpExecutor with Safety { self: BlockingHttp =>
    override def make_client: HttpClient = {
      val httpclient = super.make_client
      val params = httpclient.getParams
      val paramsBean = new HttpProtocolParamBean(params)
      paramsBean.setVersion(HttpVersion.HTTP_1_1)
      paramsBean.setContentCharset("UTF-8")
      paramsBean.setUseExpectContinue(false)
      params.setParameter("http.protocol.cookie-policy", "compatibility")
      params.setParameter("http.useragent", "Mozilla/5.0 (compatible; Baiduspider/2.0; +http://www.baidu.com/search/spider.html)")
      // Both timeouts are in milliseconds: 20 s for reading from the socket and 30 s to establish
      // a connection.
      params.setIntParameter("http.socket.timeout", 20000)
      params.setIntParameter("http.connection.timeout", 30000)
      // Every route may use up to 100 connections, which equals the total cap, so a single host
      // can take the whole pool.
      val connPerRouteBean = new ConnPerRouteBean
      connPerRouteBean.setDefaultMaxPerRoute(100)
      ConnManagerParams.setMaxConnectionsPerRoute(params, connPerRouteBean)
      ConnManagerParams.setMaxTotalConnections(params, 100)
      
      val schemeRegistry = new SchemeRegistry();
      schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
      schemeRegistry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
      // The cast assumes the inherited client is an `AbstractHttpClient`; any other type throws
      // `ClassCastException` here.
      httpclient.asInstanceOf[AbstractHttpClient].setRedirectHandler(redirectHandler)
      
      httpclient
    }
    
    override def execute[T](host: HttpHost, credsopt: Option[Credentials], req: HttpRequestBase,
                    block: (HttpResponse => T), listener: ExceptionListener): HttpPackage[T] = 
      // Any failure from the request or from `block` is first offered to `listener` and then
      // rethrown, so the caller still sees it.
      pack(req, try {
        block(credsopt.map {
          // The credentials apply only while this request runs, scoped to the target host and
          // port.
          creds => credentials.withValue(Some(new AuthScope(host.getHostName, host.getPort) -> creds)) {
            executer(host, req)
          }
        }.getOrElse {
          executer(host, req)
        })
      } catch {
        case e =>
          listener.lift(e)
          throw e
    })
    
    def executer(host: HttpHost, req: HttpRequestBase) = {
      // A new context per request keeps the last-redirect lookup tied to this request alone.
      val context = new BasicHttpContext
      val resp = client.execute(host, req, context)
      val lastUri = redirectHandler.getLastUri(context)
      // A null last URI means there is nothing to record, so no header is added.
      if (lastUri != null) {
        resp.setHeader(LAST_REDIRECT_URI, lastUri.toString)
      }
      resp
    }
  }
  val http = new Http with Agent
}
