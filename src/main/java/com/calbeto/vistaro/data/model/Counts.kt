/*
 * Holds post, follower and following totals as plain integers.
 */
package com.calbeto.vistaro.data.model

data class Counts(val posts: Int, val followers: Int, val following: Int)
