/*
 * Shows the feed's empty state: a large emoji, a message chosen by the selected tab, and a button.
 * The button opens the purchase chooser by setting the chooser flag that the caller shares with
 * the other feed items.
 */
package com.calbeto.vistaro.ui.feed

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.calbeto.vistaro.ui.common.GradientButton
import com.calbeto.vistaro.ui.theme.vistaroInk

@Composable
internal fun FeedEmptyItem(vm: FeedViewModel, chooser: MutableState<Boolean>) {
    Column(
        Modifier
            .fillMaxWidth()
            .padding(32.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        Text("\uD83C\uDF89", fontSize = 56.sp)
        // Only the Following tab gets the follow prompt; every other tab falls through to the
        // message inviting a first post.
        Text(
            if (vm.tab == FeedTab.Following)
                "Nothing here yet. Follow people to see their posts."
            else
                "No posts yet. Be the first to share a purchase!",
            color = vistaroInk,
            fontSize = 16.sp,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center,
        )
        // Only sets the flag to true; nothing here resets it.
        GradientButton("Share a purchase", { chooser.value = true })
    }
}
