/*
 * Request body that names one community, written under the JSON key community_id.
 */
package com.calbeto.vistaro.data.model

import com.google.gson.annotations.SerializedName

data class ShareContestRequest(
    @SerializedName("community_id") val communityId: Long,
)
