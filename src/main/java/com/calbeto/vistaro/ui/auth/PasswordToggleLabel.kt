/*
 * Renders the toggle button's text from a shared MutableState, so flipping that state elsewhere
 * recomposes the label between Show and Hide.
 */
package com.calbeto.vistaro.ui.auth

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/** Show/Hide label for the password visibility toggle button. */
internal class PasswordToggleLabel(private val showPassword: MutableState<Boolean>) {
    @Composable
    fun RowScope.Content() {
        Text(if (showPassword.value) "Hide" else "Show")
    }
}
