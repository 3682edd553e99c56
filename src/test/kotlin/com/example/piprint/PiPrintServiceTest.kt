/*
 * Drives PiPrintService through a TestSpooler's binder the way the system spooler would, while a
 * PiPrintHub answers the service's requests. The tests cover printer discovery and tracking,
 * uploading a queued job with its options, failing a job when no hub is paired, and cancelling an
 * uploaded job on the hub.
 */
package com.example.piprint

import android.print.PrintAttributes
import android.print.PrintJobInfo
import android.print.PrinterInfo
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.piprint.network.PiPrintApiClient
import com.example.piprint.stubs.PiPrintHub
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class PiPrintServiceTest {
    private val hub = PiPrintHub(0, "secret")
    private val prefs = pairedPrefs(hub)
    /**
     * Letter paper with default options, for tests where the print options don't matter.
     */
    private val letter = PrintAttributes.Builder().setMediaSize(PrintAttributes.MediaSize.NA_LETTER).build()

    @After
    fun stopHub() = hub.stop()

    @Test
    fun `discovery shows the fallback printer, then the hub's, cached, and tracking an uncached one makes it up first`() {
        val spooler = TestSpooler()
        spooler.binder.createPrinterDiscoverySession()
        spooler.binder.startPrinterDiscovery(mutableListOf())
        // Three printers means the fallback printer plus the hub's two.
        awaitMain { spooler.printers.size == 3 }
        // Discovery cached the hub's printers JSON as it arrived.
        assertTrue(prefs.cachedPrintersJson.contains("Photo_Inkjet"))
        // Clearing the cache makes the printer tracked next unknown to the service.
        prefs.cachedPrintersJson = ""
        // Tracking reports the printer first as the service builds it without data, and then with
        // the hub's state.
        spooler.binder.startPrinterStateTracking(spooler.service.generatePrinterId("Photo_Inkjet"))
        awaitMain { spooler.printers.size == 5 }
        val (idle, busy) = PrinterInfo.STATUS_IDLE to PrinterInfo.STATUS_BUSY
        // The spooler keeps every report, so Photo_Inkjet appears three times, once busy from
        // discovery and then idle and busy from tracking.
        assertEquals(
            listOf("Brother_MFC_L8900CDW" to idle, "Office_Laser" to idle, "Photo_Inkjet" to busy, "Photo_Inkjet" to idle, "Photo_Inkjet" to busy),
            spooler.printers.map { it.id.localId to it.status }
        )
    }

    @Test
    fun `a queued job is uploaded with its options and completed`() {
        // The 15 bytes of this text become the upload size the hub records.
        val spooler = TestSpooler("%PDF-1.4 report".toByteArray())
        // A4 landscape in monochrome with long-edge duplex should reach the hub as "ISO_A4",
        // "landscape", "monochrome" and "long_edge".
        val attributes = PrintAttributes.Builder()
            .setMediaSize(PrintAttributes.MediaSize.ISO_A4.asLandscape())
            .setColorMode(PrintAttributes.COLOR_MODE_MONOCHROME)
            .setDuplexMode(PrintAttributes.DUPLEX_MODE_LONG_EDGE)
            .build()
        spooler.binder.onPrintJobQueued(spooler.job("Report", attributes, printer = "Photo_Inkjet", copies = 2))
        awaitMain { PrintJobInfo.STATE_COMPLETED in spooler.states }
        val job = hub.jobs.single()
        assertEquals(
            listOf("Report.pdf", "Report", "Photo_Inkjet", 2, "monochrome", "long_edge", "ISO_A4", "landscape", 15),
            listOf("filename", "title", "printer_id", "copies", "color_mode", "duplex", "paper_size", "orientation", "bytes").map(job::get)
        )
        // The spooler's tag holds the hub's job id, which is how a later cancel finds the job on
        // the hub.
        assertEquals(job["job_id"], spooler.tag)
        assertEquals(listOf(PrintJobInfo.STATE_STARTED, PrintJobInfo.STATE_COMPLETED), spooler.states)
    }

    @Test
    fun `a job queued before pairing fails before it starts`() {
        // A blank hub URL counts as not paired.
        prefs.hubUrl = ""
        val spooler = TestSpooler()
        spooler.binder.onPrintJobQueued(spooler.job("Report", letter))
        awaitMain { spooler.states.isNotEmpty() }
        // The job fails at once, with no STARTED state before it.
        assertEquals(listOf(PrintJobInfo.STATE_FAILED), spooler.states)
        assertTrue(spooler.error!!.startsWith("PiPrint is not paired yet."))
    }

    @Test
    fun `cancelling an uploaded job cancels it on the hub too`() {
        // The test page gives the hub a real job, and its id becomes the tag of a job that is
        // already started.
        val hubJobId = PiPrintApiClient.sendTestPage(hub.url(), "secret").getOrThrow().jobId
        val spooler = TestSpooler()
        val job = spooler.job("Report", letter, tag = hubJobId).apply { setState(PrintJobInfo.STATE_STARTED) }
        spooler.binder.requestCancelPrintJob(job)
        awaitMain { hub.jobs.single()["status"] == "cancelled" }
        // Cancelling reports only CANCELED to the spooler, while the hub marks its own job as
        // cancelled.
        assertEquals(listOf(PrintJobInfo.STATE_CANCELED), spooler.states)
    }
}
