/*
 * Shows the community settings heading and a full-width button that opens the system photo picker
 * through the launcher passed in by the caller. The picked Uri goes to that launcher's own result
 * callback, so this item never sees or stores the image.
 */
package com.calbeto.vistaro.ui.community

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import com.calbeto.vistaro.ui.common.SectionTitle

// List item with the community settings title and the button that opens the image picker.
class CommunityManageCoverItem(private val picker: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>) {
    @Composable
    fun LazyItemScope.Item() {
                    // ─── Community settings ───
                    SectionTitle("Community settings")
                    // ImageOnly limits the picker to still images, so videos can't be chosen.
                    OutlinedButton(
                        onClick = { picker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)) },
                        modifier = Modifier.fillMaxWidth(),
                    ) { Text("Set cover photo") }
    }
}
