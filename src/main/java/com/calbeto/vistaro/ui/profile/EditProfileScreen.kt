/*
 * Builds the edit-profile screen as a scrolling Compose form whose fields read and write public
 * properties of EditProfileViewModel directly, so the view model holds the form data while the
 * screen keeps only snackbar state and which dialog is open. On entry it asks the model to fill
 * the form, and it turns any message the model posts into a snackbar before clearing it. A picked
 * image goes to the model as a URI, and a save bumps the shared Graph.feedVersion counter before
 * going back. E-mail and password changes run in dialogs drawn over the form, and password errors
 * travel back into the dialog through a callback chain.
 */
package com.calbeto.vistaro.ui.profile

import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.calbeto.vistaro.data.Graph
import com.calbeto.vistaro.ui.common.Avatar
import com.calbeto.vistaro.ui.common.VistaroHeader

/**
 * Stateful screen: takes the navigation callback and a view model that defaults to the one scoped
 * to the current ViewModelStoreOwner.
 */
@Composable
fun EditProfileScreen(
    onBack: () -> Unit,
    model: EditProfileViewModel = viewModel()
) {
    val context = LocalContext.current
    val snack = remember { SnackbarHostState() }
    // Plain remember, not rememberSaveable, so an open dialog closes after a configuration change
    // while the view model's values stay.
    var showPassword by remember { mutableStateOf(false) }
    var showEmail by remember { mutableStateOf(false) }

    // Keyed on Unit, so fill runs once each time the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { model.fill() }
    // Keyed on the message, so a new message restarts the effect; showSnackbar suspends until the
    // snackbar goes away, and only then is the message cleared, which changes the key to a value
    // the let skips.
    LaunchedEffect(model.message) {
        model.message?.let {
            snack.showSnackbar(it)
            model.clearMessage()
        }
    }

    // The launcher is registered during composition; the picker returns null when the user leaves
    // without choosing, and then nothing is sent to the model.
    val picker = rememberLauncherForActivityResult(
        ActivityResultContracts.PickVisualMedia()
    ) { uri -> if (uri != null) model.changePhoto(context, uri) }

    Box(Modifier.fillMaxSize()) {
        // imePadding lifts the form above the keyboard, and weight(1f) below gives the scrolling
        // column the height left under the header.
        Column(Modifier.fillMaxSize().imePadding()) {
            VistaroHeader(title = "Edit profile", onBack = onBack)
            Column(
                Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(horizontal = 16.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    // A blank display name falls back to "?", so Avatar always receives some text.
                    Avatar(model.me?.photoUrl, model.displayName.ifBlank { "?" }, 72.dp)
                    Column {
                        // ImageOnly keeps videos out of the picker; the button is off while a save
                        // is in progress.
                        OutlinedButton(onClick = {
                            picker.launch(
                                PickVisualMediaRequest(
                                    ActivityResultContracts.PickVisualMedia.ImageOnly
                                )
                            )
                        }, enabled = !model.saving) { Text("Change photo") }
                        // The safe call makes a missing profile behave like a missing photo, so
                        // "Remove photo" appears only when a non-blank photo URL exists.
                        if (!model.me?.photoUrl.isNullOrBlank()) {
                            TextButton(onClick = { model.removePhoto() }) {
                                Text("Remove photo")
                            }
                        }
                    }
                }

                Text("About you", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)

                // Each field truncates in its change handler, so a 45-character paste keeps only
                // the first 40 characters; the other limits are 20, 160, 60, 10, 120 and 200.
                OutlinedTextField(
                    value = model.displayName,
                    onValueChange = { model.displayName = it.take(40) },
                    label = { Text("Display name") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth()
                )
                OutlinedTextField(
                    value = model.username,
                    onValueChange = { model.username = it.take(20) },
                    label = { Text("Username") },
                    supportingText = { Text("Shown on your profile, e.g. your instagram handle") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth()
                )
                OutlinedTextField(
                    value = model.bio,
                    onValueChange = { model.bio = it.take(160) },
                    label = { Text("Bio") },
                    minLines = 2,
                    modifier = Modifier.fillMaxWidth()
                )

                // E-mail: never shown to others.
                Row(
                    Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // weight(1f) takes the spare width and pushes the Add/Change button to the
                    // row's end.
                    Column(Modifier.weight(1f)) {
                        Text("E-mail (never shown to others)", style = MaterialTheme.typography.bodySmall)
                        Text(
                            model.email.ifBlank { "Not added yet" },
                            style = MaterialTheme.typography.bodyLarge
                        )
                    }
                    // The label and the dialog title below both switch on a blank e-mail, so "Add"
                    // pairs with "Add e-mail address".
                    TextButton(onClick = { showEmail = true }) {
                        Text(if (model.email.isBlank()) "Add" else "Change")
                    }
                }

                Text(
                    "Choose what others can see",
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier.padding(top = 8.dp)
                )
                Text(
                    "Your mobile number and e-mail are never shown. " +
                        "Everything below is hidden until you switch it on.",
                    style = MaterialTheme.typography.bodySmall
                )

                // Each FieldWithSwitch pairs a text value with its own visibility flag in the
                // model.
                FieldWithSwitch("City", model.city, { model.city = it.take(60) },
                    model.showCity, { model.showCity = it })

                // Gender chips; tapping the selected chip clears the choice.
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text("Gender", modifier = Modifier.padding(end = 4.dp))
                    // The first item of each pair is the value stored in the model and the second
                    // is the chip label; with gender "male", tapping Male stores "" and tapping
                    // Female stores "female".
                    listOf("male" to "Male", "female" to "Female", "other" to "Other")
                        .forEach { (value, label) ->
                            FilterChip(
                                selected = model.gender == value,
                                onClick = { model.gender = if (model.gender == value) "" else value },
                                label = { Text(label) }
                            )
                        }
                }
                // Gender has no text field, so its visibility switch is laid out by hand instead
                // of through FieldWithSwitch.
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("Show gender", modifier = Modifier.weight(1f))
                    Switch(checked = model.showGender, onCheckedChange = { model.showGender = it })
                }

                // Ten characters is exactly the length of the sample 1995-08-23; this screen only
                // truncates and does not check the format.
                FieldWithSwitch("Birthday (like 1995-08-23)",
                    model.birthday, { model.birthday = it.take(10) },
                    model.showBirthday, { model.showBirthday = it },
                    keyboardType = KeyboardType.Number)
                FieldWithSwitch("Interests",
                    model.interests, { model.interests = it.take(120) },
                    model.showInterests, { model.showInterests = it })
                FieldWithSwitch("Links (Instagram, YouTube...)",
                    model.links, { model.links = it.take(200) },
                    model.showLinks, { model.showLinks = it })

                // The lambda passed to save runs when the model invokes it; incrementing
                // feedVersion there gives anything watching that value a new number, e.g. 4
                // becomes 5, before the screen closes.
                Button(
                    onClick = {
                        model.save {
                            Graph.feedVersion.value = Graph.feedVersion.value + 1
                            onBack()
                        }
                    },
                    enabled = !model.saving,
                    modifier = Modifier.fillMaxWidth()
                ) { Text(if (model.saving) "Saving..." else "Save") }

                OutlinedButton(
                    onClick = { showPassword = true },
                    modifier = Modifier.fillMaxWidth()
                ) { Text("Change password") }

                // Keeps the last button clear of the system navigation bar at the end of the
                // scroll.
                Spacer(Modifier.navigationBarsPadding().padding(bottom = 16.dp))
            }
        }
        // Placed in the Box rather than the Column, so the snackbar overlays the bottom of the
        // form instead of taking layout space.
        SnackbarHost(snack, Modifier.align(Alignment.BottomCenter))
    }

    if (showEmail) {
        // onSaved receives an object carrying the e-mail; orEmpty turns a null into "", so the row
        // shows "Not added yet".
        ChangeEmailDialog(
            title = if (model.email.isBlank()) "Add e-mail address"
                    else "Change e-mail address",
            blurb = "We send the password reset link to this e-mail address. " +
                "Type your password to confirm.",
            onDismiss = { showEmail = false },
            onSaved = { me ->
                model.email = me.email.orEmpty()
                showEmail = false
                Toast.makeText(context, "E-mail saved.", Toast.LENGTH_LONG).show()
            }
        )
    }

    // The dialog is composed only while the flag is true, so closing it discards its typed
    // passwords.
    if (showPassword) {
        ChangePasswordDialog(
            onDismiss = { showPassword = false },
            onSubmit = { current, newPassword, onError ->
                model.changePassword(current, newPassword) { err ->
                    if (err == null) {
                        showPassword = false
                        Toast.makeText(context, "Password changed.", Toast.LENGTH_LONG).show()
                    }
                    // onError is called on every result: a non-null error shows in the still-open
                    // dialog, while null on success clears it as the dialog leaves.
                    onError(err)
                }
            }
        )
    }
}

