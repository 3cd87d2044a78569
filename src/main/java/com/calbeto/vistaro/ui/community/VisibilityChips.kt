/*
 * Renders two filter chips in a lazy list item that set visibility by writing the string "public"
 * or "members" to vm.visibility. A chip shows as selected only when vm.visibility equals its own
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

internal class VisibilityChips(
    private val vm: CommunityManageViewModel,
) {
    @Composable
    fun LazyItemScope.invoke() {
        // The two chips sit side by side in a single row, 8dp apart.
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // If vm.visibility holds any other value, neither chip is selected until one is
            // tapped.
            FilterChip(
                selected = vm.visibility == "public",
                onClick = { vm.visibility = "public" },
                label = { Text("Public") },
            )
            FilterChip(
                selected = vm.visibility == "members",
                onClick = { vm.visibility = "members" },
                label = { Text("Members only") },
            )
        }
    }
}
