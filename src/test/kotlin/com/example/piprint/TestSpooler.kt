/*
 * Test helpers shared by the Robolectric tests. awaitMain polls a condition while pumping the main
 * looper, pairedPrefs saves a hub's URL and key, and TestSpooler binds PiPrintService and acts as
 * its client, recording job states, tags, errors and reported printers. It also supplies the PDF
 * bytes a job holds when the service asks for them.
 */
package com.example.piprint

import android.content.Intent
import android.content.pm.ParceledListSlice
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.print.PrintAttributes
import android.print.PrintDocumentInfo
import android.print.PrintJobId
import android.print.PrintJobInfo
import android.print.PrinterId
import android.print.PrinterInfo
import android.printservice.IPrintService
import android.printservice.IPrintServiceClient
import android.printservice.PrintService
import androidx.test.core.app.ApplicationProvider
import com.example.piprint.data.PiPrintPreferences
import com.example.piprint.printservice.PiPrintService
import com.example.piprint.stubs.PiPrintHub
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** Runs the main looper until [condition] holds, while hub requests run on other threads. */
internal fun awaitMain(condition: () -> Boolean) {
    // After 10 seconds, check throws IllegalStateException with "Timed out".
    val deadline = System.currentTimeMillis() + 10_000
    while (!condition()) {
        check(System.currentTimeMillis() < deadline) { "Timed out" }
        // Runs the tasks posted to the main looper, such as results and recompositions, and then
        // sleeps so the request threads can progress.
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
}

/** The app's prefs, paired with [hub] as by the main screen's Save. */
internal fun pairedPrefs(hub: PiPrintHub) = PiPrintPreferences(ApplicationProvider.getApplicationContext()).apply {
    hubUrl = hub.url()
    apiKey = "secret"
}

/** Plays Android's print spooler: binds [PiPrintService] as the system does and records its answers. */
internal class TestSpooler(private val pdf: ByteArray = ByteArray(0)) : IPrintServiceClient.Stub() {
    /**
     * Robolectric creates the service and runs its onCreate.
     */
    val service: PiPrintService = Robolectric.setupService(PiPrintService::class.java)
    /**
     * Binding with the print service action yields the service's IPrintService interface, the same
     * way the system binds it.
     */
    val binder: IPrintService = IPrintService.Stub.asInterface(service.onBind(Intent(PrintService.SERVICE_INTERFACE)))
    val states = mutableListOf<Int>()
    val printers = mutableListOf<PrinterInfo>()
    var tag: String? = null
    var error: String? = null

    init {
        // Registers this object as the client, so the service's callbacks reach the overrides
        // below.
        binder.setClient(this)
    }

    /** A job as the spooler queues it; [tag] stands for one an earlier upload left. */
    fun job(name: String, attributes: PrintAttributes, printer: String = "Office_Laser", copies: Int = 1, tag: String? = null) =
        PrintJobInfo().apply {
            // Each job gets a fresh id and the QUEUED state, with a printer id generated by the
            // service itself so that it matches the service's own ids.
            setId(PrintJobId())
            setState(PrintJobInfo.STATE_QUEUED)
            setPrinterId(service.generatePrinterId(printer))
            setCopies(copies)
            setAttributes(attributes)
            // A null tag stands for a job that has never been uploaded.
            setTag(tag)
            setDocumentInfo(PrintDocumentInfo.Builder(name).build())
        }

    override fun setPrintJobState(id: PrintJobId, state: Int, error: String?): Boolean {
        // Every state is appended in order, while only the last error is kept.
        states += state
        this.error = error
        return true
    }

    override fun setPrintJobTag(id: PrintJobId, tag: String?): Boolean {
        this.tag = tag
        return true
    }

    override fun writePrintJobData(fd: ParcelFileDescriptor, id: PrintJobId) {
        // Closing the stream also closes the descriptor, so the reader sees the end of the data.
        // The default empty array makes that data zero bytes long.
        ParcelFileDescriptor.AutoCloseOutputStream(fd).use { it.write(pdf) }
    }

    @Suppress("UNCHECKED_CAST")
    override fun onPrintersAdded(printers: ParceledListSlice<*>) {
        // Reports are appended as they arrive and a repeated printer is not merged, which lets the
        // discovery test count five entries.
        this.printers += printers.list as List<PrinterInfo>
    }

    /**
     * The remaining callbacks answer with empty results or do nothing, because no test relies on
     * them.
     */
    override fun getPrintJobInfos(): List<PrintJobInfo> = emptyList()
    override fun getPrintJobInfo(id: PrintJobId): PrintJobInfo? = null
    override fun setProgress(id: PrintJobId, progress: Float) {}
    override fun setStatus(id: PrintJobId, status: CharSequence?) {}
    override fun setStatusRes(id: PrintJobId, res: Int, appPackageName: CharSequence?) {}
    override fun onPrintersRemoved(printers: ParceledListSlice<*>) {}
    override fun onCustomPrinterIconLoaded(id: PrinterId, icon: android.graphics.drawable.Icon?) {}
}
