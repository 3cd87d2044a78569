package com.calbeto.vistaro.util

import com.calbeto.vistaro.data.model.ApiErrorBody
import com.google.gson.Gson
import java.io.IOException
import retrofit2.HttpException

/**
 * A message to show the user for a failed call: the server's `{code,message}` body when it has one,
 * else a text for the HTTP status, a lost connection or any other failure.
 */
fun userMessage(e: Throwable): String = when (e) {
    is HttpException -> {
        val body = try {
            e.response()?.errorBody()?.string()?.let { Gson().fromJson(it, ApiErrorBody::class.java) }
        } catch (_: Exception) {
            null
        }
        body?.message?.takeIf { it.isNotBlank() } ?: when (e.code()) {
            401 -> "Please log in again."
            403 -> "You are not allowed to do that."
            404 -> "Not found."
            in 500..599 -> "The server had a problem. Please try again."
            else -> "Request failed (${e.code()})."
        }
    }
    is IOException -> "No connection. Check your internet and try again."
    else -> e.message?.takeIf { it.isNotBlank() } ?: "Something went wrong."
}
