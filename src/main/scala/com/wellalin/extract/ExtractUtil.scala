package com.wellalin.extract

import scala.collection.JavaConverters._
import org.jsoup.nodes.{Comment, Element, Node}
import com.wellalin.util.TextUtil

object ExtractUtil {
  val NEGATIVE_BLOCK = """(?i)comment|foot|sidebar|nav|menu|related|share|copyright""".r

  /**
   * Takes out what holds no readable content: script, style, noscript, iframe and comments.
   */
  def cleanup(e: Element) {
    e.select("script, style, noscript, iframe").remove()
    removeComments(e)
  }

  def removeComments(node: Node) {
    node.childNodes.asScala.toList.foreach {
      case c: Comment => c.remove()
      case c => removeComments(c)
    }
  }

  def isNegativeBlock(classAndId: String): Boolean = NEGATIVE_BLOCK.findFirstIn(classAndId).isDefined

  /**
   * The title as the body shows it: the h1-h3 or "title" element that shares most with the raw
   * title and holds the meta keywords, "" when none scores above 0.
   */
  def extractTitle(body: Element, rawTitle: String, metaKeywords: List[String]): String = {
    val scored = body.select("h1, h2, h3, [class*=title], [id*=title]").asScala.map { e =>
      val text = e.text.trim
      val score = 2 * TextUtil.findLcs(text.toCharArray, rawTitle.toCharArray).length - text.length +
        metaKeywords.count(text.contains(_))
      (text, score)
    }
    scored.filter(_._2 > 0).sortBy(-_._2).headOption.map(_._1).getOrElse("")
  }

  /**
   * The paragraphs under node in document order, or its whole text when it holds none.
   */
  def extractSnippets(node: Element): List[String] = {
    val paragraphs = node.getAllElements.asScala.filter(e =>
      com.wellalin.extractor.util.TextUtil.isTextLabel(e.tagName)).map(_.text.trim).filter(_.nonEmpty).toList
    if (paragraphs.isEmpty) List(node.text.trim).filter(_.nonEmpty) else paragraphs
  }
}
