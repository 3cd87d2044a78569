/*
 * Contest totals read through Gson from snake_case keys: participants, score, a per-community
 * list, an owner flag and nullable way totals.
 */
package com.calbeto.vistaro.data.model

import com.google.gson.annotations.SerializedName

data class ContestManage(
    @SerializedName("total_participants") val totalParticipants: Int,
    @SerializedName("total_score") val totalScore: Int,
    @SerializedName("by_community") val byCommunity: List<ByCommunity>,
    @SerializedName("is_owner") val isOwner: Boolean,
    @SerializedName("way_totals") val wayTotals: List<WayTotal>? = null,
)
