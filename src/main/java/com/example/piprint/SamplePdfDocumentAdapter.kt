/*
 * Renders a one-page PDF test sheet for the Android print framework. onLayout saves the attributes
 * chosen in the print dialog and reports a single-page document. onWrite then draws text onto a
 * page sized from those attributes and streams the PDF to the descriptor the framework supplies.
 * The saved printAttributes is the only state the two callbacks share; if onWrite runs before any
 * layout, it falls back to US Letter.
 */
package com.example.piprint

import android.content.Context
import android.graphics.Color
import android.graphics.Paint
import android.os.Bundle
import android.os.CancellationSignal
import android.os.ParcelFileDescriptor
import android.print.PageRange
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintDocumentInfo
import android.print.pdf.PrintedPdfDocument
import java.io.FileOutputStream

class SamplePdfDocumentAdapter(
    private val context: Context,
    private val hubUrl: String
) : PrintDocumentAdapter() {

    private var printAttributes: PrintAttributes? = null

    override fun onLayout(
        oldAttributes: PrintAttributes?,
        newAttributes: PrintAttributes,
        cancellationSignal: CancellationSignal?,
        callback: LayoutResultCallback,
        extras: Bundle?
    ) {
        // A cancelled layout is reported through onLayoutCancelled and returns before the saved
        // attributes are replaced.
        if (cancellationSignal?.isCanceled == true) {
            callback.onLayoutCancelled()
            return
        }

        printAttributes = newAttributes

        // Let's tell print manager that we have a single page PDF document
        val pdfDocumentInfo = PrintDocumentInfo.Builder("PiPrint_Android_Test_Page.pdf")
            .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT)
            .setPageCount(1)
            .build()

        // Passing true marks the layout as changed on every pass, so the framework treats the
        // content as needing a fresh write even when the attributes are the same.
        callback.onLayoutFinished(pdfDocumentInfo, true)
    }

    override fun onWrite(
        pages: Array<out PageRange>?,
        destination: ParcelFileDescriptor,
        cancellationSignal: CancellationSignal?,
        callback: WriteResultCallback
    ) {
        val attributes = printAttributes ?: PrintAttributes.Builder()
            .setMediaSize(PrintAttributes.MediaSize.NA_LETTER)
            .build()

        // Page size and margins come from these attributes. The finally block closes the document
        // on every path, including the early cancel return.
        val pdfDocument = PrintedPdfDocument(context, attributes)
        try {
            val page = pdfDocument.startPage(0)

            if (cancellationSignal?.isCanceled == true) {
                callback.onWriteCancelled()
                return
            }

            // Draw sample content on PDF page
            val canvas = page.canvas
            val textPaintTitle = Paint().apply {
                color = Color.BLACK
                textSize = 20f
                isFakeBoldText = true
            }
            val textPaintBody = Paint().apply {
                color = Color.DKGRAY
                textSize = 13f
            }

            // Coordinates are PDF points measured from the top-left, and each yOffset is a text
            // baseline, so the title sits at 80 and the body lines at 118, 144 and 170.
            val xOffset = 54f
            var yOffset = 80f

            canvas.drawText("PiPrint Android System PrintService Test", xOffset, yOffset, textPaintTitle)
            yOffset += 38f
            canvas.drawText("Hub Endpoint: $hubUrl", xOffset, yOffset, textPaintBody)
            yOffset += 26f
            canvas.drawText("Sent from Android's native PrintManager dialog", xOffset, yOffset, textPaintBody)
            yOffset += 26f
            canvas.drawText("Routed via Raspberry Pi Wi-Fi -> Ethernet (eth0) -> CUPS", xOffset, yOffset, textPaintBody)

            pdfDocument.finishPage(page)

            // Write PDF to destination
            FileOutputStream(destination.fileDescriptor).use { outputStream ->
                pdfDocument.writeTo(outputStream)
            }

            // The whole document is reported as written whatever pages were requested, which
            // matches the single page declared in onLayout.
            callback.onWriteFinished(arrayOf(PageRange.ALL_PAGES))
        } catch (e: Exception) {
            // Any failure while drawing or writing becomes a failed write carrying the exception
            // message, which can be null.
            callback.onWriteFailed(e.message)
        } finally {
            pdfDocument.close()
        }
    }
}
