/*
 * Lists the feed tabs, each pairing a request name with a display label.
 */
package com.calbeto.vistaro.ui.feed

enum class FeedTab(val apiName: String, val label: String) { Latest("latest", "Latest"), Following("following", "Following"), Trending("trending", "Trending") }
