/*
 * Robolectric Compose tests that launch MainActivity against a local PiPrintHub and drive the
 * screen as a user would, by clicking, typing and sending pairing links. Prefs are paired with the
 * hub before the activity starts, each check waits with awaitMain while requests run off the main
 * thread, and the hub is stopped after every test.
 */
package com.example.piprint

import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.print.PageRange
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintDocumentInfo
import android.print.PrintJobInfo
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.test.platform.app.InstrumentationRegistry
import com.example.piprint.network.PiPrintApiClient
import com.example.piprint.stubs.PiPrintHub
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLog
import java.io.File

@RunWith(AndroidJUnit4::class)
class MainActivityTest {
    /**
     * Built with the same key that pairedPrefs saves, so requests are accepted unless a test
     * changes the key.
     */
    private val hub = PiPrintHub(0, "secret")
    /**
     * Field initialisers run before the rule launches the activity, so the screen starts out
     * already paired.
     */
    private val prefs = pairedPrefs(hub)

    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @After
    fun stopHub() = hub.stop()

    /**
     * Scrolls first because the column scrolls and a button can lie below the visible area.
     */
    private fun click(text: String) = compose.onNodeWithText(text).performScrollTo().performClick()

    /**
     * Matches substrings, so a line is found by its start, for example a job line without its
     * date.
     */
    private fun awaitText(text: String) = awaitMain { compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Delivers the link as a new intent to the running activity, the way a link opened while the
     * app is showing would arrive.
     */
    private fun sendLink(link: String) = compose.activity.run {
        val started = intent
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(this, Intent(Intent.ACTION_VIEW, Uri.parse(link)))
        intent = started // ActivityScenario knows its activity by the intent that started it.
    }

    @Test
    fun `sync shows the hub's printers and recent jobs`() {
        // Queues a job directly on the hub, so the list of recent jobs has one entry to show after
        // the sync.
        PiPrintApiClient.sendTestPage(hub.url(), "secret")
        click("Save and sync")
        awaitText("PiPrint Test Page: queued, 1 copies")
        compose.onNodeWithText("Office Laser (default)").assertExists()
        compose.onNodeWithText("printing · Ethernet (eth0) · colour").assertExists()
    }

    @Test
    fun `a wrong API key shows the hub's refusal`() {
        // Save writes this key to prefs, and the hub's 401 answer then surfaces as the banner's
        // hub error.
        compose.onNodeWithText("API key").performTextReplacement("wrong")
        click("Save and sync")
        awaitText("Hub error: Invalid API key (HTTP 401)")
    }

    @Test
    fun `send test page reports the queued job and lists it`() {
        click("Send test page")
        awaitText("PiPrint Test Page: queued")
        // The test page's own report names the hub's job id and status.
        compose.onNodeWithText("Test page queued! Job: 1 (queued)").assertExists()
    }

    @Test
    fun `refresh shows the PC's status`() {
        click("Refresh")
        // The hub reports the PC as offline with a host, and the test checks that the card prints
        // both.
        awaitText("Host: studio-pc.local, offline")
    }

    @Test
    fun `wake reports the packets sent and the PC's new power state`() {
        click("Wake")
        // The refresh after wake shows the new power state and latency, and the feedback line
        // keeps the formatted action result.
        awaitText("Power: online, latency 1.5 ms")
        compose.onNodeWithText("wake: Magic packets sent (power online, 2 packets sent)").assertExists()
    }

    @Test
    fun `print settings opens Android's print settings`() {
        click("Print settings")
        assertEquals("android.settings.ACTION_PRINT_SETTINGS", shadowOf(compose.activity).nextStartedActivity.action)
    }

    /**
     * Empty url and key parameters raise no dialog. A URL with a trailing slash and an empty key
     * raises one, and confirming it pairs.
     */
    @Test
    fun `a pairing link pairs after OK and keeps a blank key, and one with neither parameter is ignored`() {
        sendLink("piprint://pair?url=&key=")
        assertNull(ShadowAlertDialog.getLatestDialog())
        sendLink("piprint://pair?url=${hub.url()}/&key=")
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        awaitText("Office Laser (default)")
        // The field keeps the trailing slash as the link gave it. Requests still work because the
        // client trims it off.
        compose.onNodeWithText("${hub.url()}/").assertExists()
        // A blank key in the link leaves the saved key in place.
        assertEquals("secret", prefs.apiKey)
    }

    /**
     * Native graphics mode lets the sample page be drawn into a real PDF.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun `the sample page is written as a one-page PDF that prints through the hub`() {
        click("Print sample page")
        // Robolectric has no print spooler: PrintManager.print logs that and returns, so the test
        // plays the spooler with the adapter as launchAndroidPrintDialog makes it.
        assertTrue(ShadowLog.getLogsForTag("PrintManager").any { "android.software.print" in it.msg })
        val adapter = SamplePdfDocumentAdapter(compose.activity, prefs.hubUrl)
        val attributes = PrintAttributes.Builder()
            .setMediaSize(PrintAttributes.MediaSize.NA_LETTER)
            .setMinMargins(PrintAttributes.Margins.NO_MARGINS)
            .build()
        // The layout step must report exactly one page.
        adapter.onLayout(null, attributes, null, object : PrintDocumentAdapter.LayoutResultCallback() {
            override fun onLayoutFinished(info: PrintDocumentInfo, changed: Boolean) = assertEquals(1, info.pageCount)
        }, null)
        val file = File(compose.activity.cacheDir, "sample.pdf")
        ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_CREATE or ParcelFileDescriptor.MODE_WRITE_ONLY).use {
            adapter.onWrite(arrayOf(PageRange.ALL_PAGES), it, null, object : PrintDocumentAdapter.WriteResultCallback() {})
        }
        val pdf = file.readBytes()
        // Checks the "%PDF" header and exactly one page object. The \b boundary keeps "/Type
        // /Pages" out of the count, and ISO_8859_1 maps every byte to a character so binary
        // streams do not break the decode.
        assertEquals(listOf("%PDF", 1), listOf(String(pdf, 0, 4), Regex("/Type /Page\\b").findAll(String(pdf, Charsets.ISO_8859_1)).count()))

        val spooler = TestSpooler(pdf)
        spooler.binder.onPrintJobQueued(spooler.job("sample.pdf", attributes))
        awaitMain { PrintJobInfo.STATE_COMPLETED in spooler.states }
        // The hub received one job whose size matches the written PDF byte for byte.
        assertEquals(pdf.size, hub.jobs.single()["bytes"])
    }
}
