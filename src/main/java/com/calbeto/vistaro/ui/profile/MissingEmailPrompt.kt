package com.calbeto.vistaro.ui.profile

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import com.calbeto.vistaro.data.model.Me

/**
 * Asks a signed-in user without an e-mail address to add one. Saving replaces the session's user,
 * whose e-mail then ends the prompt; dismissing hides it until the app is started again.
 */
@Composable
fun MissingEmailPrompt(me: Me) {
    var dismissed by rememberSaveable { mutableStateOf(false) }
    if (me.email.isNullOrBlank() && !dismissed) {
        ChangeEmailDialog(
            title = "Add e-mail address",
            blurb = "We send the password reset link to this e-mail address. " +
                "Type your password to confirm.",
            onDismiss = { dismissed = true },
            onSaved = { dismissed = true },
        )
    }
}
