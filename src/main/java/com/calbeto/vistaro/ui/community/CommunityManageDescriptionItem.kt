/*
 * Binds a multiline field to the view model's description: each change writes into vm.description,
 * and the field reads that value back as its text.
 */
package com.calbeto.vistaro.ui.community

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

// List item with the community description field.
class CommunityManageDescriptionItem(private val vm: CommunityManageViewModel) {
    @Composable
    fun LazyItemScope.Item() {
                    // Input is cut to its first 300 characters on each change, so pasting 350
                    // keeps 300. The field shows at least three lines.
                    OutlinedTextField(
                        value = vm.description,
                        onValueChange = { vm.description = it.take(300) },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("About (optional)") },
                        minLines = 3,
                    )
    }
}
