/*
 * Forwards Android print jobs to a network hub. For each queued job it checks pairing, reads the
 * spooled document bytes, maps the job's attributes to string options and uploads everything off
 * the main thread through PiPrintApiClient. The upload result decides whether the job completes or
 * fails. The remote job id is stored as the job's tag so that a later cancel request can pass it
 * on to the hub. Printer discovery is handed to PiPrinterDiscoverySession, and all coroutines
 * share one scope that is cancelled when the service is destroyed.
 */
package com.example.piprint.printservice

import android.os.ParcelFileDescriptor
import android.print.PrintAttributes
import android.printservice.PrintJob
import android.printservice.PrintService
import android.printservice.PrinterDiscoverySession
import com.example.piprint.data.PiPrintPreferences
import com.example.piprint.network.PiPrintApiClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class PiPrintService : PrintService() {
    /**
     * SupervisorJob keeps one failing coroutine from cancelling the others, and the main
     * dispatcher keeps PrintJob state calls on the main thread, which Android requires.
     */
    private val serviceScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    override fun onCreatePrinterDiscoverySession(): PrinterDiscoverySession {
        return PiPrinterDiscoverySession(this)
    }

    override fun onPrintJobQueued(printJob: PrintJob) {
        val preferences = PiPrintPreferences(this)
        // An unpaired service fails the job before it is started, so no upload is tried.
        if (!preferences.isConfigured) {
            printJob.fail("PiPrint is not paired yet. Open the PiPrint app to enter your Raspberry Pi Hub URL and API Key.")
            return
        }

        // Only a job still in the queued state is moved to started; a job in any other state skips
        // this step.
        if (printJob.isQueued) {
            printJob.start()
        }

        val document = printJob.document
        val parcelFileDescriptor = document.data
        if (parcelFileDescriptor == null) {
            printJob.fail("Could not read print document data from Android PrintSpooler.")
            return
        }

        // AutoCloseInputStream closes the descriptor when use closes the stream, and any read
        // exception becomes a failure result instead of being thrown.
        val documentBytesResult = runCatching {
            ParcelFileDescriptor.AutoCloseInputStream(parcelFileDescriptor).use { inputStream ->
                inputStream.readBytes()
            }
        }

        // Copies are raised to at least 1, and a blank document name becomes
        // Android_Print_Job.pdf; for example, report is sent as report.pdf while REPORT.PDF is
        // kept, and the title keeps the name without the added suffix.
        documentBytesResult.fold(
            onSuccess = { pdfBytes ->
                val androidJobInfo = printJob.info
                val printerId = androidJobInfo.printerId?.localId ?: "default"
                val copies = androidJobInfo.copies.coerceAtLeast(1)
                val fileName = document.info.name.ifBlank { "Android_Print_Job.pdf" }
                val rawAttributes = androidJobInfo.attributes

                val colorMode = if (rawAttributes.colorMode == PrintAttributes.COLOR_MODE_MONOCHROME) {
                    "monochrome"
                } else {
                    "color"
                }
                val duplexMode = when (rawAttributes.duplexMode) {
                    // Any duplex value other than long or short edge, including an unset one, is
                    // sent as none.
                    PrintAttributes.DUPLEX_MODE_LONG_EDGE -> "long_edge"
                    PrintAttributes.DUPLEX_MODE_SHORT_EDGE -> "short_edge"
                    else -> "none"
                }
                val mediaSizeId = rawAttributes.mediaSize?.id ?: "NA_LETTER"
                val orientation = when {
                    // Orientation follows the media size alone, so a missing size gives portrait
                    // together with NA_LETTER paper.
                    rawAttributes.mediaSize != null && !rawAttributes.mediaSize!!.isPortrait -> "landscape"
                    else -> "portrait"
                }

                val hubUrl = preferences.hubUrl
                val apiKey = preferences.apiKey

                serviceScope.launch {
                    // The blocking upload runs on the IO dispatcher, and the result is handled
                    // back on the main dispatcher.
                    val uploadResult = withContext(Dispatchers.IO) {
                        PiPrintApiClient.submitPrintJob(
                            baseUrl = hubUrl,
                            apiKey = apiKey,
                            pdfBytes = pdfBytes,
                            filename = if (fileName.endsWith(".pdf", ignoreCase = true)) fileName else "$fileName.pdf",
                            printerId = printerId,
                            title = fileName,
                            copies = copies,
                            colorMode = colorMode,
                            duplexMode = duplexMode,
                            paperSize = mediaSizeId,
                            orientation = orientation
                        )
                    }

                    // The tag is set before the status check, so a failed job still carries its
                    // remote id.
                    uploadResult.fold(
                        onSuccess = { submittedJob ->
                            printJob.setTag(submittedJob.jobId)
                            if (submittedJob.status.equals("failed", ignoreCase = true)) {
                                // A blank hub message falls back to a fixed text.
                                printJob.fail(submittedJob.message.ifBlank { "CUPS failed to print document on Raspberry Pi" })
                            } else {
                                printJob.complete()
                            }
                        },
                        onFailure = { error ->
                            printJob.fail("PiPrint Hub error: ${error.message}")
                        }
                    )
                }
            },
            onFailure = { error ->
                printJob.fail("Failed reading document stream: ${error.message}")
            }
        )
    }

    override fun onRequestCancelPrintJob(printJob: PrintJob) {
        val preferences = PiPrintPreferences(this)
        // The tag is read before cancel so that the remote id is still available for the hub
        // request.
        val remoteJobId = printJob.tag
        printJob.cancel()

        // The hub is skipped when no remote id was recorded or when pairing has since been
        // removed.
        if (!remoteJobId.isNullOrBlank() && preferences.isConfigured) {
            val hubUrl = preferences.hubUrl
            val apiKey = preferences.apiKey
            // The request runs in the background, and its result is ignored.
            serviceScope.launch(Dispatchers.IO) {
                PiPrintApiClient.cancelJob(hubUrl, apiKey, remoteJobId)
            }
        }
    }

    override fun onDestroy() {
        // Cancelling the scope stops any pending upload or cancel coroutines from continuing once
        // the service is gone.
        serviceScope.cancel()
        super.onDestroy()
    }
}
