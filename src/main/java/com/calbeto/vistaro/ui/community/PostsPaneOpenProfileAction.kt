/*
 * Callback that opens the profile of the post's owner.
 */
package com.calbeto.vistaro.ui.community

import com.calbeto.vistaro.data.model.Post

class PostsPaneOpenProfileAction(
    private val post: Post,
    private val onOpenProfile: (Long) -> Unit,
) : () -> Unit {
    override fun invoke() {
        // Does nothing when the owner, or the owner's id, is null.
        post.owner?.id?.let(onOpenProfile)
    }

}
