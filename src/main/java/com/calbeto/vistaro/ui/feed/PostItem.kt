package com.calbeto.vistaro.ui.feed

import android.content.Context

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.calbeto.vistaro.data.model.Post

/**
 * Draws the post at a given index, which must be within items.
 */
private class PostItem(
    private val items: List<Post>,
    private val vm: FeedViewModel,
    private val context: Context,
    private val onOpenPost: (Post) -> Unit,
    private val onOpenProfile: (Long) -> Unit,
    private val onOpenCommunity: (Long) -> Unit,
    private val reportPost: MutableState<Post?>,
) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        val post = items[index]
        // With no owner, tapping the owner does nothing. Delete is passed only for the user's own
        // posts. Reporting only stores the post in reportPost rather than reporting it here.
        PostCard(
            post = post,
            onLike = PostPrimaryAction(vm, post),
            onShare = PostSecondaryAction(vm, post, context),
            onOpen = PostOpenAction(onOpenPost, post),
            onOpenOwner = { post.owner?.let { onOpenProfile(it.id) } },
            onDelete = if (post.isMine()) ({ vm.delete(post) }) else null,
            onOpenCommunity = onOpenCommunity,
            // Own posts can't be reported or blocked
            onReport = if (post.isMine()) null else ({ reportPost.value = post }),
            onBlock = if (post.isMine()) null else ({ vm.block(post) }),
        )
    }
}
