/*
 * Pairs a nullable total with a nullable list of text lines.
 */
package com.calbeto.vistaro.data.model

data class NotCounted(val total: Int?, val lines: List<String>?)
