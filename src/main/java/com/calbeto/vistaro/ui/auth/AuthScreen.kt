/*
 * A single Compose screen shows a login, registration or password-reset form, chosen by an integer
 * mode. The mode and the typed values are held in rememberSaveable state, so they survive activity
 * recreation. The local validation message is held only in remember. The main button checks the
 * fields for the current mode and calls the view model's login, register or sendResetLink only
 * when every check passes. Failures come back through model.error and the reset confirmation
 * through model.forgotMessage. Each mode switch clears the local error, the model error and the
 * forgot message, but it keeps the typed values.
 */
package com.calbeto.vistaro.ui.auth

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.calbeto.vistaro.ui.common.GradientButton
import com.calbeto.vistaro.ui.theme.heroGradient
import com.calbeto.vistaro.ui.theme.vistaroCrimson
import com.calbeto.vistaro.ui.theme.vistaroInk

/**
 * Modes are plain Int values, which rememberSaveable can store without a custom Saver. Every when
 * below falls to else for any value other than 1 or 2, so an unknown mode renders as the login
 * form.
 */
private const val MODE_LOGIN = 0
private const val MODE_REGISTER = 1
private const val MODE_FORGOT = 2

// One '@' after at least one character, no spaces, and a '.' somewhere after the '@' that is not the last character.
private fun looksLikeEmail(e: String): Boolean {
    val at = e.indexOf('@')
    if (at < 1 || e.contains(' ')) return false
    if (e.indexOf('@', at + 1) >= 0) return false
    val dot = e.lastIndexOf('.')
    return dot > at + 1 && dot < e.length - 1
}

