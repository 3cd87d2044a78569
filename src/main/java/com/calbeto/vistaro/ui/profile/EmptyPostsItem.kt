/*
 * Shows the placeholder text for a profile grid with no posts, picking the message by whether the
 * profile is the viewer's own.
 */
package com.calbeto.vistaro.ui.profile

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.calbeto.vistaro.data.model.PublicUser
import com.calbeto.vistaro.ui.theme.vistaroMuted

private class EmptyPostsItem(private val user: PublicUser) {
    @Composable
    fun LazyGridItemScope.Content() {
        // The owner gets a prompt pointing to the + button, while anyone else sees the short
        // notice; full width plus center alignment keeps it centered.
        Text(
            if (user.isMe) "You have not posted yet. Tap the + button below to share your first purchase."
            else "No posts yet.",
            modifier = Modifier
                .fillMaxWidth()
                .padding(32.dp),
            color = vistaroMuted,
            textAlign = TextAlign.Center,
        )
    }
}
