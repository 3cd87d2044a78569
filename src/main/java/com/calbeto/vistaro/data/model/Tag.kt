/*
 * Pairs a tag string with its kind, both read by plain field name.
 */
package com.calbeto.vistaro.data.model

data class Tag(val tag: String, val kind: String)