@Composable
fun AuthScreen(model: AuthViewModel = viewModel()) {
    var mode by rememberSaveable { mutableStateOf(MODE_LOGIN) }
    var loginId by rememberSaveable { mutableStateOf("") }
    var phone by rememberSaveable { mutableStateOf("") }
    var email by rememberSaveable { mutableStateOf("") }
    var password by rememberSaveable { mutableStateOf("") }
    var confirmPassword by rememberSaveable { mutableStateOf("") }
    var termsAccepted by rememberSaveable { mutableStateOf(false) }
    var isAdult by rememberSaveable { mutableStateOf(false) }
    var showPassword by rememberSaveable { mutableStateOf(false) }
    // The validation message is kept in remember rather than rememberSaveable, so it is dropped on
    // recreation while model.error comes from the view model.
    var localError by remember { mutableStateOf<String?>(null) }
    val uriHandler = LocalUriHandler.current
    // When model.config is null the minimum is 8. The same value feeds both the length check and
    // its error text, so the two always agree.
    val minPassword = model.config?.minPassword ?: 8
    val isRegister = mode == MODE_REGISTER
    val isForgot: Boolean = mode == MODE_FORGOT

    // Box children are drawn in order: the 330dp gradient header is painted first and the
    // scrolling Column is drawn on top of it.
    Box(modifier = Modifier.fillMaxSize().background(Color.White)) {
        // Colourful festive header decor BEHIND the content.
        Box(modifier = Modifier.fillMaxWidth().height(330.dp).background(heroGradient)) {
            // The circles and emoji are placed by fixed dp offsets from the header's top-start
            // corner, not by positions relative to the screen width.
            Box(Modifier.offset(x = 250.dp, y = (-40).dp).size(190.dp).background(Color(0x22FFFFFF), CircleShape))
            Box(Modifier.offset(x = (-50).dp, y = 150.dp).size(150.dp).background(Color(0x1AFFFFFF), CircleShape))
            Text("⭐", fontSize = 30.sp, modifier = Modifier.offset(x = 290.dp, y = 120.dp))
            Text("🎁", fontSize = 28.sp, modifier = Modifier.offset(x = 250.dp, y = 60.dp))
            Text("🎉", fontSize = 26.sp, modifier = Modifier.offset(x = 310.dp, y = 190.dp))
            Text("📱", fontSize = 26.sp, modifier = Modifier.offset(x = 30.dp, y = 215.dp))
        }

        // statusBarsPadding and imePadding come before verticalScroll, so the scroll viewport
        // leaves out the status bar and the keyboard, and scrolling can bring a focused field
        // above the keyboard.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .statusBarsPadding()
                .imePadding()
                .verticalScroll(rememberScrollState())
        ) {
            Column(
                modifier = Modifier.padding(start = 24.dp, top = 28.dp, end = 24.dp, bottom = 26.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Box(
                    modifier = Modifier.size(64.dp).background(Color.White, CircleShape),
                    contentAlignment = Alignment.Center,
                ) { Text("V", color = vistaroCrimson, fontSize = 36.sp, fontWeight = FontWeight.ExtraBold) }
                Text("VISTARO", color = Color.White, fontSize = 36.sp, fontWeight = FontWeight.ExtraBold)
                Text("Share what you bought.\nCelebrate it. Collect stars.", color = Color.White.copy(alpha = 0.92f), fontSize = 16.sp, lineHeight = 22.sp)
            }

            // clip comes before background so the white fill takes the rounded top corners. This
            // card starts below the brand block while the gradient reaches 330dp, so the card's
            // top overlaps the gradient.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(topStart = 34.dp, topEnd = 34.dp))
                    .background(Color.White)
                    .padding(24.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                val title = when (mode) {
                    MODE_REGISTER -> "Create your account"
                    MODE_FORGOT -> "Forgot your password?"
                    else -> "Welcome back"
                }
                Text(title, color = vistaroInk, style = MaterialTheme.typography.titleLarge)

                // Forgot mode shows only the e-mail field. It edits the same email state as the
                // registration form, so a value typed in one form appears in the other.
                if (isForgot) {
                    Text(
                        "Type the e-mail address of your account. " +
                            "We will send you a link. Open the link and choose a new password.",
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    OutlinedTextField(
                        value = email,
                        onValueChange = { email = it.trim().take(120) },
                        label = { Text("Your e-mail address") },
                        modifier = Modifier.fillMaxWidth(),
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
                        singleLine = true,
                    )
                } else {
                    if (isRegister) {
                        OutlinedTextField(
                            value = phone,
                            onValueChange = { phone = it.take(15) },
                            label = { Text("Mobile number") },
                            prefix = { Text("+91 ") },
                            modifier = Modifier.fillMaxWidth(),
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
                            singleLine = true,
                        )
                        OutlinedTextField(
                            value = email,
                            onValueChange = { email = it.trim().take(120) },
                            label = { Text("E-mail address") },
                            supportingText = { Text("We send the password reset link to this address.") },
                            modifier = Modifier.fillMaxWidth(),
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
                            singleLine = true,
                        )
                    } else {
                        // One field takes either a phone number or an e-mail address, and it is
                        // passed to model.login as typed, already trimmed.
                        OutlinedTextField(
                            value = loginId,
                            onValueChange = { loginId = it.trim().take(120) },
                            label = { Text("Mobile number or e-mail") },
                            modifier = Modifier.fillMaxWidth(),
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
                            singleLine = true,
                        )
                    }
                    // The password is neither trimmed nor capped. The Show/Hide toggle flips
                    // showPassword, which also governs the confirm field below.
                    OutlinedTextField(
                        value = password,
                        onValueChange = { password = it },
                        label = { Text("Password") },
                        modifier = Modifier.fillMaxWidth(),
                        visualTransformation = if (showPassword) VisualTransformation.None else PasswordVisualTransformation(),
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                        trailingIcon = {
                            TextButton(onClick = { showPassword = !showPassword }) {
                                Text(if (showPassword) "Hide" else "Show")
                            }
                        },
                        singleLine = true,
                    )
                }

                // The confirm field, the age and terms checkboxes and the policy links appear only
                // in register mode. Their state still persists while another mode is shown.
                if (isRegister) {
                    OutlinedTextField(
                        value = confirmPassword,
                        onValueChange = { confirmPassword = it },
                        label = { Text("Type the password again") },
                        modifier = Modifier.fillMaxWidth(),
                        visualTransformation = if (showPassword) VisualTransformation.None else PasswordVisualTransformation(),
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                        singleLine = true,
                    )
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Checkbox(isAdult, { isAdult = it })
                        Text("I am 18 years old or more")
                    }
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Checkbox(termsAccepted, { termsAccepted = it })
                        Text("I accept the Terms and the Privacy Policy")
                    }
                    Row(verticalAlignment = Alignment.Top) {
                        // The URLs are local vals, so the isNullOrBlank check smart-casts them to
                        // String inside each if. A link button appears only when the config gives
                        // a non-blank URL.
                        val termsUrl = model.config?.termsUrl
                        val privacyUrl = model.config?.privacyUrl
                        if (!termsUrl.isNullOrBlank()) {
                            TextButton(
                                onClick = { uriHandler.openUri(termsUrl) },
                            ) { Text("Read the Terms") }
                        }
                        if (!privacyUrl.isNullOrBlank()) {
                            TextButton(
                                onClick = { uriHandler.openUri(privacyUrl) },
                            ) { Text("Read the Privacy Policy") }
                        }
                    }
                }
                (localError ?: model.error)?.let {
                    // Only one error is shown. The local validation message takes precedence over
                    // model.error, and the button click clears both before checking again.
                    Text(it, color = MaterialTheme.colorScheme.error)
                }
                if (isForgot) {
                    // The reset confirmation is shown only in forgot mode, and the forgot branch
                    // clears it before each new send.
                    model.forgotMessage?.let {
                        Text(it, color = MaterialTheme.colorScheme.primary)
                    }
                }
                val buttonText = when (mode) {
                    MODE_REGISTER -> "Create account"
                    MODE_FORGOT -> "Send reset link"
                    else -> "Log in"
                }
                // The button is disabled while model.loading is true, so further taps do nothing
                // until the current request ends. In the click, the when takes the first failing
                // check in order and sets only that message.
                GradientButton(
                    text = buttonText,
                    onClick = {
                        localError = null
                        model.clearError()
                        val digits = phone.filter(Char::isDigit)
                        when {
                            // clearForgot runs before validation, so an old confirmation never
                            // stays next to a new error. The email is already trimmed on input,
                            // and the extra trim matches the other callers.
                            isForgot -> {
                                model.clearForgot()
                                if (!looksLikeEmail(email.trim())) {
                                    localError = "Please type the e-mail address of your account."
                                } else {
                                    model.sendResetLink(email)
                                }
                            }
                            // Only digits are counted. For example, "98765 43210" gives 10 digits
                            // and passes, and "+91 98765" gives 7 and fails. There is no upper
                            // limit beyond the 15-character cap on input.
                            isRegister && digits.length < 10 -> localError = "Please type your 10-digit mobile number."
                            isRegister && !looksLikeEmail(email.trim()) -> localError = "Please type a valid e-mail address."
                            // An empty password gets its own message before the length rule. With
                            // minPassword 8, "abc" passes this check and fails the next one.
                            isRegister && password.isEmpty() -> localError = "Please type your password."
                            isRegister && password.length < minPassword ->
                                localError = "Choose a password with at least $minPassword characters."
                            isRegister && password != confirmPassword ->
                                localError = "The two passwords do not match."
                            isRegister && !termsAccepted -> localError = "Please accept the Terms and Privacy Policy."
                            isRegister && !isAdult -> localError = "VISTARO is for people aged 18 and above."
                            // register receives the raw phone text, not the filtered digits,
                            // together with the two flags, which are already known to be true
                            // here.
                            isRegister -> model.register(phone, email, password, termsAccepted, isAdult)
                            // Login mode reaches this point only when isForgot and isRegister are
                            // both false. Because loginId is trimmed as it is typed, blank here
                            // means empty.
                            loginId.isBlank() -> localError = "Please type your mobile number or e-mail address."
                            password.isEmpty() -> localError = "Please type your password."
                            else -> model.login(loginId, password)
                        }
                    },
                    enabled = !model.loading,
                    loading = model.loading,
                    modifier = Modifier.fillMaxWidth(),
                )
                // The forgot link appears only in login mode. loginId is copied into email only
                // when it passes looksLikeEmail, so a typed phone number is left behind.
                if (mode == MODE_LOGIN) {
                    TextButton(
                        onClick = {
                            // Carry a typed e-mail over to the Forgot form.
                            if (looksLikeEmail(loginId.trim())) email = loginId.trim()
                            mode = MODE_FORGOT
                            localError = null
                            model.clearError()
                            model.clearForgot()
                        },
                        modifier = Modifier.align(Alignment.CenterHorizontally),
                    ) {
                        Text("Forgot the password?")
                    }
                }
                // From register or forgot mode this goes to login, and from login it goes to
                // register. All typed fields keep their values across the switch.
                TextButton(
                    onClick = {
                        mode = if (mode == MODE_REGISTER || mode == MODE_FORGOT) MODE_LOGIN else MODE_REGISTER
                        localError = null
                        model.clearError()
                        model.clearForgot()
                    },
                    modifier = Modifier.align(Alignment.CenterHorizontally),
                ) {
                    // The label describes where the toggle leads from the current mode.
                    Text(
                        when (mode) {
                            MODE_REGISTER -> "I already have an account. Log in"
                            MODE_FORGOT -> "Back to log in"
                            else -> "New here? Create an account"
                        },
                    )
                }
            }
        }
    }
}
