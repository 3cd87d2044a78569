/*
 * Shows a one-line text field bound to the view model's promoterName, next to an Add button that
 * calls addPromoter. Each keystroke writes straight into the view model, so the field always shows
 * the value the view model holds.
 */
package com.calbeto.vistaro.ui.community

import androidx.compose.foundation.layout.Row
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

@Composable
internal fun PromoterNameRow(
    vm: CommunityManageViewModel,
) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // weight(1.0f) gives the field all the width the Add button leaves, and longer input is
        // cut short rather than rejected.
        OutlinedTextField(
            value = vm.promoterName,
            // Promoter names are capped at 30 characters
            onValueChange = { vm.promoterName = it.take(30) },
            modifier = Modifier.weight(1.0f),
            label = { Text("Promoter") },
            singleLine = true,
        )
        TextButton(onClick = { vm.addPromoter() }) {
            Text("Add")
        }
    }
}
