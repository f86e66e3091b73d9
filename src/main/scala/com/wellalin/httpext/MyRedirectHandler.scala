package com.wellalin.httpext

import java.net.URI

import org.apache.http.HttpResponse
import org.apache.http.impl.client.DefaultRedirectHandler
import org.apache.http.protocol.HttpContext

class MyRedirectHandler extends DefaultRedirectHandler {
  var lastRedirectedUri: URI = null

  override def getLocationURI(response: HttpResponse, context: HttpContext): URI = {
    lastRedirectedUri = super.getLocationURI(response, context)
    lastRedirectedUri
  }
  
  def getLastUri() = lastRedirectedUri
}
