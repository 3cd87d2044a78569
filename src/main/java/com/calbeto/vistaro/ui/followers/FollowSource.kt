package com.calbeto.vistaro.ui.followers

/**
 * A community whose followers are listed, with the label shown in the summary.
 */
data class FollowSource(val communityId: Long, val label: String)
