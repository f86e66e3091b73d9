/*
 * Adds response handlers for `dispatch` requests that return a decoded page, only the status code,
 * or an image with its modification time. `as_resp` gathers headers into a multi-valued map and
 * reads the whole body, un-gzipping it when needed. It then lets several charset sources vote and
 * decodes the bytes with the winning charset. Every handler consumes the entity afterwards so the
 * pooled connection can be reused.
 */
package com.wellalin.httpext

import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.text.{ParseException, SimpleDateFormat}
import java.util.Locale
import java.util.zip.GZIPInputStream

import com.wellalin.crawl.core.detect.{CharsetDetector, MetaCharsetDetector, MozillaCharsetDetector}
import dispatch.classic._
import javax.imageio.ImageIO
import org.apache.commons.io.IOUtils
import org.apache.http.util.EntityUtils

import scala.collection.JavaConverters._ // scalastyle:ignore underscore.import

class HandlerVerbsExt(request: Request) extends HandlerVerbs(request) {
  val LAST_MOD_DF = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.ENGLISH)
  
  /** Handler to perform request and process response into Response object  */
  def as_resp = Handler(request, (code, resp, entOpt) => {
    // Header values are kept per name as a set, so repeated identical values collapse into one.
    val map: Map[String, Set[String]] = Map.empty
    val headers = resp.getAllHeaders().foldLeft(map) {
      case (map, header) =>
        val vs = map.getOrElse(header.getName, Set.empty) + header.getValue
        map + (header.getName -> vs)
    }
    try {
      entOpt map { ent =>
        val (stream, header) = (ent.getContent, ent.getContentEncoding)
        // decompress gzip stream
        val stm = header match {
          case null => stream
          // The match is exact, so only the value "gzip" triggers decompression; other encodings
          // pass through as raw bytes.
          case header if header.getValue == "gzip" =>
            new GZIPInputStream(stream)
          case _ =>
            stream
        }
        
        val mcd = new MultiCharsetDetector()
        val os = new ByteArrayOutputStream
        // The whole body is buffered into memory because every detector below needs the same
        // bytes.
        IOUtils.copy(stm, os)
        val bs = os.toByteArray
        // HTTP Header 中的 Charset 信息
        mcd.addCharset(EntityUtils.getContentCharSet(ent))
        //文本分析中文网页编码识别
        mcd.addCharset(MozillaCharsetDetector.detect(bs))
        //<meta>网页中的Charset标记信息
        MetaCharsetDetector.sniffCharacterEncoding(bs).asScala.foreach { metacharset =>
          mcd.addCharset(metacharset)
        }
        //基于内容的编码识别
        val cd = new CharsetDetector()
        cd.setText(bs)
        cd.detectTop().asScala.foreach {
          case m =>
            val coreCharset = m.getName
            // Confidence arrives on a 0–100 scale and is turned into a weight; for example, 85
            // becomes 0.85.
            val weight = m.getConfidence / 100.0
            mcd.addCharset(coreCharset, weight)
        }
        val realCharset = mcd.getCharset();
        // If several redirect headers were present, an arbitrary one comes from the set.
        val lastUrl = headers.get(Crawl.LAST_REDIRECT_URI).map( vs => vs.head )
        Response(lastUrl, code, new String(bs, realCharset), headers)
      } getOrElse Response(None, code, null, headers)
    } finally {
      // Runs whether decoding succeeds or throws, releasing the connection.
      entOpt.foreach(EntityUtils.consume(_))
    }
  })
  /** Handler to perform request and capture status code only */
  def as_sc = Handler(request, (code, _, entOpt) => {
    entOpt.foreach(EntityUtils.consume(_))
    code
  })
  
 /** Handler to perform request and download image file */
  def as_image = Handler(request, (code, resp, entOpt) => {
    try {
      val contentType = resp.getFirstHeader("Content-Type").getValue()
      // Keeps what follows the six-character `image/` prefix; for example, `image/png` gives
      // `png`, with no check that the prefix is really there.
      val format = contentType.substring("image/".length())
      val img: BufferedImage = ImageIO.read(resp.getEntity().getContent())
      
      val lastModified = resp.getFirstHeader("Last-Modified")
      // A missing `Last-Modified` header yields -1 in place of a timestamp.
      if (lastModified == null) {
        (format, img, -1L)
      } else {
        (format, img, parseLastModified(lastModified.getValue()))
      }
    } finally {
      entOpt.foreach(EntityUtils.consume(_))
    }
  })
  
  /**
   * Turns an HTTP date such as "Sun, 06 Nov 1994 08:49:37 GMT" into epoch milliseconds; null or
   * unparsable input gives -1.
   */
  def parseLastModified(lastModified: String) = {
    if (lastModified == null) {
      -1L
    } else {
      try {
        LAST_MOD_DF.parse(lastModified).getTime()
      } catch {
        case e: ParseException => -1L
      }
    }
  }
}
