/*
 * Builds a click handler that toggles the given post's star through the view model.
 */
package com.calbeto.vistaro.ui.feed

import com.calbeto.vistaro.data.model.Post

internal fun PostStarAction(vm: FeedViewModel, post: Post): () -> Unit = { vm.toggleStar(post) }
