/*
 * Builds the form for writing a post and sends it through NewPostViewModel, which holds all form
 * values and loading flags; this composable keeps only the visibility of its two dialogs. Post
 * limits and the caption and date limits are loaded for communityId when the screen first appears.
 * A chosen image goes to vm.pickPhoto, and while it is being prepared every photo tap target and
 * the Post button are disabled. The store dialog and the date dialog write straight back into the
 * view model, and a successful submit shows the returned message and leaves the screen.
 */
package com.calbeto.vistaro.ui.feed

import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AddAPhoto
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.material3.SelectableDates
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.calbeto.vistaro.data.model.Store
import com.calbeto.vistaro.ui.common.FramedPhoto
import com.calbeto.vistaro.ui.common.GradientButton
import com.calbeto.vistaro.ui.common.SoftCard
import com.calbeto.vistaro.ui.common.VistaroHeader
import com.calbeto.vistaro.ui.theme.BrandGradient
import com.calbeto.vistaro.ui.theme.VistaroMuted
import com.calbeto.vistaro.ui.theme.VistaroTint
import com.calbeto.vistaro.util.Dates
import kotlinx.coroutines.delay
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * NewPostScreen - the form for a new post in a community.
 *
 * The user picks a photo of the purchase, a celebration frame and the target community,
 * then fills in caption, store and purchase date. The picked frame and store both drive
 * the live "framed on the image" preview.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun NewPostScreen(
    communityId: Long,
    onBack: () -> Unit,
    vm: NewPostViewModel = viewModel(),
) {
    // Captured once here so the photo picker callback can pass it to vm.pickPhoto and the submit
    // callback can show a toast.
    val context = LocalContext.current
    // Both dialog flags use plain remember, so they start closed again whenever this composition
    // is recreated.
    var showStorePicker by remember { mutableStateOf(false) }
    var showDateDialog by remember { mutableStateOf(false) }

    // Keyed on communityId, so it runs on first composition and again only if the screen is
    // recomposed with a different id.
    LaunchedEffect(communityId) { vm.loadInfo(communityId) }

    // PickVisualMedia gives null when the user backs out of the picker, and that case is ignored
    // so the current photo stays.
    val photoPicker = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        if (uri != null) vm.pickPhoto(context, uri)
    }

    val slots = vm.slots
    // Fallbacks of 150 characters and 30 days apply until vm.limits has loaded.
    val maxLen = vm.limits?.captionMax ?: 150
    val maxBackDays = vm.limits?.purchaseDays ?: 30
    // Blocks posting only once slots are known: if slots is still null the Post button is not held
    // back by this check. Either counter at zero or below is enough, e.g. remaining 3 and
    // todayRemaining 0 gives true.
    val noSlots = slots != null && (slots.remaining <= 0 || slots.todayRemaining <= 0)
    // Feeds the frame preview: the typed name in not-listed mode, otherwise the picked store's
    // name, or an empty string when nothing is picked yet.
    val effectiveStoreName = if (vm.useOtherStore) vm.storeOther else (vm.store?.name ?: "")
    // With no frame chosen this is null and the photo is previewed without a frame.
    val previewFrame = vm.target.frame?.toInfo(effectiveStoreName)

    // imePadding shrinks the whole screen above the keyboard so the scrolling form below can reach
    // the focused field.
    Column(Modifier.fillMaxSize().imePadding()) {
        VistaroHeader("New post", onBack)
        // weight(1f) gives the scrolling part all height left under the header; verticalScroll
        // needs that bounded height.
        Column(
            modifier = Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(horizontal = 16.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            // Limits banner.
            if (slots?.unlimited == true) {
                Row(
                    Modifier.fillMaxWidth().background(VistaroTint, RoundedCornerShape(16.dp)).padding(horizontal = 14.dp, vertical = 10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text("No post limit for you, as the owner of a community.", fontWeight = FontWeight.Bold, fontSize = 13.sp)
                }
            } else if (slots != null) {
                Row(
                    Modifier.fillMaxWidth().background(VistaroTint, RoundedCornerShape(16.dp)).padding(horizontal = 14.dp, vertical = 10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Column(Modifier.weight(1f)) {
                        Text("Posts used: ${slots.used} of ${slots.max}  (${slots.remaining} left)", fontWeight = FontWeight.Bold, fontSize = 13.sp)
                        Text("New posts today: ${slots.todayUsed} of ${slots.todayMax}", color = VistaroMuted, fontSize = 12.sp)
                    }
                }
                // The total limit message wins over the daily one when both are used up; either
                // way noSlots also disables Post.
                if (slots.remaining <= 0) {
                    Text("You have reached the limit. Delete an old post to make room.", color = MaterialTheme.colorScheme.error, fontSize = 13.sp)
                } else if (slots.todayRemaining <= 0) {
                    Text("You have used today's new posts. Please come back tomorrow.", color = MaterialTheme.colorScheme.error, fontSize = 13.sp)
                }
            }

            val photo = vm.photo
            if (photo != null) {
                // The framed preview is itself a tap target that reopens the picker, locked while
                // a photo is still being prepared.
                FramedPhoto(
                    photo,
                    previewFrame,
                    vm.photoRatio,
                    Modifier.fillMaxWidth().clickable(enabled = !vm.preparing) { photoPicker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)) },
                    "Your photo",
                )
                TextButton(onClick = { photoPicker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)) }, enabled = !vm.preparing) {
                    Text(if (vm.preparing) "Preparing" else "Change photo")
                }
            } else {
                // Empty placeholder shown before any photo is set; after the first pick it turns
                // into a spinner until preparation ends.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(230.dp)
                        .clip(RoundedCornerShape(26.dp))
                        .background(BrandGradient, RoundedCornerShape(26.dp))
                        .clickable(enabled = !vm.preparing) { photoPicker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)) },
                    contentAlignment = Alignment.Center,
                ) {
                    if (vm.preparing) {
                        CircularProgressIndicator(color = Color.White)
                    } else {
                        Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(8.dp)) {
                            Icon(Icons.Filled.AddAPhoto, contentDescription = null, modifier = Modifier.size(48.dp), tint = Color.White)
                            Text("Tap to choose a photo of your purchase", color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.ExtraBold)
                            Text("Then pick a celebration frame for it", color = Color.White.copy(alpha = 0.85f), fontSize = 13.sp)
                        }
                    }
                }
            }

            // Frame picker.
            FramePicker(vm.target, effectiveStoreName)

            // Community selector.
            CommunityChips(vm.target, { vm.chooseCommunity(it) })

            // Caption / store / invoice / date fields elevated card.
            SoftCard(Modifier.fillMaxWidth()) {
                Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    OutlinedTextField(
                        value = vm.caption,
                        onValueChange = { if (it.length <= maxLen) vm.caption = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("Caption") },
                        supportingText = { Text("${vm.caption.length} / $maxLen") },
                    )
                    TextButton(onClick = { showStorePicker = true }) {
                        // Not-listed mode takes priority over a picked store, and with neither the
                        // button asks the user to choose.
                        Text(if (vm.useOtherStore) "Store: not listed" else vm.store?.name ?: "Choose the store")
                    }
                    // The free-text store field appears only in not-listed mode, and its text
                    // becomes effectiveStoreName for the preview.
                    if (vm.useOtherStore) {
                        OutlinedTextField(
                            value = vm.storeOther,
                            onValueChange = { vm.storeOther = it },
                            modifier = Modifier.fillMaxWidth(),
                            label = { Text("Store name") },
                            singleLine = true,
                        )
                    }
                    // Required by the form check; typed in capitals and cut to 30 characters.
                    OutlinedTextField(
                        value = vm.invoice,
                        onValueChange = { vm.invoice = it.take(30) },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("Bill / invoice number") },
                        singleLine = true,
                        keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Characters),
                    )
                    // Until a date is set the label shows the allowed range, taken from
                    // maxBackDays.
                    TextButton(onClick = { showDateDialog = true }) {
                        // Picked dates are UTC midnights, so show them in UTC.
                        Text(
                            vm.dateMillis?.let {
                                "Purchase date: " + SimpleDateFormat("d MMM yyyy", Locale.getDefault())
                                    .apply { timeZone = TimeZone.getTimeZone("UTC") }
                                    .format(Date(it))
                            } ?: "Pick purchase date (last $maxBackDays days)"
                        )
                    }
                }
            }

            // Shows whatever error message the view model currently holds, below the form and
            // above the Post button.
            if (vm.error != null) Text(vm.error!!, color = MaterialTheme.colorScheme.error, fontWeight = FontWeight.SemiBold)

            // Enabled only when nothing is posting or preparing and no limit is reached;
            // vm.posting is also passed on to the button.
            GradientButton(
                "Post",
                {
                    // The callback shows the message as a long toast and then calls onBack, so the
                    // screen closes after that message.
                    vm.submit { message ->
                        Toast.makeText(context, message, Toast.LENGTH_LONG).show()
                        onBack()
                    }
                },
                Modifier.fillMaxWidth(),
                !vm.posting && !vm.preparing && !noSlots,
                vm.posting,
            )
            // navigationBarsPadding on the spacer keeps the Post button clear of the system
            // navigation bar when scrolled to the end.
            Spacer(Modifier.navigationBarsPadding().height(16.dp))
        }
    }

    // The two choices keep store and not-listed mode exclusive: picking a store turns the mode
    // off, and choosing not listed clears the store.
    if (showStorePicker) {
        StorePickerDialog(
            vm = vm,
            onPick = { store -> vm.store = store; vm.useOtherStore = false; showStorePicker = false },
            onNotListed = { vm.useOtherStore = true; vm.store = null; showStorePicker = false },
            onDismiss = { showStorePicker = false },
        )
    }

    if (showDateDialog) {
        // Example with maxBackDays 30: earliest is 30 × 86,400,000 = 2,592,000,000 ms before
        // today's UTC midnight.
        val today = Dates.todayUtcMidnight()
        val earliest = today - maxBackDays * 86_400_000L
        // Created only while the dialog is open, so each opening starts fresh at the saved date or
        // at today.
        val state = rememberDatePickerState(
            initialSelectedDateMillis = vm.dateMillis ?: today,
            selectableDates = object : SelectableDates {
                // Both ends are inclusive, so 30 days back allows 31 selectable days, today
                // included.
                override fun isSelectableDate(utcTimeMillis: Long): Boolean =
                    utcTimeMillis in earliest..today
            },
        )
        DatePickerDialog(
            onDismissRequest = { showDateDialog = false },
            confirmButton = { TextButton(onClick = { state.selectedDateMillis?.let { vm.dateMillis = it }; showDateDialog = false }) { Text("OK") } },
            dismissButton = { TextButton(onClick = { showDateDialog = false }) { Text("Cancel") } },
        ) { DatePicker(state = state) }
    }
}

