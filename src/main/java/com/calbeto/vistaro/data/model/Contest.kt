/*
 * Holds one contest as decoded from JSON with Gson. It combines the contest's definition, timing
 * and state, the viewer's own flags and scores, and nested leaderboard, progress, management and
 * sharing data in one immutable value. Snake_case JSON keys are bound to camelCase properties
 * through SerializedName, while properties without the annotation match their JSON key by name.
 */
package com.calbeto.vistaro.data.model

import com.google.gson.annotations.SerializedName

/**
 * Nullable properties hold values the payload may leave out. The null defaults on some of them
 * apply only when Kotlin code calls this constructor directly, since Gson may create instances
 * without running it.
 */
data class Contest(
    val id: Long,
    val title: String,
    val description: String?,
    val prize: String?,
    val prizes: List<PrizeLine>? = null,
    val unit: String? = null,
    @SerializedName("owner_type") val ownerType: String,
    val community: CommunityRef?,
    val audience: String,
    val metric: String,
    @SerializedName("count_mode") val countMode: String?,
    val reach: String?,
    val shareable: Boolean,

    val state: String,
    val finalized: Boolean,
    @SerializedName("starts_at") val startsAt: String?,
    @SerializedName("ends_at") val endsAt: String?,
    @SerializedName("start_date") val startDate: String?,
    @SerializedName("end_date") val endDate: String?,
    val winners: Int,
    val participants: Int,

    // viewer-specific
    val joined: Boolean,
    @SerializedName("my_score") val myScore: Int?,
    @SerializedName("my_won") val myWon: Boolean,
    @SerializedName("can_participate") val canParticipate: Boolean,
    @SerializedName("cannot_reason") val cannotReason: String?,
    @SerializedName("need_join") val needJoin: Boolean,
    @SerializedName("shared_count") val sharedCount: Int,
    @SerializedName("is_manager") val isManager: Boolean,

    val rules: String?,
    @SerializedName("rule_lines") val ruleLines: List<String>? = null,
    val progress: ContestProgress? = null,
    val leaderboard: List<ContestRow>?,
    @SerializedName("my_rank") val myRank: Int?,
    @SerializedName("my_row") val myRow: ContestRow?,
    val manage: ContestManage?,
    @SerializedName("share_options") val shareOptions: List<ShareOption>?,
    val ways: List<String>? = null,
    @SerializedName("way_titles") val wayTitles: List<String>? = null,
    @SerializedName("give_prize") val givePrize: String? = null,
    val tracks: List<ContestTrack>? = null
)