/**
 * Stateless text field with a "Show on my profile" switch; the value and the flag come from the
 * caller and edits go back only through the callbacks, so any length limit lives in the caller's
 * lambdas.
 */
@Composable
private fun FieldWithSwitch(
    label: String,
    value: String,
    onValue: (String) -> Unit,
    visible: Boolean,
    onVisible: (Boolean) -> Unit,
    keyboardType: KeyboardType = KeyboardType.Text
) {
    Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
        OutlinedTextField(
            value = value,
            onValueChange = onValue,
            label = { Text(label) },
            singleLine = true,
            keyboardOptions = KeyboardOptions(
                keyboardType = keyboardType
            ),
            modifier = Modifier.fillMaxWidth()
        )
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Show on my profile", Modifier.weight(1f), style = MaterialTheme.typography.bodySmall)
            Switch(checked = visible, onCheckedChange = onVisible)
        }
    }
}

/**
 * Password form with its own local state; onSubmit gets the current password, the new one and a
 * callback that sets the error text shown in the dialog.
 */
@Composable
private fun ChangePasswordDialog(
    onDismiss: () -> Unit,
    onSubmit: (String, String, (String?) -> Unit) -> Unit
) {
    // Remembered inside the dialog, so each opening starts with empty fields.
    var current by remember { mutableStateOf("") }
    var newPassword by remember { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }

    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Change password") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedTextField(
                    value = current,
                    onValueChange = { current = it },
                    label = { Text("Current password") },
                    singleLine = true,
                    visualTransformation = PasswordVisualTransformation(),
                    keyboardOptions = KeyboardOptions(
                        keyboardType = KeyboardType.Password
                    ),
                    modifier = Modifier.fillMaxWidth()
                )
                OutlinedTextField(
                    value = newPassword,
                    onValueChange = { newPassword = it },
                    label = { Text("New password") },
                    singleLine = true,
                    visualTransformation = PasswordVisualTransformation(),
                    keyboardOptions = KeyboardOptions(
                        keyboardType = KeyboardType.Password
                    ),
                    modifier = Modifier.fillMaxWidth()
                )
                // Shown only while an error is set, under both fields.
                error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            }
        },
        confirmButton = {
            TextButton(
                onClick = {
                    error = null
                    onSubmit(current, newPassword) { error = it }
                }
            ) { Text("Change") }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text("Cancel") }
        }
    )
}
