/*
 * Pairs the created Post with its Slots and a nullable message.
 */
package com.calbeto.vistaro.data.model

data class CreatePostResponse(
    val post: Post,
    val slots: Slots,
    val message: String?,
)
