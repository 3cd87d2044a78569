package com.calbeto.vistaro.ui.community

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.calbeto.vistaro.data.model.Post
import com.calbeto.vistaro.ui.feed.PostCard

private class PostItemContent(
    private val items: List<Post>,
    private val vm: CommunityViewModel,
    private val context: Context,
    private val onOpenPost: (Post) -> Unit,
    private val onOpenProfile: (Post) -> Unit,
    private val onReport: (Post) -> Unit
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val post = items[index]
        PostCard(
            post = post,
            onLike = { vm.toggleLike(post) },
            onShare = { vm.sharePost(context, post) },
            onClick = { onOpenPost(post) },
            onAuthorClick = { onOpenProfile(post) },
            onEdit = { vm.startEdit(post) }.takeIf { post.isMine || (post.canManage ?: false) },
            onReport = onReport.takeIf { !post.isMine }?.let { { it(post) } },
            onHide = { vm.hidePost(post) }.takeIf { !post.isMine }
        )
    }
}
