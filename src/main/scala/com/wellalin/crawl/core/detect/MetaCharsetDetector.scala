package com.wellalin.crawl.core.detect

import scala.collection.JavaConverters._

/**
 * Charsets that the meta tags at the top of a page declare.
 */
object MetaCharsetDetector {
  val SNIFF_LENGTH = 4096
  val META_CHARSET = """(?i)<meta\s[^>]*charset\s*=\s*["']?([\w.:-]+)""".r

  def sniffCharacterEncoding(bytes: Array[Byte]): java.util.List[String] = {
    val head = new String(bytes, 0, math.min(bytes.length, SNIFF_LENGTH), "ISO-8859-1")
    META_CHARSET.findAllMatchIn(head).map(_.group(1)).toList.asJava
  }
}
