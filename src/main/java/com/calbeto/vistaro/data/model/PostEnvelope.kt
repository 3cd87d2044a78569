/*
 * Wraps a single Post under the JSON key post for Gson parsing.
 */
package com.calbeto.vistaro.data.model

data class PostEnvelope(val post: Post)
