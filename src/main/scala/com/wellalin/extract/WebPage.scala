/*
 * Holds one page's URL and HTML for the multi-page extract.
 */
package com.wellalin.extract

case class WebPage(url: String, html: String)
