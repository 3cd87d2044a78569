/*
 * Wrapper that reads a PublicUser from the user key of a JSON object.
 */
package com.calbeto.vistaro.data.model

data class UserEnvelope(val user: PublicUser)
