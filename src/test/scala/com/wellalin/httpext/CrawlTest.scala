/*
 * Runs the JDK HttpServer on a free port before each test and stops it after. It serves a UTF-8
 * page, a GBK page with no charset header, a gzip page, a 302 redirect and two PNGs, one with
 * Last-Modified. Tests fetch through Crawl.http with req and the handler verbs as_resp, as_sc and
 * as_image. They check status codes, decoded text, redirect targets, image data, page extraction
 * and MultiCharsetDetector's voting. Because server is set in start, url works only after @Before
 * has run.
 */
package com.wellalin.httpext

import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import java.util.zip.GZIPOutputStream
import javax.imageio.ImageIO
import java.awt.image.BufferedImage
import com.sun.net.httpserver.{HttpExchange, HttpHandler, HttpServer}
import dispatch.classic.StatusCode
import org.junit.Assert._
import org.junit.{After, Before, Test}
import com.wellalin.extract.HtmlExtractor
import com.wellalin.httpext.conversions._

class CrawlTest {
  val TEXT = "新图书馆今日开放，市民排队参观阅览室和儿童区。图书馆经过三年建设，藏书超过五十万册。"
  def page(charset: String) =
    s"""<html><head><meta charset="$charset"><title>新图书馆今日开放 - Daily</title>
    <meta name="keywords" content="图书馆,开放"></head><body><div class="nav"><a href="/">首页</a></div>
    <div class="article"><h1>新图书馆今日开放</h1><p>$TEXT</p><img src="/img.png"></div></body></html>"""
  def png = {
    val os = new ByteArrayOutputStream
    ImageIO.write(new BufferedImage(3, 2, BufferedImage.TYPE_INT_RGB), "png", os)
    os.toByteArray
  }

  var server: HttpServer = _
  /**
   * The port is read back from the server, because it was bound to port 0 and the OS chose it.
   */
  def url(path: String) = "http://127.0.0.1:" + server.getAddress.getPort + path

  /**
   * A length of -1 tells HttpServer that no body follows, as for the empty 302; otherwise the
   * exact byte count is sent.
   */
  def serve(path: String, code: Int, headers: Map[String, String], body: Array[Byte]) {
    server.createContext(path, new HttpHandler {
      def handle(ex: HttpExchange) {
        headers.foreach { case (k, v) => ex.getResponseHeaders.add(k, v) }
        ex.sendResponseHeaders(code, if (body.isEmpty) -1 else body.length)
        ex.getResponseBody.write(body)
        ex.close()
      }
    })
  }

  @Before def start() {
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0)
    val gzipped = new ByteArrayOutputStream
    val gz = new GZIPOutputStream(gzipped)
    // close must run before toByteArray, because it writes the gzip trailer that decompression
    // needs.
    gz.write(page("utf-8").getBytes("UTF-8"))
    gz.close()
    serve("/utf8.html", 200, Map("Content-Type" -> "text/html; charset=utf-8"), page("utf-8").getBytes("UTF-8"))
    // the header names no charset; the meta tag and the content tell GBK
    serve("/gbk.html", 200, Map("Content-Type" -> "text/html"), page("gbk").getBytes("GBK"))
    serve("/gzip.html", 200, Map("Content-Type" -> "text/html", "Content-Encoding" -> "gzip"), gzipped.toByteArray)
    serve("/moved", 302, Map("Location" -> "/utf8.html"), Array())
    serve("/img.png", 200, Map("Content-Type" -> "image/png", "Last-Modified" -> "Wed, 05 Mar 2014 12:30:00 GMT"), png)
    serve("/new.png", 200, Map("Content-Type" -> "image/png"), png)
    // All contexts are registered before start, so no request can arrive at an unhandled path.
    server.start()
  }

  @After def stop() {
    server.stop(0)
  }

  @Test def fetchesPagesAsResponses() {
    for (path <- List("/utf8.html", "/gbk.html", "/gzip.html")) {
      val resp = Crawl.http(req(url(path)).as_resp)
      assertEquals(200, resp.statusCode)
      assertTrue(path, resp.html.contains(TEXT))
      assertEquals(None, resp.lastRedirectedUri)
    }
    val moved = Crawl.http(req(url("/moved")).as_resp)
    assertEquals(Some(url("/utf8.html")), moved.lastRedirectedUri)
    assertTrue(moved.html.contains(TEXT))
    // The header name differs in case from the one sent, and the values come from the final
    // response after the redirect.
    assertEquals(Set("text/html; charset=utf-8"), moved.header("Content-type"))
  }

  // each request keeps its own redirect target while others run on the shared client
  @Test def recordsRedirectsOfConcurrentRequests() {
    // 16 threads each make 100 requests, and (i + j) % 2 alternates each thread between /moved and
    // /utf8.html. A sum of 1600 means every request saw its own redirect target, and each right is
    // read only after join.
    val threads = (1 to 16).map(i => new Thread {
      var right = 0
      override def run() {
        for (j <- 1 to 100) {
          val path = if ((i + j) % 2 == 0) "/moved" else "/utf8.html"
          val expected = if (path == "/moved") Some(url("/utf8.html")) else None
          if (Crawl.http(req(url(path)).as_resp).lastRedirectedUri == expected) right += 1
        }
      }
    })
    threads.foreach(_.start())
    threads.foreach(_.join())
    assertEquals(1600, threads.map(_.right).sum)
  }

  @Test def fetchesStatusCodes() {
    assertEquals(200, Crawl.http(req(url("/utf8.html")).as_sc))
    // No context matches /missing, so HttpServer answers 404. The test expects http.x to return
    // that code, while plain http throws StatusCode.
    assertEquals(404, Crawl.http.x(req(url("/missing")).as_sc))
    try {
      Crawl.http(req(url("/missing")).as_sc)
      fail("a 404 should throw")
    } catch {
      case e: StatusCode => assertEquals(404, e.code)
    }
  }

  @Test def downloadsImages() {
    val (format, img, lastModified) = Crawl.http(req(url("/img.png")).as_image)
    assertEquals("png", format)
    assertEquals(3, img.getWidth)
    assertEquals(1394022600000L, lastModified)
    assertEquals(-1L, Crawl.http(req(url("/new.png")).as_image)._3)
  }

  @Test def extractsFetchedPages() {
    assertEquals(List(url("/img.png")), HtmlExtractor.extractAllImgs(url("/gbk.html")))
    val out = new ByteArrayOutputStream
    // Console.withOut captures what main prints, so the asserts can search the output for status,
    // images, title, keywords and text.
    Console.withOut(out)(HtmlExtractor.main(Array(url("/gbk.html"))))
    val printed = out.toString("UTF-8")
    for (s <- List("status code ==>200", "List(" + url("/img.png") + ")", "新图书馆今日开放", "List(图书馆, 开放)", TEXT))
      assertTrue(s, printed.contains(s))
  }

  /**
   * An empty detector answers UTF-8. ISO-8859-1 at 1.0 beats gbk at 0.6, while null and unknown
   * names add nothing. "GBK" folds into the same canonical name as "gbk", and its total of 1.2
   * then wins.
   */
  @Test def votesForCharsets() {
    val mcd = new MultiCharsetDetector
    assertEquals("UTF-8", mcd.getCharset())
    mcd.addCharset("ISO-8859-1")
    mcd.addCharset("gbk", 0.6)
    mcd.addCharset(null)
    mcd.addCharset("no-such-charset", 5.0)
    assertEquals("ISO-8859-1", mcd.getCharset())
    mcd.addCharset("GBK", 0.6)
    assertEquals("GBK", mcd.getCharset())
  }
}
