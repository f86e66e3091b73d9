package com.wellalin.crawl.core.detect

import org.mozilla.universalchardet.UniversalDetector

/**
 * Mozilla's universal charset detector.
 */
object MozillaCharsetDetector {
  /**
   * The charset name, or null when it cannot tell.
   */
  def detect(bytes: Array[Byte]): String = {
    val detector = new UniversalDetector(null)
    detector.handleData(bytes, 0, bytes.length)
    detector.dataEnd()
    detector.getDetectedCharset
  }
}
