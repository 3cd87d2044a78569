/*
 * Pairs the follow state after a request with the updated counts.
 */
package com.calbeto.vistaro.data.model

data class FollowResult(val following: Boolean, val counts: Counts)
