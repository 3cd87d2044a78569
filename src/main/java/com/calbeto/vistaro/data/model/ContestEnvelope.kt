/*
 * Pairs a contest with a message string that may be null.
 */
package com.calbeto.vistaro.data.model

data class ContestEnvelope(val contest: Contest, val message: String?)
