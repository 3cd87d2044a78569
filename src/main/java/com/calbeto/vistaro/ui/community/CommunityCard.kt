package com.calbeto.vistaro.ui.community

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.calbeto.vistaro.data.model.Community
import com.calbeto.vistaro.ui.common.Avatar
import com.calbeto.vistaro.ui.common.SoftCard
import com.calbeto.vistaro.ui.common.StatusPill
import com.calbeto.vistaro.ui.theme.VistaroInk
import com.calbeto.vistaro.ui.theme.VistaroMuted
import com.calbeto.vistaro.ui.theme.VistaroTeal

/** Community-list card: logo, name, owner and city, follower count and my role. */
@Composable
fun CommunityCard(community: Community, onClick: () -> Unit) {
    SoftCard(
        Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 6.dp).clickable(onClick = onClick),
        radius = 22.dp,
    ) {
        Row(
            Modifier.fillMaxWidth().padding(14.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Avatar(community.logoUrl, community.name, 52.dp)
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Text(
                    community.name,
                    color = VistaroInk,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.ExtraBold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // Same "business · city" line as the community page's info card.
                val owner = listOfNotNull(
                    community.businessName?.takeIf { it.isNotBlank() },
                    community.city?.takeIf { it.isNotBlank() }
                )
                if (owner.isNotEmpty()) {
                    Text(owner.joinToString(" · "), color = VistaroMuted, fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
                val count = community.memberCount
                Text(if (count == 1) "1 follower" else "$count followers", color = VistaroMuted, fontSize = 12.sp)
            }
            roleLabel(community.myRole)?.let { StatusPill(it, VistaroTeal) }
        }
    }
}
