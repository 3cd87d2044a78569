/*
 * No-argument callback that asks the view model to share its post.
 */
package com.calbeto.vistaro.ui.community

import android.content.Context
import com.calbeto.vistaro.data.model.Post

class PostsPaneSharePostAction(
    private val vm: CommunityViewModel,
    private val post: Post,
    private val context: Context,
) : () -> Unit {
    override fun invoke() {
        // The view model receives the share text through a callback bound to this context.
        vm.sharePost(post, PostsPaneSharePostTextCallback(context))
    }

}
