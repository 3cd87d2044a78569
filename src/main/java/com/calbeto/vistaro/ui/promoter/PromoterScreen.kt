/*
 * Shows the promoter area: it loads state from PromoterViewModel and picks one view from the
 * promoter's status string. Approved promoters get totals, a button that starts a new promotion,
 * one card per promotion with share and take-down actions, and a contest list. Pending and
 * suspended promoters see a notice, and everyone else gets the application form. All data and
 * actions go through the view model, whose observed values drive recomposition, and the screen is
 * left only through its three callbacks.
 */
package com.calbeto.vistaro.ui.promoter

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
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
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.calbeto.vistaro.data.model.Promotion
import com.calbeto.vistaro.ui.common.BigStat
import com.calbeto.vistaro.ui.common.HintText
import com.calbeto.vistaro.ui.common.LoadingBox
import com.calbeto.vistaro.ui.common.SectionTitle
import com.calbeto.vistaro.ui.common.StatusPill
import com.calbeto.vistaro.ui.common.VistaroHeader
import com.calbeto.vistaro.ui.contest.ContestCard
import com.calbeto.vistaro.ui.theme.vistaroGold
import com.calbeto.vistaro.ui.theme.vistaroRed
import com.calbeto.vistaro.ui.theme.vistaroTeal
import com.calbeto.vistaro.util.Links
import com.calbeto.vistaro.util.shareText

@Composable
fun PromoterScreen(
    onBack: () -> Unit,
    onNewPromotion: () -> Unit,
    onOpenContest: (Long) -> Unit,
    model: PromoterViewModel = viewModel(),
) {
    val ctx = LocalContext.current
    val snackbar = remember { SnackbarHostState() }
    // The key Unit never changes, so load runs once each time the screen enters composition and
    // not on later recompositions.
    LaunchedEffect(Unit) { model.load() }
    // Keyed on the message, so each new non-null message shows one snackbar. clearMessage runs
    // only after showSnackbar returns. If a different message arrives while one is showing, this
    // effect is cancelled and restarted, so that call is skipped for the older message.
    LaunchedEffect(model.message) {
        model.message?.let { snackbar.showSnackbar(it); model.clearMessage() }
    }

    Box(Modifier.fillMaxSize()) {
        Column(Modifier.fillMaxSize().imePadding()) {
            VistaroHeader(title = "Promoter", onBack = onBack)
            // A null state means nothing is loaded yet or loading gave no result. The spinner
            // shows only while loading is true; otherwise just the header is left.
            val p = model.state
            if (p == null) {
                if (model.loading) LoadingBox()
                // This leaves the outer column's lambda, so neither the scroll area nor the bottom
                // spacer is laid out.
                return@Column
            }
            // weight(1f) gives the scrolling column the height left under the header, so
            // verticalScroll gets a bounded height.
            Column(
                Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(horizontal = 16.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // A null promoter, "rejected" and any status not listed here all reach the else
                // branch and the application form.
                when (p.promoter?.status) {
                    "approved" -> {
                        // Dashboard for approved promoters: totals, new promotion, list, contests.
                        Card(Modifier.fillMaxWidth(), colors = CardDefaults.cardColors(containerColor = Color.White)) {
                            Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                                StatusPill("Approved promoter", vistaroTeal)
                                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly) {
                                    // These totals come from the loaded state as given; they are
                                    // not summed from model.promotions.
                                    BigStat(p.totals.promotions.toString(), "Promotions")
                                    BigStat(p.totals.clicks.toString(), "Clicks")
                                    BigStat(p.totals.joins.toString(), "Joined")
                                    BigStat(p.totals.participants.toString(), "Took part")
                                }
                            }
                        }
                        Button(onClick = onNewPromotion, modifier = Modifier.fillMaxWidth().height(52.dp)) {
                            Text("Promote a contest or community")
                        }
                        // The limits shown here are read from the loaded state, not fixed in this
                        // screen.
                        HintText(
                            "You can have ${p.maxActive} live promotions at a time, each for up to ${p.maxDays} days. " +
                                "Every promotion is checked by our team before it is shown to everyone on the main feed."
                        )

                        SectionTitle("My promotions")
                        if (model.promotions.isEmpty()) {
                            HintText("You have not promoted anything yet.")
                        }
                        // Each card's lambdas capture their own pr, so Share and Take it down act
                        // on that promotion. The shared text is the title, a newline and the
                        // promotion link, passed through Links.withDownload.
                        model.promotions.forEach { pr ->
                            PromotionCard(
                                promotion = pr,
                                onShare = { shareText(ctx, Links.withDownload("${pr.title}\n${Links.promotion(pr.id)}")) },
                                onEnd = { model.end(pr) },
                            )
                        }

                        // The whole section, title included, is hidden when there are no contests.
                        if (model.contests.isNotEmpty()) {
                            SectionTitle("Contests for promoters")
                            HintText("Press Participate in a contest to be counted. The results of your promotions then count for you.")
                            model.contests.forEach { c ->
                                ContestCard(c, onClick = { onOpenContest(c.id) })
                            }
                        }
                    }

                    "pending" -> {
                        StatusPill("Waiting for approval", vistaroGold)
                        Text("Thank you! Our team is looking at your application. You will get a notification.")
                        // The applicant's note is shown only when it is non-blank.
                        p.promoter?.note?.takeIf { it.isNotBlank() }?.let { HintText("Your note: $it") }
                    }

                    "suspended" -> {
                        Text(
                            "Your promoter access is paused. Please contact our team.",
                            color = MaterialTheme.colorScheme.error,
                        )
                    }

                    else -> {
                        // Application form (not applied, or rejected → re-apply).
                        val rejectReason = if (p.promoter?.status == "rejected") (p.promoter?.rejectReason ?: "") else null
                        // rejectReason is null for anyone not rejected. A rejection without a
                        // reason becomes an empty string, so the form still shows the rejection
                        // line, only without reason text.
                        ApplyForm(model, rejectReason)
                    }
                }
                // The navigation bar inset plus 24dp keeps the last item above the system bar when
                // scrolled to the end.
                Spacer(Modifier.navigationBarsPadding().height(24.dp))
            }
        }
        // As a sibling inside the Box, the snackbar floats over the bottom of the content instead
        // of pushing it up.
        SnackbarHost(snackbar, modifier = Modifier.align(Alignment.BottomCenter))
    }
}

