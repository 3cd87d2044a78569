package com.calbeto.vistaro.ui.community

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.calbeto.vistaro.ui.common.BrandMark
import com.calbeto.vistaro.ui.common.EmptyState
import com.calbeto.vistaro.ui.common.PillTabs
import com.calbeto.vistaro.ui.search.SearchButton
import kotlinx.coroutines.delay

/** The community tab: header, tab filter, a search bar on the Discover tab and a paged list of
 *  communities. Tapping a card opens its detail. */
@Composable
fun CommunityListScreen(
    onOpenCommunity: (Long) -> Unit,
    onSearch: () -> Unit,
    vm: CommunityListViewModel = viewModel(),
) {
    val listState = rememberLazyListState()
    val snackbar = remember { SnackbarHostState() }
    // Loads only when the view model has no data yet, so coming back to this screen keeps the list
    // and its scroll position instead of refetching.
    LaunchedEffect(Unit) { if (!vm.loadedOnce) vm.reload() }
    // Debounced search — restarts on each keystroke and waits 400ms before querying.
    LaunchedEffect(vm.query) { if (vm.loadedOnce) { delay(400); vm.reload() } }
    // showSnackbar suspends until the snackbar is dismissed, so the message is cleared only
    // afterwards. A new message restarts this effect and cancels the one showing.
    LaunchedEffect(vm.message) { vm.message?.let { snackbar.showSnackbar(it); vm.clearMessage() } }

    // Infinite scroll — the next page is loaded once the last rendered item is within
    // three items of the end of the list.
    val nearEnd by remember {
        derivedStateOf {
            val info = listState.layoutInfo
            // Gives -1 before anything is laid out. The lastVisible >= 0 check stops an empty list
            // from counting as near the end, since -1 >= 0 - 3 would otherwise hold.
            val lastVisible = info.visibleItemsInfo.lastOrNull()?.index ?: -1
            // totalItemsCount includes the spinner and empty-state rows. With 20 rows, visible
            // index 17 or higher counts as near the end.
            lastVisible >= 0 && lastVisible >= info.totalItemsCount - 3
        }
    }
    // Runs when nearEnd changes and again when a load ends, so a list still near its end after a
    // page (or while one was loading) asks for the next. After a failure it waits until the message
    // has been shown.
    LaunchedEffect(nearEnd, vm.loading, vm.message) { if (nearEnd && vm.message == null) vm.loadMore() }

    Box(Modifier.fillMaxSize()) {
        Column(Modifier.fillMaxSize()) {
            Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 10.dp),
                horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                BrandMark(Modifier.weight(1f))
                SearchButton(onSearch)
            }

            PillTabs(
                tabs = CommunityTab.entries.map { it.label },
                selected = CommunityTab.entries.indexOf(vm.tab),
                onSelect = { vm.selectTab(CommunityTab.entries[it]) },
                modifier = Modifier.fillMaxWidth().padding(horizontal = 14.dp),
            )

            if (vm.tab == CommunityTab.Discover) {
                OutlinedTextField(
                    value = vm.query,
                    onValueChange = { vm.query = it.take(40) },
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 8.dp),
                    placeholder = { Text("Search in communals", fontSize = 13.5.sp) },
                    singleLine = true, shape = RoundedCornerShape(28.dp),
                )
            }

            LazyColumn(
                state = listState,
                modifier = Modifier.weight(1f).fillMaxWidth(),
                contentPadding = PaddingValues(top = 6.dp, bottom = 24.dp),
            ) {
                // Requiring loadedOnce and !loading keeps the empty state from flashing before the
                // first fetch returns.
                if (vm.items.isEmpty() && vm.loadedOnce && !vm.loading) {
                    item { when (vm.tab) {
                        CommunityTab.Discover -> EmptyState("🔍", "No community found", "Try another name, shop or city.")
                        CommunityTab.Joined -> EmptyState("👋", "You have not joined a community yet", "Open the Discover tab and join one.")
                        CommunityTab.Managed -> EmptyState("🏘", "You do not manage a community", "Anyone can open one. Go to your Profile and tap \"Create a community\".")
                    } }
                }
                // Keys must be unique; Compose rejects duplicate ids.
                items(vm.items, key = { it.id }) { c ->
                    CommunityCard(c) { onOpenCommunity(c.id) }
                }
                if (vm.loading) {
                    item { CircularProgressIndicator(Modifier.padding(20.dp).size(26.dp), strokeWidth = 2.dp) }
                }
            }
        }
        SnackbarHost(snackbar, Modifier.align(Alignment.BottomCenter))
    }
}
