/*
 * No-argument callback that passes its post to the view model's deletePost.
 */
package com.calbeto.vistaro.ui.community

import com.calbeto.vistaro.data.model.Post

class PostsPaneDeletePostAction(
    private val vm: CommunityViewModel,
    private val post: Post,
) : () -> Unit {
    override fun invoke() {
        vm.deletePost(post)
    }

}
