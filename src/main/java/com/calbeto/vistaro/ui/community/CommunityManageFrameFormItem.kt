/*
 * Collects a profile frame draft (name, emoji, color) into view-model fields and calls vm.addFrame
 * when the button is pressed. Each field writes its clipped text straight into the view model and
 * reads it back as its value, so the view model holds the only copy of the draft. The name field
 * spans the full width, and the emoji and color fields share one row below it.
 */
package com.calbeto.vistaro.ui.community

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// List item with the profile frame fields (name, emoji, color) and the button that adds the frame.
class CommunityManageFrameFormItem(private val vm: CommunityManageViewModel) {
    @Composable
    fun LazyItemScope.Item() {
                    Column(verticalArrangement = Arrangement.spacedBy(6.dp), horizontalAlignment = Alignment.Start) {
                        OutlinedTextField(
                            value = vm.frameLabel, onValueChange = { vm.frameLabel = it.take(100) },
                            modifier = Modifier.fillMaxWidth(), label = { Text("Profile frame name") },
                            placeholder = { Text("Real estate awareness") },
                        )
                        // Weights 1f and 2f split the row's width after the 8 dp gap one third to
                        // emoji and two thirds to color.
                        Row(
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                            verticalAlignment = Alignment.Top,
                        ) {
                            // take(4) counts UTF-16 chars, not visible symbols, so an emoji stored
                            // as a surrogate pair uses 2 of the 4.
                            OutlinedTextField(
                                value = vm.frameEmoji, onValueChange = { vm.frameEmoji = it.take(4) },
                                modifier = Modifier.weight(1f), singleLine = true, label = { Text("Emoji (optional)") },
                            )
                            // Seven characters fit exactly a # plus six hex digits, matching the
                            // #RRGGBB hint. No format check happens here, and blank text is passed
                            // on as it is.
                            OutlinedTextField(
                                value = vm.frameColor, onValueChange = { vm.frameColor = it.take(7) },
                                modifier = Modifier.weight(2f), singleLine = true, label = { Text("Color (#RRGGBB, blank = auto)") },
                            )
                        }
                        // The click passes no arguments, so addFrame has only the values these
                        // fields have written into the view model.
                        OutlinedButton(
                            onClick = { vm.addFrame() },
                            modifier = Modifier.fillMaxWidth(),
                        ) { Icon(Icons.Filled.Add, contentDescription = null); Text("Add wrapper on photo") }
                    }
    }
}
