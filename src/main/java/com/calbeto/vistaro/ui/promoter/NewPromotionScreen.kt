/*
 * Builds a Compose form where a member asks for a promotion of either a community or a contest.
 * The screen keeps no state of its own. Every field and list is read from NewPromotionViewModel,
 * and every edit or tap is written back to it or calls one of its methods. A chosen target reaches
 * the model through TargetRow's click, which calls model.pick with the id and the shown name.
 * Sending passes a callback to model.submit that shows a toast and then leaves through onDone.
 */
package com.calbeto.vistaro.ui.promoter

import android.widget.Toast
import androidx.compose.foundation.clickable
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
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.calbeto.vistaro.ui.common.Avatar
import com.calbeto.vistaro.ui.common.HintText
import com.calbeto.vistaro.ui.common.SectionTitle
import com.calbeto.vistaro.ui.common.VistaroHeader
import kotlinx.coroutines.delay

@Composable
fun NewPromotionScreen(
    onBack: () -> Unit,
    onDone: () -> Unit,
    model: NewPromotionViewModel = viewModel(),
) {
    // Keyed on Unit, so load starts once when the screen enters composition and is not repeated on
    // recomposition.
    LaunchedEffect(Unit) { model.load() }
    // Debounce the community search while typing
    // Each change of the query cancels the waiting block and starts a new one, so reloadTargets runs only
    // after 400 ms without typing. It also runs once on first show. Switching kind does not
    // restart it, because only the query is the key.
    LaunchedEffect(model.query) {
        // The forContest check wraps the delay, so in contest mode the block ends at once and no
        // community search runs.
        if (!model.forContest) { delay(400); model.reloadTargets() }
    }
    // The context is captured during composition because the toast is shown later from the
    // button's click lambda, where composition locals cannot be read.
    val context = LocalContext.current

    // imePadding shrinks the form while the keyboard is open, so the fields and button can still
    // be scrolled into view.
    Column(Modifier.fillMaxSize().imePadding()) {
        VistaroHeader("New promotion", onBack)
        Column(
            Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            HintText("Our team checks your promotion first. After it is approved it is shown on the main feed to all members. Share its link yourself to bring more people.")
            SectionTitle("What do you want to promote?")
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Both chips read the same forContest flag, so exactly one of them is ever shown
                // as selected.
                FilterChip(!model.forContest, { model.selectKind(false) }, { Text("Community") })
                FilterChip(model.forContest, { model.selectKind(true) }, { Text("Contest") })
            }

            if (!model.forContest) {
                OutlinedTextField(
                    value = model.query,
                    onValueChange = { model.query = it.take(40) },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Search community") },
                    singleLine = true,
                )
                model.communities.forEach { c ->
                    TargetRow(
                        selected = model.targetId == c.id,
                        title = c.name,
                        sub = listOfNotNull(c.city, "${c.memberCount} members").joinToString(" · "),
                        logo = c.logoUrl,
                    ) { model.pick(c.id, c.name) }
                }
                // The loading check hides the empty hint while a search is still in flight, so it
                // appears only after a result with no communities.
                if (model.communities.isEmpty() && !model.loading)
                    HintText("No community found.")
            } else {
                model.contests.forEach { c ->
                    TargetRow(
                        selected = model.targetId == c.id,
                        title = c.title,
                        sub = "by ${c.community?.name ?: "VISTARO"} · until ${c.endDate ?: ""}",
                        logo = c.community?.logoUrl,
                    ) { model.pick(c.id, c.title) }
                }
                if (model.contests.isEmpty() && !model.loading)
                    HintText("No running contest for members to promote right now.")
            }

            SectionTitle("Your headline")
            OutlinedTextField(
                value = model.title,
                onValueChange = { model.title = it.take(80) },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Headline") },
            )
            OutlinedTextField(
                value = model.message,
                onValueChange = { model.message = it.take(300) },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Short message (optional)") },
                minLines = 2,
            )

            SectionTitle("How many days?")
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Only durations up to model.maxDays are offered. For example, a maxDays of 10
                // leaves the 3 and 7 chips, and a value below 3 shows no chip at all.
                listOf(3, 7, 14, 30).filter { it <= model.maxDays }.forEach { d ->
                    FilterChip(
                        selected = model.days == d,
                        onClick = { model.days = d },
                        label = { Text("$d days") },
                    )
                }
            }

            model.error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            Button(
                onClick = { model.submit { msg -> Toast.makeText(context, msg, Toast.LENGTH_LONG).show(); onDone() } },
                modifier = Modifier.fillMaxWidth().height(52.dp),
                enabled = !model.sending,
            ) {
                Text(if (model.sending) "Sending..." else "Send for approval")
            }
            // navigationBarsPadding plus 16 dp keeps the button clear of the system navigation bar
            // at the end of the scroll.
            Spacer(Modifier.navigationBarsPadding().height(16.dp))
        }
    }
}

/**
 * Draws one pickable community or contest as a full-width card; a tap anywhere on the card runs
 * onClick. A selected card gets a tinted background and a check mark.
 */
@Composable
private fun TargetRow(
    selected: Boolean,
    title: String,
    sub: String,
    logo: String?,
    onClick: () -> Unit,
) {
    Card(
        modifier = Modifier.fillMaxWidth().clickable { onClick() },
        colors = CardDefaults.cardColors(containerColor = if (selected) Color(0xFFFBE9EC) else Color.White),
    ) {
        Row(Modifier.padding(10.dp), verticalAlignment = Alignment.CenterVertically) {
            Avatar(url = logo, name = title, size = 40.dp)
            // weight(1f) gives the text column all the width left over after the avatar, which
            // pins the check mark to the right edge.
            Column(Modifier.weight(1f).padding(start = 10.dp)) {
                Text(title, fontWeight = FontWeight.SemiBold)
                Text(sub, color = Color.Gray, style = MaterialTheme.typography.bodySmall)
            }
            if (selected) Text("✓", color = MaterialTheme.colorScheme.primary, fontWeight = FontWeight.ExtraBold)
        }
    }
}
