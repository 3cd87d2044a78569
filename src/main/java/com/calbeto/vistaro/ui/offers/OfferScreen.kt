/*
 * Shows one offer's detail screen in Compose, drawing it from OfferViewModel. The screen asks the
 * model to load the offer whenever the id or the shared feed version changes, then renders from
 * model.offer, model.loading and model.message. While an offer is present it shows picture, price,
 * dates, description, claim steps, link, origin and manage actions; otherwise a loading box or a
 * retry message. Model messages pass into a snackbar and are cleared after showing, and removal
 * goes through a confirm dialog that hands onBack to model.remove.
 */
package com.calbeto.vistaro.ui.offers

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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.calbeto.vistaro.data.Graph
import com.calbeto.vistaro.ui.common.Avatar
import com.calbeto.vistaro.ui.common.GradientButton
import com.calbeto.vistaro.ui.common.HintText
import com.calbeto.vistaro.ui.common.LoadingBox
import com.calbeto.vistaro.ui.common.MessageBox
import com.calbeto.vistaro.ui.common.SectionTitle
import com.calbeto.vistaro.ui.common.SoftCard
import com.calbeto.vistaro.ui.common.VistaroHeader
import com.calbeto.vistaro.ui.theme.vistaroInk
import com.calbeto.vistaro.ui.theme.vistaroMuted

/** Offer / coupon detail. A community-only offer shows which community posted it. */
@Composable
fun OfferScreen(
    offerId: Long,
    onBack: () -> Unit,
    onEdit: (Long) -> Unit,
    onOpenCommunity: (Long) -> Unit,
    model: OfferViewModel = viewModel(),
) {
    // Read during composition because a CompositionLocal cannot be read from the click lambda that
    // later opens the link.
    val uriHandler = LocalUriHandler.current
    // Remembered so the same host, with any snackbar it is showing, survives recompositions.
    val snack = remember { SnackbarHostState() }
    // Plain remember, not rememberSaveable, so an open remove dialog is not restored after the
    // activity is recreated.
    var showRemove by remember { mutableStateOf(false) }
    // Collected here so each new value published to Graph.feedVersion changes the key of the load
    // effect below.
    val feedVersion by Graph.feedVersion.collectAsState()
    // The effect restarts when either key changes, so feedVersion going from 3 to 4 loads the same
    // offerId again.
    LaunchedEffect(offerId, feedVersion) { model.load(offerId) }
    // showSnackbar suspends until the snackbar goes away, so clearMessage runs only after it was
    // shown; a newer message changes the key and cancels this run before it clears.
    LaunchedEffect(model.message) { model.message?.let { snack.showSnackbar(it); model.clearMessage() } }

    Box(Modifier.fillMaxSize()) {
        Column(Modifier.fillMaxSize()) {
            // Copied into a local so the null checks below smart-cast it and the header and body
            // render the same snapshot.
            val off = model.offer
            VistaroHeader(
                title = "Offer",
                onBack = onBack,
                actions = {
                    if (off != null && off.canManage) {
                        // Passes the loaded offer's id, and only users with canManage get this
                        // action.
                        IconButton(onClick = { onEdit(off.id) }) { Text("Edit") }
                    }
                },
            )

            if (off != null) {
                // weight(1f) gives the scrolling body the height left under the header; padding
                // comes after verticalScroll, so it scrolls with the content.
                Column(
                    modifier = Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(horizontal = 16.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    Spacer(Modifier.height(6.dp))
                    // Clipping the wrapper rounds the picture's corners whatever OfferPicture
                    // draws.
                    Box(Modifier.clip(RoundedCornerShape(22.dp))) { OfferPicture(off) }
                    Text(off.title, color = vistaroInk, fontSize = 22.sp, fontWeight = FontWeight.ExtraBold, lineHeight = 28.sp)
                    OfferPrice(off, big = true)
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        TimeLeftPill(off)
                        // Missing dates become empty text, so with both null the line reads " to
                        // ".
                        Text("${off.startDate.orEmpty()} to ${off.endDate.orEmpty()}", color = vistaroMuted, fontSize = 12.sp)
                    }
                    val description = off.description.orEmpty()
                    if (description.isNotBlank()) Text(description, color = vistaroInk)
                    val claim = off.claim.orEmpty()
                    if (claim.isNotBlank()) {
                        SoftCard(Modifier.fillMaxWidth(), radius = 20.dp) {
                            Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                                Text("How to get this offer", color = vistaroInk, fontWeight = FontWeight.ExtraBold)
                                Text(claim, color = vistaroInk)
                            }
                        }
                    }
                    val link = off.linkUrl.orEmpty()
                    // The link button is hidden once the state is "ended", even when a URL is
                    // present.
                    if (link.isNotBlank() && off.state != "ended") {
                        GradientButton("Open the offer link", { uriHandler.openUri(link) }, Modifier.fillMaxWidth())
                    }
                    // Kept in a local so the click lambda can read community.id without a null
                    // check.
                    val community = off.community
                    if (community != null) {
                        SectionTitle("From")
                        // The whole card is clickable and opens the community that posted the
                        // offer.
                        SoftCard(Modifier.fillMaxWidth().clickable { onOpenCommunity(community.id) }, radius = 20.dp) {
                            Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                                Avatar(community.logoUrl, community.name, size = 42.dp)
                                Column(Modifier.weight(1f)) {
                                    Text(community.name, color = vistaroInk, fontWeight = FontWeight.ExtraBold)
                                    Text("Only members of this community see this offer.", color = vistaroMuted, fontSize = 12.sp)
                                }
                            }
                        }
                    } else {
                        HintText("An official VISTARO offer, open to everyone.")
                    }
                    // The remove button follows the same canManage rule as the Edit action.
                    if (off.canManage) {
                        OutlinedButton(onClick = { showRemove = true }, modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(28.dp)) {
                            Text("Remove offer")
                        }
                    }
                    // The navigation bar inset is added on top of the 24dp, so the last item
                    // clears the system bar.
                    Spacer(Modifier.navigationBarsPadding().height(24.dp))
                }
            } else if (model.loading) {
                LoadingBox()
            } else {
                // Shown when not loading and no offer came back; Try again calls load directly,
                // without changing the effect keys.
                MessageBox("This offer is not available any more.", "Try again") { model.load(offerId) }
            }
        }
        // Placed inside the outer Box so it overlays the content at the bottom.
        SnackbarHost(snack, Modifier.align(Alignment.BottomCenter))
    }

    if (showRemove) {
        // Confirm closes the dialog before calling model.remove, passing onBack so the model
        // decides when to leave the screen.
        AlertDialog(
            onDismissRequest = { showRemove = false },
            confirmButton = {
                TextButton(onClick = { showRemove = false; model.remove(onBack) }) { Text("Remove") }
            },
            dismissButton = {
                TextButton(onClick = { showRemove = false }) { Text("Cancel") }
            },
            title = { Text("Remove offer?") },
            text = { Text("This offer will be removed.") },
        )
    }
}
