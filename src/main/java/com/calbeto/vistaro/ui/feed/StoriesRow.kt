/*
 * Renders a horizontally scrolling row whose first item is built from the caller's name and photo,
 * followed by one item per community in list order. The function keeps no state of its own beyond
 * the scroll position from rememberScrollState, which survives recomposition. Taps are only
 * forwarded through the two callbacks, so the caller must pass a new list to change what is shown.
 */
package com.calbeto.vistaro.ui.feed

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.calbeto.vistaro.data.model.Community
import com.calbeto.vistaro.ui.common.Avatar
import com.calbeto.vistaro.ui.common.RingAvatar
import com.calbeto.vistaro.ui.theme.brandGradient
import com.calbeto.vistaro.ui.theme.vistaroInk

/**
 * Horizontal stories strip: your own post on the left (brand "+" badge, tapping it calls
 * [onNew]), followed by one ring-avatar per community. Tapping a community calls
 * [onOpenCommunity] with its id.
 */
@Composable
fun StoriesRow(
    myName: String,
    myPhotoUrl: String?,
    communities: List<Community>,
    onNew: () -> Unit,
    onOpenCommunity: (Long) -> Unit,
) {
    // Padding comes after horizontalScroll, so the 10dp inset is part of the scrolled content and
    // scrolls away with the items. Each item is 78dp wide with 6dp between items, so with 10
    // communities the content is 11 × 78 + 10 × 6 + 2 × 10 = 938dp wide.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .horizontalScroll(rememberScrollState())
            .padding(horizontal = 10.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Your own post, first item.
        Column(
            modifier = Modifier.width(78.dp).clickable(onClick = onNew),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The 70dp box matches the 70dp RingAvatar used for communities, so this item's
            // picture area has the same height. The 62dp avatar is centred in it, and the badge is
            // pinned to the bottom-end corner.
            Box(modifier = Modifier.size(70.dp), contentAlignment = Alignment.Center) {
                Avatar(photoUrl = myPhotoUrl, name = myName, size = 62.dp)
                // White ring around a gradient "+" badge.
                Box(
                    modifier = Modifier.align(Alignment.BottomEnd).size(24.dp).clip(CircleShape)
                        .background(Color.White, CircleShape)
                        .padding(2.dp).clip(CircleShape).background(brandGradient, CircleShape),
                    contentAlignment = Alignment.Center,
                ) {
                    // The 24dp badge loses 2dp of padding on each side, leaving a 20dp gradient
                    // circle inside a 2dp white ring. The 16dp icon is centred in that circle, and
                    // its contentDescription labels the badge for accessibility.
                    Icon(Icons.Filled.Add, contentDescription = "New post", modifier = Modifier.size(16.dp), tint = Color.White)
                }
            }
            // This fixed label is held to one line by maxLines and sets no ellipsis or centring.
            Text("Your post", fontSize = 11.sp, fontWeight = FontWeight.SemiBold, color = vistaroInk, maxLines = 1)
        }

        // One ring-avatar per community.
        for (c in communities) {
            // The lambda captures c, so each column reports its own community's id when tapped.
            Column(
                modifier = Modifier.width(78.dp).clickable { onOpenCommunity(c.id) },
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                RingAvatar(photoUrl = c.logoUrl, name = c.name, size = 70.dp)
                // Long community names are cut to one line with an ellipsis and centred within the
                // 78dp column.
                Text(
                    c.name,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.SemiBold,
                    color = vistaroInk,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    textAlign = TextAlign.Center,
                )
            }
        }
    }
}
