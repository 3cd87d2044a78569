/*
 * Models a JSON reply whose only field reports success as ok.
 */
package com.calbeto.vistaro.data.model

data class OkResponse(val ok: Boolean)
