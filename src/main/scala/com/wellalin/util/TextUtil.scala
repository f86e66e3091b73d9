package com.wellalin.util

object TextUtil {
  // One CJK character (Han, kana, Hangul) is a word; so is a run of other letters or digits.
  val wordPat = """[\p{IsHan}\p{IsHiragana}\p{IsKatakana}\p{IsHangul}]|[\p{L}\p{Nd}&&[^\p{IsHan}\p{IsHiragana}\p{IsKatakana}\p{IsHangul}]]+""".r

  def countNumWords(text: String): Int = wordPat.findAllIn(text).size

  /**
   * Longest common subsequence of a and b
   */
  def findLcs(a: Array[Char], b: Array[Char]): String = {
    val len = Array.ofDim[Int](a.length + 1, b.length + 1)
    for (i <- a.length - 1 to 0 by -1; j <- b.length - 1 to 0 by -1) {
      len(i)(j) = if (a(i) == b(j)) len(i + 1)(j + 1) + 1 else math.max(len(i + 1)(j), len(i)(j + 1))
    }
    val sb = new StringBuilder
    var (i, j) = (0, 0)
    while (i < a.length && j < b.length) {
      if (a(i) == b(j)) {
        sb += a(i)
        i += 1
        j += 1
      } else if (len(i + 1)(j) >= len(i)(j + 1)) i += 1 else j += 1
    }
    sb.toString
  }
}
