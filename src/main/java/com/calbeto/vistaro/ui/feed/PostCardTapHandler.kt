package com.calbeto.vistaro.ui.feed

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope
import com.calbeto.vistaro.data.model.Post

/**
 * Tap handling on the whole card: a double tap stars the post (if not already starred) and shows the burst,
 * a single tap opens it.
 */
internal class PostCardTapHandler(
    private val post: Post,
    private val onStar: () -> Unit,
    private val burst: MutableState<Boolean>,
    private val onOpen: () -> Unit,
) : suspend (PointerInputScope) -> Unit {
    override suspend fun invoke(scope: PointerInputScope) {
        // Because onDoubleTap is set, a single tap reaches onOpen only after the double-tap
        // timeout passes. A double tap on an already starred post still shows the burst but never
        // unstars it.
        scope.detectTapGestures(
            onDoubleTap = {
                if (!post.starred) onStar()
                burst.value = true
            },
            onTap = { onOpen() },
        )
    }
}
