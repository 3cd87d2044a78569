/*
 * Renders a full-width button in a lazy list item that calls vm.saveSettings, followed by a spacer
 * that keeps it clear of the navigation bar.
 */
package com.calbeto.vistaro.ui.community

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class SaveSettingsButton(
    private val vm: CommunityManageViewModel,
) {
    @Composable
    fun LazyItemScope.invoke() {
        // While vm.saving is true, the button is disabled and reads "Saving...", so it cannot
        // start a second save.
        Button(
            onClick = { vm.saveSettings() },
            modifier = Modifier.fillMaxWidth(),
            enabled = !vm.saving,
        ) {
            Text(if (vm.saving) "Saving..." else "Save settings")
        }
        // Padding is applied before height, so the spacer's total height is the navigation bar
        // inset plus 24dp.
        Spacer(Modifier.navigationBarsPadding().height(24.dp))
    }
}
