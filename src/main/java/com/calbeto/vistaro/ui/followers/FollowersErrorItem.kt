/*
 * Renders a failed-load message as a lazy-list item whose retry button restarts loading through
 * the view model.
 */
package com.calbeto.vistaro.ui.followers

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.calbeto.vistaro.ui.common.MessageBox

internal class FollowersErrorItem(private val err: String, private val vm: FollowersViewModel) {
    @Composable
    operator fun invoke(lazyItemScope: LazyItemScope) = MessageBox(
        text = err,
        actionLabel = "Try again",
        onAction = vm::reload,
        modifier = Modifier
            .fillMaxWidth()
            .height(240.dp),
    )
}
