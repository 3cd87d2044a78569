/*
 * The panes inside a community, each with its display label.
 */
package com.calbeto.vistaro.ui.community

enum class CommunityPane(val label: String) { Posts("Posts"), Chat("Chat"), Contests("Contests") }
