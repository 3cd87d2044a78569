/*
 * Builds the form for creating a community contest and keeps every field in the view model, so the
 * screen's own state is only which date dialog is open. Choosing members or promoters decides
 * which controls appear. Members get two switchable ways to win, each with its own prize list, and
 * promoters get a choice of metric. The start and end buttons open a shared date dialog that
 * enforces the date order, and the submit button passes the community id and the creation callback
 * to the view model.
 */
package com.calbeto.vistaro.ui.contest

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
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
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel

import com.calbeto.vistaro.ui.common.HintText
import com.calbeto.vistaro.ui.common.SectionTitle
import com.calbeto.vistaro.ui.common.SoftCard
import com.calbeto.vistaro.ui.common.VistaroHeader
import com.calbeto.vistaro.util.Dates

/** Create a contest: a title, who it is for, the ways to win, and when. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun NewContestScreen(
    communityId: Long,
    onBack: () -> Unit,
    onCreated: (Long) -> Unit,
    model: NewContestViewModel = viewModel(),
) {
    // Holds an empty string while no dialog is open, or "start" or "end" to say which date the
    // dialog edits. Closing the dialog always resets it to empty.
    var dateFor by remember { mutableStateOf("") }

    // The IME padding shrinks the weighted, scrolling inner column when the keyboard opens, so the
    // lower fields can still be scrolled into view.
    Column(modifier = Modifier.fillMaxSize().imePadding()) {
        VistaroHeader("New contest", onBack)
        Column(
            modifier = Modifier
                .weight(1f)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // Each edit is cut to 100 characters before it is stored, so a longer paste keeps only
            // its first 100. The description and rules fields below use the same pattern with 1000
            // and 800.
            OutlinedTextField(
                value = model.title,
                onValueChange = { model.title = it.take(100) },
                label = { Text("Title") },
                modifier = Modifier.fillMaxWidth(),
                singleLine = true,
            )
            OutlinedTextField(
                value = model.description,
                onValueChange = { model.description = it.take(1000) },
                label = { Text("Description") },
                minLines = 2,
                modifier = Modifier.fillMaxWidth(),
            )
            OutlinedTextField(
                value = model.rules,
                onValueChange = { model.rules = it.take(800) },
                label = { Text("Rules") },
                minLines = 2,
                modifier = Modifier.fillMaxWidth(),
            )

            SectionTitle("Who is it for?")
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // The two chips read and write one boolean, so exactly one of them is ever
                // selected.
                FilterChip(
                    selected = !model.forPromoters,
                    onClick = { model.forPromoters = false },
                    label = { Text("Members") },
                )
                FilterChip(
                    selected = model.forPromoters,
                    onClick = { model.forPromoters = true },
                    label = { Text("Promoters") },
                )
            }

            // Member contests show the ways to win, and promoter contests show the metric chips
            // instead.
            if (!model.forPromoters) {
                HintText(
                    "Members press Participate. Only the stars from that moment count.",
                )
                SectionTitle("Ways to win")
                HintText(
                    "Choose how members can win. You can switch on both: a member can then " +
                        "win by collecting stars, by giving stars, or in both ways. Each way " +
                        "has its own prizes, ranking and winners.",
                )
                WayOption(
                    checked = model.collectOn,
                    onChange = { model.collectOn = it },
                    title = "\u2b50 Collect stars",
                    text = "The member with the most stars on their own posts wins.",
                )
                WayOption(
                    checked = model.giveOn,
                    onChange = { model.giveOn = it },
                    title = "\ud83c\udf81 Give stars",
                    text = "The member who gives the most stars to other people's posts wins " +
                        "(inside the community or on the main feed).",
                )
                // The new-posts-only switch concerns collected stars, so it appears only while
                // collecting is switched on. Its value stays in the model when collecting is
                // switched off.
                if (model.collectOn) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Switch(
                            checked = model.newPostsOnly,
                            onCheckedChange = { model.newPostsOnly = it },
                        )
                        Text("  Collecting: count only posts made after the contest starts")
                    }
                }
            } else {
                HintText(
                    "Promoters of this community press Participate. The winner is the " +
                        "promoter who brings the most people.",
                )
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // The metric is a plain string, and each chip is highlighted by string
                    // equality. A value that matches none of "joins", "participants" or "total"
                    // leaves all three unselected.
                    FilterChip(
                        selected = model.metric == "joins",
                        onClick = { model.metric = "joins" },
                        label = { Text("Joins") },
                    )
                    FilterChip(
                        selected = model.metric == "participants",
                        onClick = { model.metric = "participants" },
                        label = { Text("Participants") },
                    )
                    FilterChip(
                        selected = model.metric == "total",
                        onClick = { model.metric = "total" },
                        label = { Text("Total") },
                    )
                }
            }

            // Promoter contests also use the collecting prize editor, with "people" as the unit
            // instead of "stars". For example, a member contest with both ways on shows "Prizes
            // for collecting stars", and with only collecting on it shows "Prizes by rank". A
            // member contest with both switches off shows no prize section.
            if (model.forPromoters || model.collectOn) {
                PrizeSection(
                    editor = model.collectPrizes,
                    title = if (!model.forPromoters && model.giveOn) {
                        "Prizes for collecting stars"
                    } else {
                        "Prizes by rank"
                    },
                    unitWord = if (model.forPromoters) "people" else "stars",
                    countLabel = if (model.forPromoters) {
                        "number of people"
                    } else {
                        "number of stars"
                    },
                )
            }
            // The giving prizes have their own editor, so their tiers are separate from the
            // collecting tiers. This section is titled "Prizes by rank" unless collecting is also
            // on.
            if (!model.forPromoters && model.giveOn) {
                PrizeSection(
                    editor = model.givePrizes,
                    title = if (model.collectOn) {
                        "Prizes for giving stars"
                    } else {
                        "Prizes by rank"
                    },
                    unitWord = "stars given",
                    countLabel = "number of stars a member has given",
                )
            }

            SectionTitle("When?")
            // These buttons only set which date the dialog edits. Each date is stored when OK is
            // pressed.
            OutlinedButton(
                onClick = { dateFor = "start" },
                modifier = Modifier.fillMaxWidth().height(52.dp),
            ) { Text("Starts: ${Dates.pretty(model.startMillis)}") }
            OutlinedButton(
                onClick = { dateFor = "end" },
                modifier = Modifier.fillMaxWidth().height(52.dp),
            ) { Text("Ends: ${Dates.pretty(model.endMillis)}") }

            // Any message the view model sets in error is shown just above the submit button.
            model.error?.let {
                Text(it, color = MaterialTheme.colorScheme.error)
            }

            // The button is disabled while the model reports saving, so repeated taps do not call
            // submit again until saving ends.
            Button(
                onClick = { model.submit(communityId, onCreated) },
                enabled = !model.saving,
                modifier = Modifier.fillMaxWidth().height(52.dp),
            ) { Text(if (model.saving) "Saving..." else "Start the contest") }
            // The spacer's navigation bar padding keeps the submit button clear of the system bar
            // at the end of the scroll.
            Spacer(Modifier.navigationBarsPadding().height(16.dp))
        }
    }

    // When OK or Cancel empties dateFor, this block leaves composition and its remembered picker
    // state is dropped. Each new opening therefore starts from the current start or end date.
    if (dateFor.isNotEmpty()) {
        val today = Dates.todayUtcMidnight()
        // The start date may be today or later, and the end date may be the start date or later.
        // For example, with the start on the 12th, any day before the 12th is disabled when
        // picking the end.
        val minAllowed = if (dateFor == "end") model.startMillis else today
        val initial = if (dateFor == "end") model.endMillis else model.startMillis
        val pickerState = rememberDatePickerState(
            initialSelectedDateMillis = initial,
            selectableDates = object : SelectableDates {
                // The picker asks about each day at its UTC midnight, which is why today is also
                // taken as a UTC midnight.
                override fun isSelectableDate(utcTimeMillis: Long) = utcTimeMillis >= minAllowed
            },
        )
        DatePickerDialog(
            onDismissRequest = { dateFor = "" },
            confirmButton = {
                TextButton(onClick = {
                    pickerState.selectedDateMillis?.let {
                        if (dateFor == "start") {
                            model.startMillis = it
                            // Moving the start past the current end pulls the end up to the same
                            // day. For example, an end on the 10th becomes the 12th when the start
                            // is set to the 12th, so the end is never earlier than the start.
                            if (model.endMillis < it) model.endMillis = it
                        } else {
                            model.endMillis = it
                        }
                    }
                    dateFor = ""
                }) { Text("OK") }
            },
            dismissButton = { TextButton(onClick = { dateFor = "" }) { Text("Cancel") } },
        ) { DatePicker(state = pickerState) }
    }
}

/** One way to win: a title, what it means, and a switch to turn it on. */
@Composable
private fun WayOption(
    checked: Boolean,
    onChange: (Boolean) -> Unit,
    title: String,
    text: String,
) {
    // The column takes all width left over after the switch, which keeps the switch at the right
    // edge however long the text is.
    SoftCard(Modifier.fillMaxWidth(), cornerRadius = 18.dp) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            modifier = Modifier.padding(12.dp),
        ) {
            Column(Modifier.weight(1f)) {
                Text(title, fontWeight = FontWeight.ExtraBold)
                Text(text, style = MaterialTheme.typography.bodySmall)
            }
            Switch(checked = checked, onCheckedChange = onChange)
        }
    }
}

