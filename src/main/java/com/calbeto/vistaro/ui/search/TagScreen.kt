/*
 * Shows a three-column grid of posts for one hashtag and reads the posts, loading, message and
 * hasMore state from a TagViewModel. Loading starts whenever the tag changes. A derived flag
 * watches the grid's scroll position and asks the view model for the next page as the viewport
 * nears the last items. The grid appears only once posts exist; before that a spinner or a message
 * fills the screen. Each tile shows a thumbnail or, without one, the caption text.
 */
package com.calbeto.vistaro.ui.search

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import coil.compose.AsyncImage
import com.calbeto.vistaro.data.model.Post
import com.calbeto.vistaro.ui.common.LoadingBox
import com.calbeto.vistaro.ui.common.VistaroHeader
import com.calbeto.vistaro.ui.theme.vistaroMuted
import com.calbeto.vistaro.ui.theme.vistaroTint

/** A hashtag feed: a grid of this hashtag's posts, loading more near the end; tap a tile for the post. */
@Composable
fun TagScreen(tag: String, onBack: () -> Unit, onOpenPost: (Long) -> Unit, vm: TagViewModel = viewModel()) {
    val grid = rememberLazyGridState()
    // Keyed on tag, so loading reruns when the screen is shown for a different hashtag but not on
    // ordinary recomposition.
    LaunchedEffect(tag) { vm.load(tag) }
    // remember plus derivedStateOf means readers recompose only when the boolean flips, not on
    // every scroll frame that changes layoutInfo.
    val nearEnd by remember {
        derivedStateOf {
            val info = grid.layoutInfo
            val last = info.visibleItemsInfo.lastOrNull()?.index ?: -1
            // totalItemsCount includes the trailing loader cell while more pages remain, so with 30
            // posts (31 items) this turns true once index 27 is visible. The last >= 0 check keeps
            // an empty, unlaid-out grid from counting as near the end.
            last >= 0 && last >= info.totalItemsCount - 4
        }
    }
    // The effect restarts only when nearEnd changes, so staying near the end does not call more
    // again until the flag turns false and back to true, for example after a new page grows
    // totalItemsCount.
    LaunchedEffect(nearEnd) { if (nearEnd && vm.hasMore) vm.more() }

    Column(Modifier.fillMaxSize()) {
        VistaroHeader(title = "#${tag}", onBack = onBack)
        when {
            // Checked first, so posts already shown stay visible while a later page loads or
            // fails; loading and message decide the screen only while the list is empty.
            vm.posts.isNotEmpty() -> LazyVerticalGrid(
                state = grid, columns = GridCells.Fixed(3),
                verticalArrangement = Arrangement.spacedBy(3.dp), horizontalArrangement = Arrangement.spacedBy(3.dp),
                modifier = Modifier.fillMaxSize(),
            ) {
                // Keying by post id keeps each tile's identity when pages are appended; lazy grid
                // keys must be unique, so the same id twice would throw.
                items(vm.posts, key = { it.id }) { p ->
                    Tile(p) { onOpenPost(p.id) }
                }
                // While more pages remain: a spinner, or why the last page failed to load.
                if (vm.hasMore) item(span = { GridItemSpan(maxLineSpan) }) {
                    // A non-null message takes the spinner's place in the footer, showing why the
                    // next page did not arrive.
                    vm.message?.let { Text(it, modifier = Modifier.padding(16.dp), color = vistaroMuted, textAlign = TextAlign.Center) } ?: LoadingBox()
                }
            }
            vm.loading -> LoadingBox()
            else -> Text(
                vm.message ?: "No posts with this hashtag yet.",
                modifier = Modifier.fillMaxWidth().padding(32.dp),
                color = vistaroMuted,
                textAlign = TextAlign.Center,
            )
        }
    }
}

@Composable
private fun Tile(post: Post, onClick: () -> Unit) {
    // Prefers thumbUrl and falls back to imageUrl only when thumbUrl is null; a blank thumbUrl is
    // kept here and then fails the check below.
    val thumb = post.thumbUrl ?: post.imageUrl
    // aspectRatio(1f) makes each tile a square as wide as its column, and the tint shows behind
    // the image while it loads or when there is none.
    Box(Modifier.aspectRatio(1f).background(vistaroTint).clickable(onClick = onClick), contentAlignment = Alignment.Center) {
        if (!thumb.isNullOrBlank()) {
            AsyncImage(model = thumb, contentDescription = post.caption, contentScale = ContentScale.Crop, modifier = Modifier.fillMaxSize())
        } else {
            // With no usable image, up to five lines of caption fill the tile, and a null caption
            // leaves a plain tinted square.
            Text(post.caption ?: "", modifier = Modifier.padding(6.dp), fontSize = 11.sp, maxLines = 5, overflow = TextOverflow.Ellipsis)
        }
    }
}
