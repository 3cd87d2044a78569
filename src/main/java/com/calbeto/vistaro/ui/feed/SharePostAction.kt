/*
 * Builds a click handler that has the view model share the post, delivering the text through
 * ShareTextAction.
 */
package com.calbeto.vistaro.ui.feed

import android.content.Context
import com.calbeto.vistaro.data.model.Post

internal fun SharePostAction(vm: FeedViewModel, post: Post, context: Context): () -> Unit =
    { vm.share(post, ShareTextAction(context)) }
