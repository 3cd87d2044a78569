package com.calbeto.vistaro.ui.feed

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/**
 * The item list of the card's overflow menu. Delete and Block close the menu and open their confirmation;
 * Report closes the menu and runs [onReport] directly.
 */
@Composable
private fun PostCardMenu(
    onDelete: (() -> Unit)?,
    onReport: (() -> Unit)?,
    onBlock: (() -> Unit)?,
    menuOpen: MutableState<Boolean>,
    confirmDelete: MutableState<Boolean>,
    confirmBlock: MutableState<Boolean>,
) {
    // Each item appears only when its action is set.
    onDelete?.let {
        // Delete only closes the menu and sets confirmDelete; onDelete is never called from here.
        DropdownMenuItem(
            text = { Text("Delete") },
            onClick = { menuOpen.value = false; confirmDelete.value = true },
        )
    }
    // Report has no confirmation step: the menu closes first, then the action runs in the same
    // click.
    onReport?.let {
        DropdownMenuItem(
            text = { Text("Report") },
            onClick = { menuOpen.value = false; it() },
        )
    }
    // Block, like Delete, only sets confirmBlock; onBlock is never called from here.
    onBlock?.let {
        DropdownMenuItem(
            text = { Text("Block author") },
            onClick = { menuOpen.value = false; confirmBlock.value = true },
        )
    }
}

/** Builds the content of [PostCard]'s overflow DropdownMenu. */
internal fun postCardMenuContent(
    onDelete: (() -> Unit)?,
    onReport: (() -> Unit)?,
    onBlock: (() -> Unit)?,
    menuOpen: MutableState<Boolean>,
    confirmDelete: MutableState<Boolean>,
    confirmBlock: MutableState<Boolean>,
): @Composable ColumnScope.() -> Unit = {
    PostCardMenu(onDelete, onReport, onBlock, menuOpen, confirmDelete, confirmBlock)
}
