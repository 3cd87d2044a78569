/*
 * Turns the unread count into badge text, showing any value above 99 as "99+".
 */
package com.calbeto.vistaro.ui.feed

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

@Composable
internal fun FeedBadgeText(unread: State<Int>) {
    Text(if (unread.value > 99) "99+" else "${unread.value}")
}
