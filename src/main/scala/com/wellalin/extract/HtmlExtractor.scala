/*
 * Picks the main content block of an HTML page and builds an Article from it, holding the
 * canonical URL, meta keywords, title, text snippets, thumbnail and date. extractWindows walks the
 * DOM once, summing plain words, anchor words and title overlap per subtree, and records large
 * containers as candidate windows. extract scores those windows by text density times title
 * relevance and takes snippets and the thumbnail from the winner. The multi-page extract instead
 * gets its snippets by comparing pages pairwise.
 */
package com.wellalin.extract

import scala.collection.JavaConverters._
import scala.collection.mutable.ListBuffer
import scala.math.max
import scala.math.sqrt
import org.apache.commons.lang.StringUtils
import org.jsoup.Jsoup
import org.jsoup.nodes.Document
import org.jsoup.nodes.Element
import org.jsoup.nodes.Node
import org.jsoup.nodes.TextNode
import com.abahgat.suffixtree.GeneralizedSuffixTree
import com.wellalin.httpext.Crawl
import com.wellalin.httpext.req
import com.wellalin.util.DateRegMatcher
import com.wellalin.util.TextUtil
import com.wellalin.httpext.conversions._

object HtmlExtractor {
  /**
   * Only these tags, outside a negative block, become candidate windows.
   */
  val LARGE_NODES = Set("div", "article", "table", "body")
  /**
   * One TitleExtractor is reused by every call.
   */
  val te = new TitleExtractor
  
  def extract(html: String, url: String): Article = {
    extract(Jsoup.parse(html, url), url)
  }
  
  def extract(webpages: List[WebPage]): List[Article] = {
    val size = webpages.size
    if (size == 1) {
      List(extract(Jsoup.parse(webpages.head.html, webpages.head.url), webpages.head.url))
    } else if (size > 1) {
      val snippetBuffer = ListBuffer[List[String]]()
      // extract main content of each page, try to find identical node by comparing them
      webpages.grouped(2).filter(_.size == 2).foreach(wp => {
        val body1 = Jsoup.parse(wp(0).html, wp(0).url).body
        val body2 = Jsoup.parse(wp(1).html, wp(1).url).body
        val res = ContentExtractor.extractContent(body1, body2)
        snippetBuffer.appendAll(res)
      })
      
      // With five pages, page 4 has no partner, so it is compared with page 0 and only its own
      // result, res(0), is kept.
      if (size % 2 == 1) {
        // if odd number of pages provided, try first and last page once more
        val body1 = Jsoup.parse(webpages(size-1).html, webpages(size-1).url).body
        val body2 = Jsoup.parse(webpages(0).html, webpages(0).url).body
        val res = ContentExtractor.extractContent(body1, body2)
        snippetBuffer.append(res(0))
      }
      val articleBuffer = ListBuffer[Article]()
      for (i <- 0 until size) {
        val article = extract(Jsoup.parse(webpages(i).html, webpages(i).url), webpages(i).url)
        articleBuffer.append(new Article(article.canonicalUrl, article.title, article.rawTitle, article.metaKeywords, snippetBuffer(i), article.thumbnail, article.time))
      }
      articleBuffer.toList
    } else Nil
  }
  
  def extract(doc: Document, url: String): Article = {
    val canonicalLink = doc.select("link[rel=canonical]")
    val canonicalUrl = if (canonicalLink.isEmpty) url else canonicalLink.first.attr("href")
    val mks = doc.select("meta[name=keywords]")
    val mkc = if (mks.isEmpty) "" else mks.first.attr("content")
    // The separators form a set of characters, so both commas split the keywords; blank pieces are
    // dropped.
    val metaKeywords = StringUtils.split(mkc, ",，").map(s => s.trim).filter(s => s.size > 0).toList
    
    val rawTitle = doc.title
    
    // Try two different methods of title extracting, choose a better one
    val title1 = ExtractUtil.extractTitle(doc.body, rawTitle, metaKeywords).trim
    val title2 = te.extract(rawTitle).trim
    val lcs = TextUtil.findLcs(title1.toCharArray, title2.toCharArray)
    // title1 is kept only if the common part is at least two thirds of the longer title. For
    // lengths 12 and 9, an LCS of 8 gives 24 < 24, false, so title1 is kept; an LCS of 6 gives 18
    // < 24, so the raw title is used.
    val title = if (lcs.length * 3 < max(title1.length, title2.length) * 2) rawTitle else title1
    
    // Extract content and image
    ExtractUtil.cleanup(doc)
    val windowsBuff = new ListBuffer[TagWindowInfo]
    val sf = new GeneralizedSuffixTree
    sf.put(rawTitle.toLowerCase)
    // Windows arrive in post-order, children before parents, and the body's totals form the
    // page-wide baseline.
    val (nBodyWords, _, nBodyAncorWords) = extractWindows(sf, doc.body, windowsBuff, false)
    val windows = windowsBuff.filter(_.node != doc.body).result()
    
    val minTd = nBodyWords / (nBodyWords + nBodyAncorWords * 5)
    var sumWords = 0
    windows.foreach(sumWords += _.nWords)
    
    var maxScore = 0.0
    var bestWindow: TagWindowInfo = null
    for (w <- windows if w.nWords + w.nAncorWords > 0) {
      // Anchor words weigh five times plain words. For 100 words and 10 anchor words, td is
      // 100/150 ≈ 0.67, and tr divides the title overlap by √150.
      val td = w.nWords / (w.nWords + w.nAncorWords * 5)
      val tr = w.nTitleWords / sqrt(w.nWords + w.nAncorWords * 5)
      if (td > minTd) {
        // A window needs more than half the average word count: with 4 windows and 400 words in
        // all, it needs over 50.
        if (w.nWords * windows.size * 2 > sumWords) {
          val score = td * tr
          // Because the comparison is strict, the earlier window wins a tie, and a zero score
          // never wins, which leaves bestWindow null.
          if (score > maxScore) {
            maxScore = score
            bestWindow = w
          }
        }
      }
    }
    
    val time = DateRegMatcher.getTime(DateRegMatcher.matcher(doc.body.text, null), "")
    // With no winner there are no snippets, and the thumbnail comes from the whole body.
    val snippets = if (bestWindow == null) Nil else ExtractUtil.extractSnippets(bestWindow.node)
    val thumbnail = if (bestWindow == null) ThumbnailExtractor.extractThumbnail(doc.body) else ThumbnailExtractor.extractThumbnail(bestWindow.node)
    new Article(canonicalUrl, title, rawTitle, metaKeywords, snippets, thumbnail, time)
  }
  