/**
 * Emits its items straight into the caller's scrolling column, so the parent's 8dp spacing applies
 * between them. Both fields write directly to model.note and model.link, and apply works from the
 * model, not from arguments passed here.
 */
@Composable
private fun ApplyForm(model: PromoterViewModel, rejectReason: String?) {
    Text("Become a promoter", fontWeight = FontWeight.ExtraBold, style = MaterialTheme.typography.titleLarge)
    HintText(
        "Promoters help new people find contests and communities. After our team approves you, you can " +
            "promote any contest or community, take part in contests made only for promoters, and see how many " +
            "people joined and took part through you."
    )
    if (rejectReason != null) {
        // With an empty reason this reads "Your last application was not approved. You can apply
        // again."; with "Spam" it reads "Your last application was not approved: Spam You can
        // apply again."
        Text(
            "Your last application was not approved" + (if (rejectReason.isNotBlank()) ": $rejectReason" else ".") +
                " You can apply again.",
            color = MaterialTheme.colorScheme.error,
        )
    }
    OutlinedTextField(
        value = model.note,
        onValueChange = { model.note = it.take(300) },
        modifier = Modifier.fillMaxWidth(),
        label = { Text("Tell our team how you will help (optional)") },
        supportingText = { Text("Up to 300 characters") },
        minLines = 3,
    )
    OutlinedTextField(
        value = model.link,
        onValueChange = { model.link = it.take(200) },
        modifier = Modifier.fillMaxWidth(),
        label = { Text("Your channel or page link (optional)") },
        singleLine = true,
    )
    model.error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
    // While sending is true the button is disabled and relabelled, so repeated presses cannot
    // start another apply during a request.
    Button(
        onClick = model::apply,
        enabled = !model.sending,
        modifier = Modifier.fillMaxWidth().height(52.dp),
    ) { Text(if (model.sending) "Sending..." else "Apply") }
}

/**
 * Renders one promotion with its status, target, per-promotion counts and the actions its state
 * allows.
 */
@Composable
private fun PromotionCard(promotion: Promotion, onShare: () -> Unit, onEnd: () -> Unit) {
    Card(Modifier.fillMaxWidth(), colors = CardDefaults.cardColors(containerColor = Color.White)) {
        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // live is checked first, so a live promotion shows "Live" whatever its status
                // string. Then come pending and rejected, and any other case shows "Ended".
                when {
                    promotion.live -> StatusPill("Live on the main feed", vistaroTeal)
                    promotion.status == "pending" -> StatusPill("Waiting for approval", vistaroGold)
                    promotion.status == "rejected" -> StatusPill("Not approved", vistaroRed)
                    else -> StatusPill("Ended", Color.Gray)
                }
            }
            Text(promotion.title, fontWeight = FontWeight.Bold)
            // Any targetType other than "contest" is labelled Community, and a null targetName
            // leaves just the label.
            Text(
                (if (promotion.targetType == "contest") "Contest: " else "Community: ") + (promotion.targetName ?: ""),
                color = Color.Gray, style = MaterialTheme.typography.bodySmall,
            )
            // The rejection reason appears only for rejected promotions whose reason is non-blank.
            if (promotion.status == "rejected" && !promotion.rejectReason.isNullOrBlank()) {
                Text("Our team says: ${promotion.rejectReason}", color = MaterialTheme.colorScheme.error)
            }
            Row(Modifier.fillMaxWidth().padding(vertical = 4.dp), horizontalArrangement = Arrangement.SpaceEvenly) {
                BigStat(promotion.clicks.toString(), "Clicks")
                BigStat(promotion.joins.toString(), "Joined")
                BigStat(promotion.participants.toString(), "Took part")
            }
            // Share appears only for live promotions, and Take it down for live or pending ones. A
            // rejected or ended card leaves this row empty.
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                if (promotion.live) {
                    OutlinedButton(onClick = onShare) { Text("Share") }
                }
                if (promotion.live || promotion.status == "pending") {
                    TextButton(onClick = onEnd) { Text("Take it down") }
                }
            }
        }
    }
}
