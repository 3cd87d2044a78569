/*
 * Renders the purchase-details part of the new-post form, reading and writing the view model's
 * fields directly, so each edit updates vm state and the screen redraws from it. Store and date
 * are not chosen here: their buttons only set the caller's dialog flags to true, and nothing here
 * resets them. The caller supplies purchaseDays and captionMax, and the same form reports them to
 * the user.
 */
package com.calbeto.vistaro.ui.feed

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.calbeto.vistaro.ui.common.Avatar
import com.calbeto.vistaro.ui.theme.vistaroInk
import com.calbeto.vistaro.ui.theme.vistaroMuted
import com.calbeto.vistaro.util.Dates

@Composable
fun NewPostScreenContent(
    vm: NewPostViewModel,
    purchaseDays: Int,
    captionMax: Int,
    storeDialog: MutableState<Boolean>,
    dateDialog: MutableState<Boolean>,
) {
    Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text("About your purchase", fontSize = 16.sp, fontWeight = FontWeight.ExtraBold, color = vistaroInk)
        // The useOtherStore flag switches between a free-text store name and the picker button.
        // The link below sets it back to false, and this screen clears neither vm.store nor
        // vm.storeOther when switching.
        if (vm.useOtherStore) {
            // The take(80) call keeps only the first 80 characters, so a 100-character paste is
            // stored as its first 80.
            OutlinedTextField(value = vm.storeOther, onValueChange = { vm.storeOther = it.take(80) },
                label = { Text("Store name") }, singleLine = true, modifier = Modifier.fillMaxWidth())
            TextButton(onClick = { vm.useOtherStore = false }) { Text("Pick from the list instead") }
        } else {
            OutlinedButton(onClick = { storeDialog.value = true }, modifier = Modifier.fillMaxWidth().height(54.dp)) {
                // Copying vm.store into a local lets the null check smart-cast s to non-null for
                // the lines below.
                val s = vm.store
                if (s != null) {
                    Avatar(null, s.name, 32.dp)
                    // Giving this column weight(1f) lets it take the remaining width, which keeps
                    // "Change" at the button's right edge.
                    Column(modifier = Modifier.weight(1f).padding(start = 12.dp)) {
                        Text(s.name, fontWeight = FontWeight.Bold, color = vistaroInk)
                        // The city line appears only when city is non-null.
                        s.city?.let { Text(it, color = vistaroMuted, fontSize = 12.sp) }
                    }
                    Text("Change", color = vistaroMuted)
                } else {
                    // In the empty state the asterisk marks the store as required, and the
                    // weighted spacer pushes the arrow to the right edge.
                    Text("Store *  ·  tap to choose")
                    Spacer(modifier = Modifier.weight(1f))
                    Text("›", color = vistaroMuted, fontSize = 18.sp)
                }
            }
        }
        // Pasted text is cut to 30 characters.
        OutlinedTextField(value = vm.invoice, onValueChange = { vm.invoice = it.take(30) },
            label = { Text("Bill / invoice number (optional — you can keep it private)") }, singleLine = true,
            keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Characters),
            modifier = Modifier.fillMaxWidth())
        OutlinedButton(onClick = { dateDialog.value = true }, modifier = Modifier.fillMaxWidth().height(54.dp)) {
            Text("Purchase date")
            Spacer(modifier = Modifier.weight(1f))
            // The button shows Dates.pretty of the chosen millis, or "Select" in the muted colour
            // while dateMillis is null.
            Text(vm.dateMillis?.let { Dates.pretty(it) } ?: "Select",
                color = if (vm.dateMillis != null) vistaroInk else vistaroMuted, fontWeight = FontWeight.Bold)
        }
        // This text only states the rule; nothing on this screen checks the chosen date against
        // purchaseDays.
        Text("Only purchases from the last $purchaseDays days can be posted.", color = vistaroMuted, fontSize = 12.sp)
        // Input longer than the limit is rejected, not truncated.
        OutlinedTextField(value = vm.caption,
            onValueChange = { if (it.length <= captionMax) vm.caption = it },
            label = { Text("What should people know? (optional)") }, modifier = Modifier.fillMaxWidth(),
            supportingText = { Text("${vm.caption.length}/$captionMax") }, minLines = 2)
    }
}
