/*
 * Checks ApiClient against a MockWebServer whose address goes into the "vistaro.api" system
 * property before each test and is cleared after. api() builds a client with a token supplier that
 * reads the token field, build number 42, and a hook that counts 401 callbacks in unauthorized.
 * The tests check the headers sent along with a token, and that the hook runs only when a token
 * went out. They also check that the server's message still reaches userMessage.
 */
package com.calbeto.vistaro.data

import com.calbeto.vistaro.data.api.ApiClient
import com.calbeto.vistaro.util.userMessage
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The client's rules that every job rests on: its headers, the 401 hook and the error text. */
@RunWith(RobolectricTestRunner::class)
class ApiClientTest {
    private val server = MockWebServer()
    private var token: String? = null
    private var unauthorized = 0

    @Before fun start() {
        server.start()
        System.setProperty("vistaro.api", server.url("/wp-json/vistaro/v1/").toString())
    }

    @After fun stop() {
        System.clearProperty("vistaro.api")
        server.shutdown()
    }

    /**
     * A new client for each call; the lambda reads token when the request is made, so changing the
     * field between calls changes the headers.
     */
    private fun api() = ApiClient.create({ token }, 42, { unauthorized++ })

    @Test fun headersGoOutOnEachRequest() {
        token = "t0k"
        server.enqueue(MockResponse().setBody("""{"ok":true}"""))
        runBlocking { api().logout() }
        val sent = server.takeRequest()
        assertEquals("/wp-json/vistaro/v1/auth/logout", sent.path)
        assertEquals("42", sent.getHeader("X-Vistaro-Build"))
        assertEquals("Bearer t0k", sent.getHeader("Authorization"))
        assertEquals("t0k", sent.getHeader("X-Vistaro-Token"))
    }

    @Test fun unauthorizedFiresOnlyWhenATokenWasSent() {
        val error = """{"code":"bad_login","message":"Wrong password."}"""
        server.enqueue(MockResponse().setResponseCode(401).setBody(error))
        // With token null, the request carries no Authorization header and the hook stays at 0.
        val anonymous = runCatching { runBlocking { api().logout() } }.exceptionOrNull()!!
        assertNull(server.takeRequest().getHeader("Authorization"))
        assertEquals(0, unauthorized)
        assertEquals("Wrong password.", userMessage(anonymous))

        token = "expired"
        server.enqueue(MockResponse().setResponseCode(401).setBody(error))
        runCatching { runBlocking { api().logout() } }
        // The same 401 now comes back on a request that carried a token, so the hook fires once.
        assertEquals(1, unauthorized)
    }
}
