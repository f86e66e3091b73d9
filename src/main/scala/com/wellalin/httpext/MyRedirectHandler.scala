package com.wellalin.httpext

import java.net.URI

import org.apache.http.HttpResponse
import org.apache.http.impl.client.DefaultRedirectHandler
import org.apache.http.protocol.HttpContext

/** Keeps the last redirect target in the request's own context, as one handler serves all requests. */
class MyRedirectHandler extends DefaultRedirectHandler {
  override def getLocationURI(response: HttpResponse, context: HttpContext): URI = {
    val lastRedirectedUri = super.getLocationURI(response, context)
    context.setAttribute(Crawl.LAST_REDIRECT_URI, lastRedirectedUri)
    lastRedirectedUri
  }
  
  def getLastUri(context: HttpContext) = context.getAttribute(Crawl.LAST_REDIRECT_URI).asInstanceOf[URI]
}
