/*
 * Shows a tabbed list of contests in Compose, with state held in ContestListViewModel: items,
 * selected tab, loading, loadedOnce and a one-shot message. On entering composition the screen
 * reloads, then pages further whenever scrolling nears the list's end. Below a brand and search
 * header and a tab chip row, the lazy list holds a hero, an empty state or cards, and a loading
 * footer. Messages surface as a snackbar and are then cleared.
 */
package com.calbeto.vistaro.ui.contest

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.calbeto.vistaro.ui.common.BrandMark
import com.calbeto.vistaro.ui.common.ChipRow
import com.calbeto.vistaro.ui.common.EmptyState
import com.calbeto.vistaro.ui.search.SearchButton

@Composable
fun ContestListScreen(
    onOpenContest: (Long) -> Unit,
    onSearch: () -> Unit,
    model: ContestListViewModel = viewModel(),
) {
    val listState = rememberLazyListState()
    val snackbarHostState = remember { SnackbarHostState() }

    // Keyed on Unit, so it reloads once each time the screen enters composition, not on
    // recomposition.
    LaunchedEffect(Unit) { model.reload() }

    LaunchedEffect(model.message) {
        model.message?.let {
            // showSnackbar suspends until the snackbar is dismissed or times out, so clearing
            // happens only afterwards; that keeps message non-null and paging paused while it
            // shows.
            snackbarHostState.showSnackbar(it)
            model.clearMessage()
        }
    }

    // True once the last visible item is within three of the end of the list.
    val nearEnd by remember {
        derivedStateOf {
            val info = listState.layoutInfo
            // -1 when nothing is laid out yet, so an empty layout never counts as near the end.
            val lastVisible = info.visibleItemsInfo.lastOrNull()?.index ?: -1
            // totalItemsCount includes the hero and any footer; with 23 items, a last visible
            // index of 20 gives 20 >= 20, so it is true.
            lastVisible >= 0 && lastVisible >= info.totalItemsCount - 3
        }
    }
    // Runs when nearEnd changes and again when a load ends, so a list still near its end after a
    // page (or while one was loading) asks for the next. After a failure it waits until the message
    // has been shown.
    LaunchedEffect(nearEnd, model.loading, model.message) { if (nearEnd && model.message == null) model.loadMore() }

    Box(Modifier.fillMaxSize()) {
        Column(Modifier.fillMaxSize()) {
            Row(
                Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                BrandMark(Modifier.weight(1f))
                SearchButton(onClick = onSearch)
            }

            ChipRow(
                items = ContestTab.entries,
                selected = model.tab,
                label = { it.label },
                onSelect = { model.selectTab(it) },
            )

            LazyColumn(
                Modifier.weight(1f).fillMaxWidth(),
                listState,
                contentPadding = PaddingValues(top = 8.dp, bottom = 24.dp),
            ) {
                item { VistaroHero() }

                // Requiring loadedOnce and no load in progress keeps the empty state from flashing
                // before the first result arrives.
                if (model.items.isEmpty() && model.loadedOnce && !model.loading) {
                    item {
                        val title = when (model.tab) {
                            ContestTab.Running -> "No contest is running right now"
                            ContestTab.Upcoming -> "No contest is coming soon"
                            ContestTab.Mine -> "You have not joined a contest yet"
                            ContestTab.Ended -> "No contest has ended yet"
                        }
                        EmptyState("\uD83C\uDFC6", title, "Check back soon. New contests arrive often.")
                    }
                }

                // Keys by id keep card state and scroll position stable as pages append; Compose
                // requires these ids to be unique.
                items(model.items, key = { it.id }) { contest ->
                    ContestCard(contest) { onOpenContest(contest.id) }
                }

                // This footer also adds to totalItemsCount, which the nearEnd check reads.
                if (model.loading) {
                    item { LoadingMore() }
                }
            }
        }

        // Placed last in the Box and bottom-aligned, so it draws over the list.
        SnackbarHost(
            hostState = snackbarHostState,
            modifier = Modifier.align(Alignment.BottomCenter),
        )
    }
}
