/*
 * Checks the article extractor end to end on generated news pages, and checks the helpers it
 * relies on: word counting, title splitting, date finding and negative-block matching. The
 * companion object builds every page from one template: navigation, an article div with an h1 and
 * paragraphs, and a footer. Tests therefore differ only in title, paragraphs and extra markup, and
 * share no mutable state.
 */
package com.wellalin.extract

import java.text.SimpleDateFormat
import org.junit.Assert._
import org.junit.Test
import com.wellalin.util.{DateRegMatcher, TextUtil}

object HtmlExtractorTest {
  /**
   * Its class "nav" is matched by NEGATIVE_BLOCK, and none of its link text appears in the
   * expected snippets.
   */
  val NAV = """<div class="nav"><ul><li><a href="/">Home</a></li><li><a href="/news">News</a></li>
    <li><a href="/sport">Sport</a></li></ul></div>"""
  val FOOTER = """<div class="footer"><p>Copyright City Daily, all rights reserved.</p></div>"""

  def page(title: String, paragraphs: List[String], extra: String = "") =
    s"""<html><head><title>$title - City Daily</title>
    <meta name="keywords" content="library, city，opening"></head><body>$NAV
    <div class="article"><h1>$title</h1>$extra${paragraphs.map("<p>" + _ + "</p>").mkString}</div>
    $FOOTER</body></html>"""

  val TITLE = "New Library Opens Downtown Today"
  val PARAGRAPHS = List(
    "The new library opened its doors downtown today after three years of building work.",
    "Readers queued from early morning to see the reading rooms and the new children's floor.")
}

class HtmlExtractorTest {
  import HtmlExtractorTest._

  /**
   * Of the three images, the unsized one gets area -1 and sorts last, and 60×40 gives 2400. The
   * 600×400 image gives 240000 and comes first, with abs:src resolving its path against the page
   * URL.
   */
  @Test def extractsSinglePage() {
    val html = page(TITLE, PARAGRAPHS, """<p class="date">2014-03-05 12:30</p>
      <img src="/img/icon.png"><img src="/img/small.jpg" width="60" height="40"><img src="/img/library.jpg" width="600" height="400">""")
    val article = HtmlExtractor.extract(html, "http://127.0.0.1/news/1.html")
    assertEquals(TITLE, article.title)
    assertEquals(TITLE + " - City Daily", article.rawTitle)
    assertEquals("http://127.0.0.1/news/1.html", article.canonicalUrl)
    assertEquals(List("library", "city", "opening"), article.metaKeywords)
    // The date paragraph comes first because extractSnippets keeps document order and the extra
    // markup precedes the body paragraphs.
    assertEquals("2014-03-05 12:30" :: PARAGRAPHS, article.snippets)
    assertEquals("http://127.0.0.1/img/library.jpg", article.thumbnail)
    // With an empty format, getTime turns the digit runs of the found date into "yyyy-MM-dd
    // HH:mm".
    assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm").parse("2014-03-05 12:30").getTime, article.time)

    // Without the date paragraph no date is found, so time falls back to -1.
    val undated = HtmlExtractor.extract(page(TITLE, PARAGRAPHS), "http://127.0.0.1/news/1.html")
    assertEquals(-1L, undated.time)
  }

  /**
   * For batches of two and three pages, every article's snippets hold only its own page's
   * paragraphs, none of the navigation or footer text the pages share.
   */
  @Test def extractsSeveralPagesOfOneSite() {
    // each page's paragraphs differ in length, as ContentExtractor drops blocks of equal length
    def paragraphs(i: Int) = PARAGRAPHS.map(_ + " Updated." * i)
    val pages = (1 to 3).toList.map(i => WebPage("http://127.0.0.1/news/" + i + ".html",
      page(TITLE + " " + i, paragraphs(i))))
    for (n <- List(2, 3)) {
      val articles = HtmlExtractor.extract(pages.take(n))
      assertEquals(n, articles.size)
      for ((article, i) <- articles.zipWithIndex) {
        // zipWithIndex counts from 0 while the pages are numbered from 1, hence i + 1.
        assertEquals(paragraphs(i + 1), article.snippets)
      }
    }
  }

  @Test def countsWordsAndSplitsTitles() {
    // Each Han character counts as a word, so Hello, world, 你, 好 and 2024 make five.
    assertEquals(5, TextUtil.countNumWords("Hello world, 你好 2024"))
    val te = new TitleExtractor
    // Splitting on " - " gives eight Han words against two, so the Chinese piece wins.
    assertEquals("新图书馆今日开放", te.extract("新图书馆今日开放 - Daily News"))
    // The pieces Site, Long Article Title Here and Tag have 1, 4 and 1 words.
    assertEquals("Long Article Title Here", te.extract("Site_Long Article Title Here|Tag"))
    // Neither the hyphen nor the colon has a space on both sides, so only " » " splits. That
    // yields 5 words against 1, and trim drops the leading space.
    assertEquals("Well-Known Fact: Cats Sleep", te.extract(" Well-Known Fact: Cats Sleep » News "))
    assertEquals("Plain", te.extract("  Plain "))
  }

  @Test def findsDates() {
    def time(date: String, format: String) = new SimpleDateFormat(format).parse(date).getTime
    // Each row holds the text, the substring DATE_REG must find, and a pattern that yields the
    // expected milliseconds.
    for ((text, date, format) <- List(
      ("on 2014/3/5 at noon", "2014/3/5", "yyyy/M/d"),
      ("2014.03.05 12:30:45 updated", "2014.03.05 12:30:45", "yyyy.MM.dd HH:mm:ss"),
      ("发布于2014年3月5日 12:30", "2014年3月5日 12:30", "yyyy年M月d日 HH:mm"))) {
      val found = DateRegMatcher.matcher(text, null)
      assertEquals(date, found)
      assertEquals(time(date, format), DateRegMatcher.getTime(found, ""))
    }
    // The phone number lacks a second separator, and a bare time has no date part, so nothing
    // matches.
    assertNull(DateRegMatcher.matcher("call 555-1234 or 12:30", null))
    assertEquals(-1L, DateRegMatcher.getTime(null, ""))
    // Non-lenient parsing rejects month 13, so the ParseException becomes -1.
    assertEquals(-1L, DateRegMatcher.getTime("2014-13-45", ""))
    // A caller's regex and an explicit format bypass DATE_REG and the derived pattern.
    assertEquals(time("05/03/2014", "dd/MM/yyyy"), DateRegMatcher.getTime(DateRegMatcher.matcher("05/03/2014", """\d\d/\d\d/\d{4}"""), "dd/MM/yyyy"))
  }

  /**
   * Matching is case-insensitive and unanchored: "Nav", "commentList" and "FOOTER" match through
   * nav, comment and foot.
   */
  @Test def tellsNegativeBlocks() {
    for (name <- List("site-Nav top", "x commentList", "FOOTER", "sidebar", "menu", "related", "share", "copyright"))
      assertTrue(name, ExtractUtil.isNegativeBlock(name))
    assertFalse(ExtractUtil.isNegativeBlock("article main"))
  }
}
