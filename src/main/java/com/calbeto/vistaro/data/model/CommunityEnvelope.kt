/*
 * Pairs a returned community with an optional message string.
 */
package com.calbeto.vistaro.data.model

data class CommunityEnvelope(val community: Community, val message: String?)
