/*
 * Plain JUnit checks of the blocking client against a PiPrintHub, with no Android runtime
 * involved.
 */
package com.example.piprint

import com.example.piprint.network.PiPrintApiClient
import com.example.piprint.stubs.PiPrintHub
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import java.net.ConnectException

class PiPrintApiClientTest {
    private val hub = PiPrintHub(0, "secret")

    @Test
    fun `hub errors are failures with the hub's message, and cached printers JSON reads back`() {
        val (printers, rawJson) = PiPrintApiClient.fetchPrinters(hub.url(), "secret").getOrThrow()
        // The raw JSON the client returns, which is what gets cached, parses back to the same
        // printers.
        assertEquals(printers, PiPrintApiClient.parsePrintersJson(rawJson))
        assertEquals(listOf(true, false), printers.map { it.isDefault })
        // An empty string throws, which is why the screen reads the cache inside runCatching.
        assertThrows(Exception::class.java) { PiPrintApiClient.parsePrintersJson("") }
        // The hub's error text and status code become the failure's message.
        assertEquals("Invalid API key (HTTP 401)", PiPrintApiClient.fetchJobs(hub.url(), "wrong").exceptionOrNull()?.message)
        hub.stop()
        // After the stop, the connection error comes back unchanged, because the client wraps only
        // HTTP error answers.
        assertTrue(PiPrintApiClient.fetchPrinters(hub.url(), "secret").exceptionOrNull() is ConnectException)
    }
}
