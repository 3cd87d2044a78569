/*
 * Collects an e-mail address and the password, sends them with Graph.api.changeEmail and shows the
 * outcome. Pressing Save clears any old error and launches the call in the dialog's coroutine
 * scope. On success the new user goes first to Graph.updateMe and then to onSaved; on failure
 * userMessage turns the exception into the red line under the fields. The dialog never closes
 * itself: the caller hides it from onSaved or onDismiss, and after a refusal the typed values stay
 * for another try.
 */
package com.calbeto.vistaro.ui.profile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.calbeto.vistaro.data.Graph
import com.calbeto.vistaro.data.model.ChangeEmailRequest
import com.calbeto.vistaro.data.model.Me
import com.calbeto.vistaro.util.userMessage
import kotlinx.coroutines.launch

/**
 * Adds or changes the account e-mail, confirmed by the password. On success the session's user is
 * replaced by the server's reply, which is also handed to [onSaved]. Dismissing discards what was
 * typed.
 */
@Composable
fun ChangeEmailDialog(
    title: String,
    blurb: String,
    onDismiss: () -> Unit,
    onSaved: (Me) -> Unit,
) {
    // This state belongs to the dialog, which leaves composition when it is hidden, so each
    // opening starts with empty fields.
    var email by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }
    // This scope is cancelled when the dialog leaves composition, so a save coroutine still
    // running when the caller hides the dialog is cancelled with it.
    val scope = rememberCoroutineScope()

    // Back, or a tap outside the dialog, calls onDismiss, the same as Cancel.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(blurb)
                // KeyboardType.Email only changes the keyboard shown; this dialog does no format
                // check, so any text is sent after trimming and lowercasing.
                OutlinedTextField(
                    value = email,
                    onValueChange = { email = it },
                    label = { Text("E-mail") },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(
                        keyboardType = KeyboardType.Email
                    ),
                    modifier = Modifier.fillMaxWidth()
                )
                OutlinedTextField(
                    value = password,
                    onValueChange = { password = it },
                    label = { Text("Password") },
                    singleLine = true,
                    visualTransformation = PasswordVisualTransformation(),
                    keyboardOptions = KeyboardOptions(
                        keyboardType = KeyboardType.Password
                    ),
                    modifier = Modifier.fillMaxWidth()
                )
                // Shown only while an error is set.
                error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            }
        },
        confirmButton = {
            TextButton(
                onClick = {
                    error = null
                    scope.launch {
                        try {
                            // E-mail is trimmed and lowercased, as at sign-up.
                            val me = Graph.api.changeEmail(ChangeEmailRequest(email.trim().lowercase(), password))
                            // The session is updated before onSaved runs, so a caller that reads
                            // the session, such as MissingEmailPrompt, already sees the new
                            // address.
                            Graph.updateMe(me)
                            onSaved(me)
                        } catch (e: Exception) {
                            // An HTTP refusal shows the server's message when its body has one; a
                            // lost connection shows a connection text.
                            error = userMessage(e)
                        }
                    }
                }
            ) { Text("Save") }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text("Cancel") }
        }
    )
}
