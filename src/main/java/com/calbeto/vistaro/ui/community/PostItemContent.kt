/*
 * Renders the post at a list index as a PostCard and binds every card action to that post, sending
 * star and share to the view model and the other actions to the given callbacks.
 */
package com.calbeto.vistaro.ui.community

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.calbeto.vistaro.data.model.Post
import com.calbeto.vistaro.ui.feed.PostCard
import com.calbeto.vistaro.util.shareText

private class PostItemContent(
    private val items: List<Post>,
    private val vm: CommunityViewModel,
    private val context: Context,
    private val onOpenPost: (Post) -> Unit,
    private val onOpenProfile: (Post) -> Unit,
    private val onReport: (Post) -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val post = items[index]
        // Report is null for the viewer's own posts, so they get no report action; share passes
        // the view model's result on to context.shareText.
        PostCard(
            post = post,
            onStar = { vm.toggleStar(post) },
            onShare = { vm.sharePost(post) { context.shareText(it) } },
            onOpen = { onOpenPost(post) },
            onOpenOwner = { onOpenProfile(post) },
            onReport = onReport.takeIf { !post.isMine }?.let { { it(post) } }
        )
    }
}
