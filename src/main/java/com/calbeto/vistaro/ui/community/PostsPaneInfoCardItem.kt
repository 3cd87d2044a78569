/*
 * Renders the community's InfoCard as a lazy list item. The primary action calls join on the given
 * view model and the secondary calls leave. Both lambdas are remembered on the model, and the
 * followers callback is passed through unchanged.
 */
package com.calbeto.vistaro.ui.community

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.calbeto.vistaro.data.model.Community

class PostsPaneInfoCardItem(
    private val community: Community,
    private val model: CommunityViewModel,
    private val onOpenFollowers: (Long) -> Unit,
) {
    @Composable
    fun LazyItemScope.Content() {
        InfoCard(
            community = community,
            model = model,
            onPrimary = remember(model) { { model.join() } },
            onSecondary = remember(model) { { model.leave() } },
            onOpenFollowers = onOpenFollowers,
        )
    }

}