/** Debounced store search inside a dialog. */
@Composable
private fun StorePickerDialog(
    vm: NewPostViewModel,
    onPick: (Store) -> Unit,
    onNotListed: () -> Unit,
    onDismiss: () -> Unit,
) {
    // The query lives in the dialog, so it starts empty each time; the first effect run searches
    // with the empty string after the delay.
    var query by remember { mutableStateOf("") }
    // Keyed on query, each keystroke cancels the pending run during its 300 ms wait; typing "abc"
    // quickly leads to one search for "abc".
    LaunchedEffect(query) {
        delay(300)
        vm.searchStores(query)
    }
    // Left empty because a store is chosen by tapping its row, which calls onPick and closes the
    // dialog.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { },
        dismissButton = { TextButton(onDismiss) { Text("Cancel") } },
        title = { Text("Search store") },
        text = {
            Column {
                OutlinedTextField(value = query, onValueChange = { query = it }, modifier = Modifier.fillMaxWidth(), label = { Text("Store name") }, singleLine = true)
                Box(Modifier.fillMaxWidth().height(260.dp), contentAlignment = Alignment.TopStart) {
                    // The spinner shows only when loading with no results yet; while a new search
                    // loads, the previous results stay listed.
                    if (vm.storesLoading && vm.storeResults.isEmpty()) {
                        CircularProgressIndicator(Modifier.align(Alignment.Center))
                    } else if (vm.storeResults.isEmpty()) {
                        Text("No store found.", modifier = Modifier.align(Alignment.Center))
                    } else {
                        LazyColumn {
                            // LazyColumn keys must be unique, so each store id may appear only
                            // once in storeResults.
                            items(vm.storeResults, key = { it.id }) { store ->
                                Text(
                                    store.name ?: "",
                                    modifier = Modifier.fillMaxWidth().clickable { onPick(store) }.padding(vertical = 10.dp),
                                )
                            }
                        }
                    }
                }
                // Switches to typing the store by hand; onNotListed also closes the dialog.
                TextButton(onClick = onNotListed) { Text("Not listed? Type your store") }
            }
        },
    )
}
