/*
 * Shows one post, fetched by id through PostViewModel, with a header, the post card and a snackbar
 * for view-model messages. PostCard actions call back into the view model, and delete and block
 * are handed onBack so the view model decides when to leave. The viewer's own posts offer delete;
 * other posts offer report and block instead.
 */
package com.calbeto.vistaro.ui.feed

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.viewmodel.compose.viewModel
import com.calbeto.vistaro.ui.common.LoadingBox
import com.calbeto.vistaro.ui.common.MessageBox
import com.calbeto.vistaro.ui.common.ReportDialog
import com.calbeto.vistaro.ui.common.VistaroHeader
import com.calbeto.vistaro.util.shareText

@Composable
fun PostScreen(
    postId: Long,
    onBack: () -> Unit,
    onOpenProfile: (Long) -> Unit,
    onOpenCommunity: (Long) -> Unit,
    vm: PostViewModel = viewModel()
) {
    val context = LocalContext.current
    val snackbar = remember { SnackbarHostState() }
    var showReport by remember { mutableStateOf(false) }
    // Runs on first composition and again whenever postId changes, so switching posts reloads.
    LaunchedEffect(postId) { vm.load(postId) }
    // Keyed on the message itself: showSnackbar suspends until the snackbar is dismissed, then the
    // message is cleared; a different message cancels and restarts the effect.
    LaunchedEffect(vm.message) { vm.message?.let { snackbar.showSnackbar(it); vm.clearMessage() } }

    Box(Modifier.fillMaxSize()) {
        Column(Modifier.fillMaxSize()) {
            VistaroHeader(title = "Post", onBack = onBack)
            val post = vm.post
            if (post == null) {
                // A null post shows a spinner while loading; otherwise it shows a retry that calls
                // load again with the same id.
                if (vm.loading) LoadingBox() else MessageBox("This post is not available.", "Try again") { vm.load(postId) }
            } else {
                Column(Modifier.verticalScroll(rememberScrollState())) {
                    // Remembered callbacks keep the same lambda instance across recompositions
                    // until one of their keys changes.
                    PostCard(
                        post = post,
                        onStar = remember(vm) { { vm.toggleStar() } },
                        onShare = remember(vm, context) { { vm.share { text -> shareText(context, text) } } },
                        onOpen = remember { {} },
                        onOpenOwner = remember(post, onOpenProfile) { { post.owner?.let { o -> onOpenProfile(o.id) } } },
                        onDelete = if (post.isMine) remember(vm, onBack) { { vm.delete(onBack) } } else null,
                        onOpenCommunity = onOpenCommunity,
                        onReport = if (!post.isMine) ({ showReport = true }) else null,
                        onBlock = if (!post.isMine) remember(vm, onBack) { { vm.block(onBack) } } else null
                    )
                }
            }
        }
        SnackbarHost(snackbar, Modifier.align(Alignment.BottomCenter))
    }

    // The dialog stays while showReport is true; submitting passes reason and note to vm.report
    // and closes it, as dismissing does.
    if (showReport) {
        ReportDialog(
            title = "Report this post",
            onSubmit = remember(vm) { { reason, note -> vm.report(reason, note); showReport = false } },
            onDismiss = remember { { showReport = false } }
        )
    }
}
