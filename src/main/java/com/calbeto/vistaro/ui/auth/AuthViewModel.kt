/*
 * Holds the state of the sign-in, registration and password-reset screens as Compose-observable
 * properties and runs each request on viewModelScope. Login, register and sendResetLink share one
 * loading flag and one error slot. Each call returns early while a request is running, clears
 * error, sets it from the exception's userMessage on failure, and resets loading in finally. A
 * successful login or registration passes the returned token and user to Graph.signedIn. Config is
 * fetched once at construction and stays null if that fetch fails.
 */
package com.calbeto.vistaro.ui.auth

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.calbeto.vistaro.data.Graph
import com.calbeto.vistaro.data.model.Config
import com.calbeto.vistaro.data.model.ForgotRequest
import com.calbeto.vistaro.data.model.LoginRequest
import com.calbeto.vistaro.data.model.RegisterRequest
import com.calbeto.vistaro.util.userMessage
import kotlinx.coroutines.launch

class AuthViewModel : ViewModel() {
    var loading by mutableStateOf(false); private set
    var error by mutableStateOf<String?>(null); private set
    var config by mutableStateOf<Config?>(null); private set

    init {
        // Load the app config; failures are ignored.
        viewModelScope.launch { try { config = Graph.api.config() } catch (_: Exception) {} }
    }

    var forgotMessage by mutableStateOf<String?>(null); private set

    fun clearError() { error = null }
    fun clearForgot() { forgotMessage = null }

    fun login(login: String, password: String) {
        // On the main thread, viewModelScope starts the coroutine immediately, so loading is
        // already true when a second tap reaches this check, and duplicate submissions are dropped
        // rather than queued.
        if (loading) return
        viewModelScope.launch {
            loading = true; error = null
            try {
                val r = Graph.api.login(LoginRequest(login.trim(), password, Graph.deviceId(), Graph.deviceName()))
                Graph.signedIn(r.token, r.user)
            } catch (e: Exception) {
                error = e.userMessage()
            } finally { loading = false }
        }
    }

    fun register(
        mobile: String,
        email: String,
        password: String,
        acceptTerms: Boolean,
        confirm18: Boolean,
    ) {
        if (loading) return
        viewModelScope.launch {
            loading = true; error = null
            try {
                // Email is trimmed and lowercased, as in sendResetLink, while the password is sent
                // unchanged.
                val r = Graph.api.register(
                    RegisterRequest(
                        mobile = mobile.trim(),
                        email = email.trim().lowercase(),
                        password = password,
                        acceptTerms = acceptTerms,
                        confirm18 = confirm18,
                        deviceId = Graph.deviceId(),
                        deviceName = Graph.deviceName(),
                    ),
                )
                Graph.signedIn(r.token, r.user)
            } catch (e: Exception) {
                error = e.userMessage()
            } finally { loading = false }
        }
    }

    fun sendResetLink(email: String) {
        if (loading) return
        viewModelScope.launch {
            loading = true; error = null; forgotMessage = null
            try {
                // A null server message falls back to this fixed text, which does not say whether
                // the address has an account.
                forgotMessage = Graph.api.forgotPassword(ForgotRequest(email.trim().lowercase())).message
                    ?: "If an account matches, we have sent a link to its e-mail address."
            } catch (e: Exception) {
                error = e.userMessage()
            } finally { loading = false }
        }
    }
}
