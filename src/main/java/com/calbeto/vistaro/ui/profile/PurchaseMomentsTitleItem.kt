/*
 * Shows the heading above a profile's posts, worded in the first person when the profile is the
 * viewer's own.
 */
package com.calbeto.vistaro.ui.profile

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.calbeto.vistaro.data.model.PublicUser
import com.calbeto.vistaro.ui.common.SectionTitle

private class PurchaseMomentsTitleItem(private val user: PublicUser) {
    @Composable
    fun LazyGridItemScope.Content() {
        // When user.isMe is true, the heading reads "My purchase moments"; other profiles read
        // "Purchase moments".
        SectionTitle(if (user.isMe) "My purchase moments" else "Purchase moments", Modifier.padding(horizontal = 16.dp))
    }
}
