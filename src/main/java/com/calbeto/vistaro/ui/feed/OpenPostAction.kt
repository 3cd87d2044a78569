/*
 * Builds a click handler that opens the given post by passing its id to onOpenPost.
 */
package com.calbeto.vistaro.ui.feed

import com.calbeto.vistaro.data.model.Post

internal fun OpenPostAction(onOpenPost: (Long) -> Unit, post: Post): () -> Unit = { onOpenPost(post.id) }
