/*
 * Builds a participation request body whose fields all default to null, so default Gson drops
 * unset ones.
 */
package com.calbeto.vistaro.data.model

import com.google.gson.annotations.SerializedName

data class ParticipateRequest(
    @SerializedName("promotion_id") val promotionId: Long? = null,
    @SerializedName("via_community_id") val viaCommunityId: Long? = null,
    @SerializedName("auto_join") val autoJoin: Boolean? = null,
)