  def extractAllImgs(url: String) = {
    val resp = Crawl.http(req(url).as_resp)
    val doc = Jsoup.parse(resp.html, url)
    ExtractUtil.cleanup(doc)
    val mks = doc.select("meta[name=keywords]")
    val mkc = if (mks.isEmpty) "" else mks.first.attr("content")
    val metaKeywords = StringUtils.split(mkc, ",，").map(s => s.trim).filter(s => s.size > 0).toList
    
    val rawTitle = doc.title
    var title = ExtractUtil.extractTitle(doc.body, rawTitle, metaKeywords).trim
    // Falls back to the TitleExtractor when the DOM title is empty or is not part of the page
    // title.
    if (title.isEmpty || !rawTitle.contains(title)) {
      title = te.extract(rawTitle)
    }
    
    val windowsBuff = new ListBuffer[TagWindowInfo]
    val sf = new GeneralizedSuffixTree
    sf.put(rawTitle.toLowerCase)
    val (nBodyWords, _, nBodyAncorWords) = extractWindows(sf, doc.body, windowsBuff, false)
    // Here the body itself stays a candidate.
    val windows = windowsBuff.result()
    
    val minTd = nBodyWords / (nBodyWords + nBodyAncorWords * 5)
    var sumWords = 0
    windows.foreach(sumWords += _.nWords)
    
    var maxScore = 0.0
    var bestWindow: TagWindowInfo = null
    for (w <- windows if w.nWords + w.nAncorWords > 0) {
      val td = w.nWords / (w.nWords + w.nAncorWords * 5)
      val tr = w.nTitleWords / sqrt(w.nWords + w.nAncorWords * 5)
      if (td > minTd) {
        if (w.nWords * windows.size * 2 > sumWords) {
          val score = td * tr
          if (score > maxScore) {
            maxScore = score
            bestWindow = w
          }
        }
      }
    }
    
    if (bestWindow == null) ThumbnailExtractor.extractAllThumbnails(doc.body) else ThumbnailExtractor.extractAllThumbnails(bestWindow.node)
  }
  
  /**
   * Extract windows, use suffix tree to get the largest common words number ignoring order
   */
  def extractWindows(sf: GeneralizedSuffixTree, node: Node, windows: ListBuffer[TagWindowInfo], hasNegativeParent: Boolean): (Int, Double, Double) = {
    // Counts are summed bottom-up for this subtree.
    var (nWords, nTitleWords, nAncorWords) = (0, 0.0, 0.0)
    node match {
      case tn: TextNode => {
        val text = tn.text.trim
        nWords = TextUtil.countNumWords(text)
        sf.searchMax(text.toLowerCase).asScala foreach { w =>
          val num = TextUtil.countNumWords(w)
          // Each returned match with several words or characters adds its log length; a
          // four-character match adds ln 4 ≈ 1.39.
          if (num > 1 || w.length > 1) {
            nTitleWords += math.log(w.length)
          } 
        }
      }
      case e: Element => {
        // The negative flag covers the whole subtree. Its counts still flow upward, but none of
        // its elements become windows.
        val negativeElement = hasNegativeParent || ExtractUtil.isNegativeBlock(e.className + " " + e.id)
        e.childNodes.asScala.foreach { c =>
          val (cnw, ctw, cnaw) = extractWindows(sf, c, windows, negativeElement)
          nWords += cnw
          nTitleWords += ctw
          nAncorWords += cnaw
        }
        // A link's words, including nested ones, move to the anchor count.
        if (e.tagName == "a") {
          nAncorWords += nWords
          nWords = 0
        }
        
        if (LARGE_NODES.contains(e.tagName) && !negativeElement) {
          windows += new TagWindowInfo(e, nWords, nTitleWords, nAncorWords)
        }
      }
      // Other node kinds contribute zero.
      case _ =>
    }
    (nWords, nTitleWords, nAncorWords)
  }
  
  def main(args: Array[String]) {
    val url = if (args.length > 0) args(0) else "http://huaban.com/pins/17914967/"
    val resp = Crawl.http(req(url).as_resp)
    println("status code ==>" + resp.statusCode)
    val article = HtmlExtractor.extract(Jsoup.parse(resp.html, url), url)
    // Fetches the page again to list all images.
    println(extractAllImgs(url))
    println(url + " => " + article.title + ", " + article.thumbnail)
    println(article.metaKeywords)
    println("####")
    article.snippets.foreach(println)
  }
}
