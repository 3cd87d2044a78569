/*
 * Renders one post row in a lazy list through PostCard, wiring its actions to the view model, the
 * navigation callbacks and a shared report state.
 */
package com.calbeto.vistaro.ui.feed

import android.content.Context

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.calbeto.vistaro.data.model.Post

/**
 * Draws one post of the feed list.
 */
@Composable
internal fun LazyItemScope.PostItem(
    post: Post,
    vm: FeedViewModel,
    context: Context,
    onOpenPost: (Long) -> Unit,
    onOpenProfile: (Long) -> Unit,
    onOpenCommunity: (Long) -> Unit,
    reportPost: MutableState<Post?>,
) {
        // Delete is passed only for own posts, and report and block only for others' posts. When
        // the post has no owner, tapping the owner does nothing. Reporting only stores this post
        // in reportPost.
        PostCard(
            post = post,
            onStar = PostStarAction(vm, post),
            onShare = SharePostAction(vm, post, context),
            onOpen = OpenPostAction(onOpenPost, post),
            onOpenOwner = { post.owner?.let { onOpenProfile(it.id) } },
            onDelete = if (post.isMine) ({ vm.delete(post) }) else null,
            onOpenCommunity = onOpenCommunity,
            // Own posts can't be reported or blocked
            onReport = if (post.isMine) null else ({ reportPost.value = post }),
            onBlock = if (post.isMine) null else ({ vm.block(post) }),
        )
}
