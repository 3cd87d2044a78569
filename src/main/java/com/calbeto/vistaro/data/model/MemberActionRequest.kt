/*
 * Request body carrying a single action string, serialized as an action key.
 */
package com.calbeto.vistaro.data.model

data class MemberActionRequest(val action: String)
