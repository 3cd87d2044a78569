package com.calbeto.vistaro.data.api

import java.util.concurrent.TimeUnit

import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Builds the Retrofit client. [tokenProvider] returns the stored bearer token (or null); every request
 * carries it, and a 401 on an authenticated request triggers [onUnauthorized].
 *
 * [buildNumber] is stamped on every call as the X-Vistaro-Build header.
 */
object ApiClient {
    /**
     * The trailing slash is required. Retrofit resolves the relative paths in VistaroApi against
     * this URL, and without the slash the last segment would be dropped.
     */
    private const val BASE_URL = "https://shop.example/wp-json/vistaro/v1/"

    fun create(tokenProvider: () -> String?, buildNumber: Int, onUnauthorized: () -> Unit): VistaroApi {
        // The token is read on every request, so logging in or out takes effect without rebuilding
        // the client.
        val authInterceptor = Interceptor { chain ->
            val token = tokenProvider()
            val request = chain.request().newBuilder().apply {
                header("Accept", "application/json")
                header("X-Vistaro-Build", buildNumber.toString())
                if (token != null) {
                    // The token goes out both as a standard bearer header and as a custom header.
                    header("Authorization", "Bearer $token")
                    header("X-Vistaro-Token", token)
                }
            }.build()
            val response = chain.proceed(request)
            // Fires only when a token was sent, so a rejected login on a public endpoint never
            // triggers it. The 401 response is still returned to the caller afterwards.
            if (response.code == 401 && token != null) onUnauthorized()
            response
        }

        val logging = HttpLoggingInterceptor().apply { level = HttpLoggingInterceptor.Level.BASIC }

        val client = OkHttpClient.Builder()
            .addInterceptor(authInterceptor)
            .addInterceptor(logging)
            .connectTimeout(20, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(60, TimeUnit.SECONDS)
            .build()

        return Retrofit.Builder()
            .baseUrl(System.getProperty("vistaro.api") ?: BASE_URL)
            .client(client)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(VistaroApi::class.java)
    }
}
