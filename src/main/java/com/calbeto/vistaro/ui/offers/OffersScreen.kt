/*
 * Renders the offers feed as a header with a button to make an offer, tab chips, and a paged list
 * of offer cards, all drawn from OffersViewModel state read during composition. The model reloads
 * whenever Graph's feed version changes, fetches more as the list nears its end, and reports its
 * one-shot message in a snackbar before clearing it. Making an offer goes straight to the only
 * managed community, or through a picker dialog when there are several. Navigation is left to the
 * three callbacks; the screen itself keeps only the scroll state, the snackbar host and whether
 * the picker is open.
 */
package com.calbeto.vistaro.ui.offers

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel

import com.calbeto.vistaro.data.Graph
import com.calbeto.vistaro.ui.common.BrandMark
import com.calbeto.vistaro.ui.common.ChipRow
import com.calbeto.vistaro.ui.common.EmptyState
import com.calbeto.vistaro.ui.search.SearchButton
import com.calbeto.vistaro.ui.theme.VistaroCrimson
import com.calbeto.vistaro.ui.theme.VistaroInk
import com.calbeto.vistaro.ui.theme.VistaroMuted
import com.calbeto.vistaro.ui.theme.VistaroTint
import com.calbeto.vistaro.ui.theme.brandGradient

@Composable
fun OffersScreen(
    onOpenOffer: (Long) -> Unit,
    onNewOffer: (Long) -> Unit,
    onSearch: () -> Unit,
    model: OffersViewModel = viewModel(),
) {
    // The same list state drives the LazyColumn and the nearEnd check, so that check follows the
    // real scroll position.
    val state = rememberLazyListState()
    val snack = remember { SnackbarHostState() }
    var showPick by remember { mutableStateOf(false) }

    val feedVersion by Graph.feedVersion.collectAsState()
    // A LaunchedEffect runs on first composition and again on each new feedVersion, so the model
    // reloads when the screen first appears and after every change to the feed version.
    LaunchedEffect(feedVersion) { model.reload() }

    // The message is cleared only after showSnackbar returns, so it stays non-null while the
    // snackbar is up, which keeps the loadMore effect below from retrying during that time.
    LaunchedEffect(model.message) {
        model.message?.let { msg -> snack.showSnackbar(msg); model.clearMessage() }
    }

    // True once the last visible row is within three items of the end of the list.
    val nearEnd by remember {
        derivedStateOf {
            val info = state.layoutInfo
            // With nothing laid out yet, last is -1 and nearEnd stays false. totalItemsCount also
            // counts the intro header, the empty state and the spinner. For example, the header
            // plus 10 offers makes 11 items, so nearEnd turns true once index 8 is visible.
            val last = info.visibleItemsInfo.lastOrNull()?.index ?: -1
            last >= 0 && last >= info.totalItemsCount - 3
        }
    }
    // Runs when the list reaches its tail and again when a load ends, so a list still at its tail
    // after a page (or while one was loading) asks for the next. After a failure it waits until the
    // message has been shown.
    LaunchedEffect(nearEnd, model.loading, model.message) { if (nearEnd && model.message == null) model.loadMore() }

    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        Column(Modifier.fillMaxSize()) {
            // Header — brand mark + "Make an offer".
            Row(
                Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The weighted brand mark takes the spare width, which pushes the offer button and
                // search to the end of the row.
                BrandMark(Modifier.weight(1f))
                // The button appears only for a user who manages at least one community.
                if (model.managed.isNotEmpty()) {
                    Box(
                        Modifier.background(brandGradient, RoundedCornerShape(50))
                            .clickable {
                                // With exactly one managed community the dialog is skipped and its
                                // id is used directly.
                                if (model.managed.size == 1) onNewOffer(model.managed[0].id)
                                else showPick = true
                            }
                            .padding(horizontal = 14.dp, vertical = 8.dp),
                    ) {
                        Text("+ Make an offer", color = Color.White, fontSize = 13.sp,
                            fontWeight = FontWeight.ExtraBold)
                    }
                    // This empty Box has only its start padding, so it works as an 8dp gap before
                    // the search button.
                    Box(Modifier.padding(start = 8.dp))
                }
                SearchButton(onSearch)
            }

            // Picking a chip goes through selectTab. The list below simply re-reads model.items
            // and model.tab.
            ChipRow(model.tabs, model.tab, { it.label }, { model.selectTab(it) })

            LazyColumn(
                modifier = Modifier.weight(1f).fillMaxWidth(),
                state = state,
                contentPadding = PaddingValues(bottom = 24.dp, top = 8.dp),
            ) {
                item {
                    Column(Modifier.fillMaxWidth().background(VistaroTint).padding(16.dp)) {
                        Text("OFFERS", color = VistaroCrimson, fontSize = 12.sp, fontWeight = FontWeight.Bold, letterSpacing = 0.4.sp)
                        Spacer(Modifier.height(2.dp))
                        Text("Offers on Vistaro", color = VistaroInk, fontSize = 22.sp, fontWeight = FontWeight.ExtraBold)
                        Spacer(Modifier.height(2.dp))
                        Text("Deals from communities and creators — only inside their communities.",
                            color = VistaroMuted, fontSize = 13.sp)
                    }
                }
                // The empty state needs a finished load with nothing in progress, so before the
                // first load, and during any load, only the spinner shows.
                if (model.items.isEmpty() && model.loadedOnce && !model.loading) {
                    item {
                        EmptyState(
                            emoji = "🏷️",
                            title = when (model.tab) {
                                OfferTab.Running -> "No offer is running right now"
                                OfferTab.Upcoming -> "No offer is coming soon"
                                OfferTab.Official -> "No official offer right now"
                                OfferTab.Mine -> "You have not made an offer yet"
                                OfferTab.Ended -> "No offer has ended recently"
                            },
                            hint = if (model.tab == OfferTab.Mine)
                                "Tap \"Make an offer\" to give your members a deal."
                            else "Join communities to see their offers too.",
                        )
                    }
                }
                // Keying by offer id keeps each card's item identity when the list is reloaded or
                // extended. The lazy list needs these keys to be unique.
                items(model.items, key = { it.id }) { offer ->
                    OfferCard(offer, onClick = { onOpenOffer(offer.id) })
                }
                // The spinner is added as the last item, so it also counts toward totalItemsCount
                // in the nearEnd check.
                if (model.loading) {
                    item {
                        Box(Modifier.fillMaxWidth().padding(12.dp), contentAlignment = Alignment.Center) {
                            CircularProgressIndicator(Modifier.size(22.dp), color = VistaroCrimson, strokeWidth = 2.dp)
                        }
                    }
                }
            }
        }
        // The snackbar host is drawn over the column, pinned to the bottom of the screen.
        SnackbarHost(snack, Modifier.align(Alignment.BottomCenter))
    }

    if (showPick) {
        // The dialog has no confirm action; choosing a community from the list is the
        // confirmation.
        AlertDialog(
            onDismissRequest = { showPick = false },
            confirmButton = {},
            dismissButton = { TextButton({ showPick = false }) { Text("Cancel") } },
            title = { Text("Which community?", fontWeight = FontWeight.Bold) },
            text = {
                Column {
                    // Each button closes the dialog before passing that community's id to
                    // onNewOffer.
                    model.managed.forEach { c ->
                        TextButton({ showPick = false; onNewOffer(c.id) }) { Text(c.name) }
                    }
                }
            },
        )
    }
}
