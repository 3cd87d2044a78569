/*
 * Fills the stories row with the signed-in user's name and photo, and falls back to "Me" with no
 * photo when there is no profile. Tapping your own entry raises the chooser flag.
 */
package com.calbeto.vistaro.ui.feed

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.calbeto.vistaro.data.model.Me

@Composable
internal fun FeedStoriesItem(
    me: Me?,
    vm: FeedViewModel,
    onOpenCommunity: (Long) -> Unit,
    chooser: MutableState<Boolean>,
) {
    // stories row: your avatar + your communities
    StoriesRow(
        me?.displayName ?: "Me",
        me?.photoUrl,
        vm.myCommunities.toList(),
        { chooser.value = true },
        onOpenCommunity,
    )
}