/**
 * Editor for one set of prize tiers. [unitWord] names what the target field
 * counts, [countLabel] is used in the hint text.
 */
@Composable
private fun PrizeSection(
    editor: PrizeEditor,
    title: String,
    unitWord: String,
    countLabel: String,
) {
    // Every line is drawn from the editor's list and writes straight into its draft. Adding and
    // removing go through the editor, and placeLabel supplies each line's heading from its index.
    SectionTitle(title)
    HintText(
        "One line per prize, best place first. \"Needs at least\" is the " +
            "$countLabel a winner of that place must reach, for example 2000 for the 1st " +
            "prize. Leave it empty for no target. Everyone who takes part sees how far " +
            "they are from each target.",
    )
    editor.lines.forEachIndexed { index, draft ->
        SoftCard(Modifier.fillMaxWidth(), cornerRadius = 18.dp) {
            Column(
                modifier = Modifier.padding(12.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        editor.placeLabel(index) + " prize",
                        fontWeight = FontWeight.ExtraBold,
                        modifier = Modifier.weight(1f),
                    )
                    // Remove appears only while there are at least two lines, so this screen can
                    // never remove the last one.
                    if (editor.lines.size > 1) {
                        TextButton(onClick = { editor.remove(index) }) { Text("Remove") }
                    }
                }
                OutlinedTextField(
                    value = draft.prize,
                    onValueChange = { draft.prize = it.take(120) },
                    label = { Text("Prize") },
                    modifier = Modifier.fillMaxWidth(),
                    singleLine = true,
                )
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Non-digits are dropped before the 8-character cap, so a paste of "1,500"
                    // becomes "1500" and the largest value that can be entered is 99999999. An
                    // empty field means the place has no target.
                    OutlinedTextField(
                        value = draft.minScore,
                        onValueChange = {
                            draft.minScore = it.filter { c -> c.isDigit() }.take(8)
                        },
                        label = { Text("Needs at least ($unitWord)") },
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                        singleLine = true,
                        modifier = Modifier.weight(1.4f),
                    )
                    // Places is limited to two digits, so a line can cover at most 99 places.
                    OutlinedTextField(
                        value = draft.places,
                        onValueChange = {
                            draft.places = it.filter { c -> c.isDigit() }.take(2)
                        },
                        label = { Text("Places") },
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                        singleLine = true,
                        modifier = Modifier.weight(1f),
                    )
                }
            }
        }
    }
    // The add button disappears once there are MAX_PRIZE_LINES lines, which caps a prize list at ten tiers.
    if (editor.lines.size < NewContestViewModel.MAX_PRIZE_LINES) {
        OutlinedButton(
            onClick = { editor.add() },
            modifier = Modifier.fillMaxWidth(),
        ) { Text("Add a prize") }
    }
}
