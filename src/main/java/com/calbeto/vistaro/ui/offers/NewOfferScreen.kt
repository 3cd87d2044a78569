/*
 * A Compose form for creating a community offer, or for editing and extending one when a positive
 * offerId is passed. Every field reads from and writes straight into NewOfferViewModel, which
 * loads the existing offer, holds the picked image and runs the save. The screen clamps and
 * filters typed text before storing it, while submit receives the community id and the onSaved
 * callback. The only local state is whether the start-date dialog is open; that dialog writes the
 * chosen day back into the model.
 */
package com.calbeto.vistaro.ui.offers

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SelectableDates
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import coil.compose.AsyncImage
import com.calbeto.vistaro.ui.common.GradientButton
import com.calbeto.vistaro.ui.common.HintText
import com.calbeto.vistaro.ui.common.LoadingBox
import com.calbeto.vistaro.ui.common.SectionTitle
import com.calbeto.vistaro.ui.common.VistaroHeader
import com.calbeto.vistaro.util.Dates

/** New offer — also edit an existing one, or extend its runtime, via [offerId]. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun NewOfferScreen(communityId: Long, offerId: Long, onBack: () -> Unit, onSaved: (Long) -> Unit,
                   model: NewOfferViewModel = viewModel()) {
    // Kept in the composable rather than the model because it only controls whether the dialog
    // drawn at the bottom is visible.
    var showDatePicker by remember { mutableStateOf(false) }
    val ctx = LocalContext.current
    // Keyed on offerId, so the load runs on first composition and again only if the screen is
    // recomposed with a different id.
    LaunchedEffect(offerId) { model.loadExisting(offerId) }
    // A cancelled picker returns a null uri, which is ignored, so any earlier choice stays. The
    // context is passed along so the model can read the picked content.
    val photo = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        if (uri != null) model.pickImage(ctx, uri)
    }
    // Any id of zero or below is treated as a new offer. This flag switches titles, hints, the
    // button label and which controls appear.
    val isEdit = offerId > 0

    // imePadding on the outer column shrinks the whole form when the keyboard opens, so focused
    // fields stay reachable.
    Column(Modifier.fillMaxSize().imePadding()) {
        VistaroHeader(if (isEdit) "Change the offer" else "New offer", onBack)
        // While loading, only the header and a spinner are drawn, and the early return skips the
        // whole form.
        if (model.loading) { LoadingBox(); return@Column }

        // weight(1f) gives the scrolling area all the height left under the header.
        Column(Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)) {

            HintText(
                if (isEdit) "Changes are shown to the members at once."
                else "Only the members of your community see this offer: on the Offers page and in your community feed.")

            // Picture
            (model.image ?: if (model.removeImage) null else model.currentImageUrl)?.let { url ->
                AsyncImage(
                    model = url, contentDescription = "Offer picture",
                    modifier = Modifier.fillMaxWidth().aspectRatio(1.91f).clip(RoundedCornerShape(18.dp)),
                    contentScale = ContentScale.Crop
                )
            }
            // The button label and the remove button use the same rule as the preview above: an
            // image is shown if one was newly picked, or if a stored URL exists and has not been
            // dropped.
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                OutlinedButton(onClick = {
                    photo.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
                }) {
                    Text(if (model.image == null && (model.removeImage || model.currentImageUrl == null)) "Add a picture (optional)"
                    else "Choose another picture")
                }
                if (model.image != null || (model.currentImageUrl != null && !model.removeImage)) {
                    TextButton(onClick = { model.dropImage() }) { Text("Leave it without a picture") }
                }
            }

            // Each onValueChange trims with take(n), so pasted text longer than the limit is cut
            // rather than rejected.
            OutlinedTextField(model.title, { model.title = it.take(120) }, label = { Text("Title *") }, supportingText = { Text("Up to 120 characters") }, modifier = Modifier.fillMaxWidth())
            // New price on the left, old price on the right.
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // Only digits, '.' and ',' survive, so a decimal comma or point can be typed. For
                // example, "€12,50 " becomes "12,50" before the 12-character cap.
                OutlinedTextField(
                    model.price, { model.price = it.filter { c -> c.isDigit() || c == '.' || c == ',' }.take(12) },
                    label = { Text("Price") }, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                    singleLine = true, modifier = Modifier.weight(1f)
                )
                OutlinedTextField(
                    model.oldPrice, { model.oldPrice = it.filter { c -> c.isDigit() || c == '.' || c == ',' }.take(12) },
                    label = { Text("Old price") }, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                    singleLine = true, modifier = Modifier.weight(1f)
                )
            }
            // Both price fields may stay empty; this hint states how the two prices are shown
            // together.
            HintText("Both prices are optional. With both, members see the old price struck through and how much they save.")
            // The 60-character cap keeps the note short; it is single-line, unlike the
            // 800-character details field below.
            OutlinedTextField(model.priceNote, { model.priceNote = it.take(60) }, label = { Text("Price note (optional)") }, supportingText = { Text("e.g. Special Rate, With Buy and Earn") }, singleLine = true, modifier = Modifier.fillMaxWidth())
            OutlinedTextField(model.description, { model.description = it.take(800) }, label = { Text("Details") }, minLines = 3, modifier = Modifier.fillMaxWidth())
            OutlinedTextField(model.claim, { model.claim = it.take(200) }, label = { Text("What the member does") }, supportingText = { Text("e.g. Show the offer on the phone") }, modifier = Modifier.fillMaxWidth())
            OutlinedTextField(
                model.linkUrl, { model.linkUrl = it.take(240) },
                label = { Text("Link (optional)") }, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri),
                singleLine = true, modifier = Modifier.fillMaxWidth()
            )

            // In edit mode this section extends the runtime instead of setting it from scratch.
            SectionTitle(if (isEdit) "Run it longer" else "How long does it run?")
            if (isEdit) {
                // Falls back to an empty string while existing is null, so the sentence still
                // renders.
                HintText("It ends on ${model.existing?.endDate ?: ""} now. Choose a number of days to run it from today, or leave this empty to keep that date.")
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // A chip counts as selected only on exact string equality, so typing "07" in the
                // field below highlights no chip even though it means seven days.
                listOf(3, 7, 15, 30).forEach { d ->
                    FilterChip(selected = model.days == "$d", onClick = { model.days = "$d" }, label = { Text("$d days") })
                }
            }
            // Digits only, at most three, so the typed value ranges from empty up to 999.
            OutlinedTextField(
                model.days, { model.days = it.filter { c -> c.isDigit() }.take(3) },
                label = { Text("Number of days") }, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                singleLine = true, modifier = Modifier.fillMaxWidth()
            )
            // Delayed start and the phone notification are offered only when creating; an edit
            // never shows them.
            if (!isEdit) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Switch(model.startLater, { model.startLater = it })
                    Text("  Start on a later day")
                }
                if (model.startLater) {
                    // Opens the dialog defined after the Column by flipping the local flag.
                    OutlinedButton(onClick = { showDatePicker = true }, modifier = Modifier.fillMaxWidth().height(52.dp)) {
                        Text("Starts: ${Dates.pretty(model.startMillis)}")
                    }
                }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Switch(model.notify, { model.notify = it })
                    Text("  Tell the members on their phones")
                }
            }

            // Shown only when the model has set an error message.
            model.error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            // Disabled while saving so a second tap cannot start another submit.
            GradientButton(
                text = if (isEdit) "Save the changes" else "Publish the offer", onClick = { model.submit(communityId, onSaved) },
                modifier = Modifier.fillMaxWidth(), enabled = !model.saving, loading = model.saving
            )
            // navigationBarsPadding plus 16dp keeps the last button clear of the system navigation
            // bar.
            Spacer(Modifier.navigationBarsPadding().height(16.dp))
        }
    }

    // Drawn outside the Column, so it still appears above the form regardless of where it is
    // scrolled.
    if (showDatePicker) {
        // From tomorrow onward — you can schedule the start, not back-date it.
        val tomorrow = Dates.todayUtcMidnight() + 86_400_000L
        // Starts on the model's current start date, so reopening shows the last choice.
        val pickerState = rememberDatePickerState(
            initialSelectedDateMillis = model.startMillis,
            selectableDates = object : SelectableDates {
                // DatePicker checks each day by its UTC-midnight millis. Today's midnight is below
                // tomorrow's (86,400,000 ms lower) and is disabled, while tomorrow's equals the
                // bound and is allowed.
                override fun isSelectableDate(utcTimeMillis: Long) = utcTimeMillis >= tomorrow
            }
        )
        // Confirming with no date selected leaves startMillis unchanged; both buttons and outside
        // dismissal close the dialog.
        DatePickerDialog(
            onDismissRequest = { showDatePicker = false },
            confirmButton = {
                TextButton(onClick = {
                    pickerState.selectedDateMillis?.let { model.startMillis = it }
                    showDatePicker = false
                }) { Text("Done") }
            },
            dismissButton = { TextButton(onClick = { showDatePicker = false }) { Text("Cancel") } }
        ) {
            DatePicker(state = pickerState)
        }
    }
}
