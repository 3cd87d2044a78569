/*
 * Shows a screen for writing a text post: a length-limited body field, a target picker, an error
 * line and a Post button, all reading and writing state on NewTextPostViewModel. The model loads
 * for the given community on first composition, and pressing Post hands submit a callback that
 * shows the returned message as a long toast, then goes back.
 */
package com.calbeto.vistaro.ui.feed

import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.compose.runtime.LaunchedEffect

import com.calbeto.vistaro.ui.common.GradientButton
import com.calbeto.vistaro.ui.common.HintText
import com.calbeto.vistaro.ui.common.VistaroHeader

/**
 * Compose a text-only post and pick the community it goes to.
 */
@Composable
fun NewTextPostScreen(communityId: Long, onBack: () -> Unit, model: NewTextPostViewModel = viewModel()) {
    val context = LocalContext.current
    // Keyed on communityId, so load runs again only when the id changes, not on every
    // recomposition.
    LaunchedEffect(communityId) { model.load(communityId) }

    // imePadding lifts the whole column above the soft keyboard so the Post button stays reachable
    // while typing.
    Column(Modifier.fillMaxSize().imePadding()) {
        VistaroHeader("Write something", onBack)
        // weight(1f) gives the scrolling form all space left under the header.
        Column(
            modifier = Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            HintText("Share your thoughts about a shop, a product or anything else. No bill or photo is needed for text posts.")
            // An edit that would pass the limit is dropped whole, not truncated: with textMax 500,
            // a paste making 520 characters leaves the body unchanged.
            OutlinedTextField(
                value = model.body,
                // Input beyond the length limit is ignored.
                onValueChange = { text -> if (text.length <= model.textMax) model.body = text },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Your post") },
                supportingText = { Text("${model.body.length}/${model.textMax}.  Use #tags and @friends if you like.") },
                minLines = 6,
            )
            PostTargetSection(model.target, { model.choose(it) })
            model.error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            // enabled and loading both follow model.posting, so they change together while a
            // submit is in progress.
            GradientButton(
                text = "Post",
                onClick = {
                    model.submit { message ->
                        Toast.makeText(context, message, Toast.LENGTH_LONG).show()
                        // onBack runs inside the submit callback, so the screen closes only after
                        // submit reports a message.
                        onBack()
                    }
                },
                enabled = !model.posting,
                loading = model.posting,
                modifier = Modifier.fillMaxWidth(),
            )
            // Adds the navigation bar inset plus 16dp below the button so it can scroll clear of
            // the system bar.
            Spacer(Modifier.navigationBarsPadding().height(16.dp))
        }
    }
}
