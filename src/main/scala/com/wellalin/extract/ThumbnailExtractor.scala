package com.wellalin.extract

import scala.collection.JavaConverters._
import org.jsoup.nodes.Element

object ThumbnailExtractor {
  /**
   * Absolute image URLs under e without repeats, the largest declared width × height first,
   * images with no declared size last.
   */
  def extractAllThumbnails(e: Element): List[String] = {
    val imgs = e.select("img[src]").asScala.toList.sortBy(img => -declaredArea(img))
    imgs.map(_.attr("abs:src")).filter(_.nonEmpty).distinct
  }

  def declaredArea(img: Element): Int = {
    try {
      img.attr("width").trim.toInt * img.attr("height").trim.toInt
    } catch {
      case e: NumberFormatException => -1
    }
  }

  def extractThumbnail(e: Element): String = extractAllThumbnails(e).headOption.getOrElse("")
}
