/*
 * Holds a url and a text string, both mapped to JSON keys of the same names.
 */
package com.calbeto.vistaro.data.model

data class ShareResponse(val url: String, val text: String)
