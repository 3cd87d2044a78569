/*
 * Renders two filter chips in a lazy list item that set the join mode by writing the string "open"
 * or "request" to vm.joinMode. A chip shows as selected only when vm.joinMode equals its own
 * string.
 */
package com.calbeto.vistaro.ui.community

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.dp

internal class JoinModeChips(
    private val vm: CommunityManageViewModel,
) {
    @Composable
    fun LazyItemScope.invoke() {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // If vm.joinMode holds any other value, both chips stay unselected until one is
            // tapped.
            FilterChip(
                selected = vm.joinMode == "open",
                onClick = { vm.joinMode = "open" },
                label = { Text("Open") },
            )
            FilterChip(
                selected = vm.joinMode == "request",
                onClick = { vm.joinMode = "request" },
                label = { Text("Request to join") },
            )
        }
    }
}
