package com.wellalin.util

import java.text.{ParseException, SimpleDateFormat}

object DateRegMatcher {
  /**
   * 2014-03-05, 2014/03/05, 2014.03.05 or 2014年3月5日, each with an optional time 12:30 or 12:30:45
   */
  val DATE_REG = """(?<!\d)\d{4}(?:([-/.])\d{1,2}\1\d{1,2}|年\d{1,2}月\d{1,2}日)(?:\s*\d{1,2}:\d{2}(?::\d{2})?)?""".r

  val FIELDS = List("yyyy", "MM", "dd", "HH", "mm", "ss")

  /**
   * The first date in text found by regex, or by DATE_REG when regex is null; null when none.
   */
  def matcher(text: String, regex: String): String = {
    (if (regex == null) DATE_REG else regex.r).findFirstIn(text).orNull
  }

  /**
   * Epoch milliseconds of date read with format, or with the pattern of the found date when format
   * is empty; -1 when date is null or cannot be read.
   */
  def getTime(date: String, format: String): Long = {
    if (date == null) return -1L
    val fields = FIELDS.iterator
    val pattern = if (format.isEmpty) """\d+""".r.replaceAllIn(date, _ => fields.next) else format
    val df = new SimpleDateFormat(pattern)
    df.setLenient(false)
    try {
      df.parse(date).getTime
    } catch {
      case e: ParseException => -1L
    }
  }
}
