package com.wellalin.extract

/**
 * time defaults to epoch milliseconds read at each construction; copy keeps the existing value
 * unless time is passed.
 */
case class Article(canonicalUrl: String,  //the canonical url, which could be different to the request url
    title: String,                        //the title of article
    rawTitle: String,                     //the raw title of article extracted from html tags
    metaKeywords: List[String],           //the keywords of article set by web page in meta tag
    snippets: List[String],               //the snippets of article in the content text
    thumbnail: String,                    //the thumbnail image url
    time: Long = System.currentTimeMillis //time stamp
    ) {
}
