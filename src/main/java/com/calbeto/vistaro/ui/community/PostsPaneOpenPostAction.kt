/*
 * No-argument callback that opens its post by passing post.id to onOpenPost.
 */
package com.calbeto.vistaro.ui.community

import com.calbeto.vistaro.data.model.Post

class PostsPaneOpenPostAction(
    private val onOpenPost: (Long) -> Unit,
    private val post: Post,
) : () -> Unit {
    override fun invoke() {
        onOpenPost(post.id)
    }

}
