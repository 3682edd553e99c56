/*
 * Publishes printers to the Android print framework for one discovery session. It first shows the
 * list cached as JSON in preferences, or a single built-in printer if that cache is empty or fails
 * to parse. When the preferences are configured, it then fetches a fresh list from the hub off the
 * main thread. Every remote printer becomes a PrinterInfo through buildAndroidPrinterInfo, which
 * maps its status text and attaches fixed capabilities. Fetches run in a session scope that
 * onDestroy cancels, and successful fetches overwrite the cached JSON.
 */
package com.example.piprint.printservice

import android.print.PrintAttributes
import android.print.PrinterCapabilitiesInfo
import android.print.PrinterId
import android.print.PrinterInfo
import android.printservice.PrinterDiscoverySession

import com.example.piprint.data.PiPrintPreferences
import com.example.piprint.network.PiPrintApiClient
import com.example.piprint.network.RemotePrinter

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Handles printer discovery for the PiPrint service.
 * Discovers network printers available through the Raspberry Pi hub.
 */
class PiPrinterDiscoverySession(private val service: PiPrintService) : PrinterDiscoverySession() {

    /**
     * SupervisorJob keeps one failed fetch from cancelling the scope's other launches.
     * Main.immediate runs addPrinters and the preference writes after withContext back on the main
     * thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val prefs = PiPrintPreferences(service)

    override fun onStartPrinterDiscovery(priorityList: MutableList<PrinterId>) {
        // Publishing cached or fallback printers first gives the framework something to show
        // before the network call finishes.
        val initialPrinters = loadCachedOrFallbackPrinters()
        publishPrinters(initialPrinters)

        if (prefs.isConfigured) {
            scope.launch {
                val result = withContext(Dispatchers.IO) {
                    PiPrintApiClient.fetchPrinters(prefs.hubUrl, prefs.apiKey)
                }
                // A failed fetch leaves the initial list in place. An empty result is also
                // skipped, so the cache keeps the last non-empty list.
                result.getOrNull()?.let { (printers, rawJson) ->
                    if (printers.isNotEmpty()) {
                        prefs.cachedPrintersJson = rawJson
                        publishPrinters(printers)
                    }
                }
            }
        }
    }

    override fun onStopPrinterDiscovery() {
    }

    /**
     * Because of this, every known printer is re-added rather than only printerIds, and another
     * hub fetch is launched.
     */
    override fun onValidatePrinters(printerIds: MutableList<PrinterId>) {
        // Validation simply reruns discovery
        onStartPrinterDiscovery(printerIds)
    }

    override fun onStartPrinterStateTracking(printerId: PrinterId) {
        val currentPrinters = loadCachedOrFallbackPrinters()
        // The match is on localId. An unknown id gets a synthesized printer whose name replaces
        // underscores with spaces, so "HP_LaserJet" shows as "HP LaserJet".
        val target = currentPrinters.find { it.id == printerId.localId } 
            ?: RemotePrinter(printerId.localId, printerId.localId.replace("_", " "), "Ethernet Printer via Raspberry Pi Hub", "Raspberry Pi (eth0)", "idle", colorSupported = true, duplexSupported = true, available = true)
            
        addPrinters(listOf(buildAndroidPrinterInfo(target)))

        // Also refresh real-time status over background thread
        if (prefs.isConfigured) {
            scope.launch {
                val result = withContext(Dispatchers.IO) {
                    PiPrintApiClient.fetchPrinters(prefs.hubUrl, prefs.apiKey)
                }
                result.getOrNull()?.let { (printers, rawJson) ->
                    prefs.cachedPrintersJson = rawJson
                    // If the tracked id is missing, the first fetched printer is published under
                    // its own id instead.
                    val updated = printers.find { it.id == printerId.localId } ?: printers.firstOrNull()
                    if (updated != null) {
                        addPrinters(listOf(buildAndroidPrinterInfo(updated)))
                    }
                }
            }
        }
    }

    override fun onStopPrinterStateTracking(printerId: PrinterId) {
    }

    override fun onDestroy() {
        scope.cancel()
    }

    private fun loadCachedOrFallbackPrinters(): List<RemotePrinter> {
        // Any exception from parsing becomes an empty list, which falls through to the fallback
        // printer.
        val cached = runCatching { PiPrintApiClient.parsePrintersJson(prefs.cachedPrintersJson) }.getOrDefault(emptyList())
        if (cached.isNotEmpty()) return cached

        return listOf(
            RemotePrinter(
                id = "Brother_MFC_L8900CDW",
                name = "Brother MFC-L8900CDW (PiPrint)",
                description = "Connected to ${prefs.hubUrl}",
                location = "Raspberry Pi USB",
                status = "idle",
                colorSupported = true,
                duplexSupported = true,
                available = true
            )
        )
    }

    private fun publishPrinters(remotePrinters: List<RemotePrinter>) {
        val androidPrinters = remotePrinters.map { buildAndroidPrinterInfo(it) }
        addPrinters(androidPrinters)
    }

    private fun buildAndroidPrinterInfo(remote: RemotePrinter): PrinterInfo {
        val id = service.generatePrinterId(remote.id)
        
        // The match ignores case, so "Offline" maps to unavailable. Any unrecognised text,
        // including an empty string, is treated as idle.
        val androidStatus = when (remote.status.lowercase()) {
            "printing", "processing" -> PrinterInfo.STATUS_BUSY
            "offline", "stopped" -> PrinterInfo.STATUS_UNAVAILABLE
            else -> PrinterInfo.STATUS_IDLE
        }

        // Media and resolution options are the same for every printer, with Letter and 300 DPI as
        // the defaults.
        val capabilities = PrinterCapabilitiesInfo.Builder(id)
            .addMediaSize(PrintAttributes.MediaSize.NA_LETTER, true)
            .addMediaSize(PrintAttributes.MediaSize.ISO_A4, false)
            .addMediaSize(PrintAttributes.MediaSize.NA_LEGAL, false)
            .addMediaSize(PrintAttributes.MediaSize.NA_INDEX_4X6, false)
            .addResolution(PrintAttributes.Resolution("300dpi", "Standard (300 DPI)", 300, 300), true)
            .addResolution(PrintAttributes.Resolution("600dpi", "High Quality (600 DPI)", 600, 600), false)
            .setColorModes(
                if (remote.colorSupported) PrintAttributes.COLOR_MODE_COLOR or PrintAttributes.COLOR_MODE_MONOCHROME
                else PrintAttributes.COLOR_MODE_MONOCHROME,
                if (remote.colorSupported) PrintAttributes.COLOR_MODE_COLOR else PrintAttributes.COLOR_MODE_MONOCHROME
            )
            .setDuplexModes(
                if (remote.duplexSupported) PrintAttributes.DUPLEX_MODE_LONG_EDGE or PrintAttributes.DUPLEX_MODE_SHORT_EDGE or PrintAttributes.DUPLEX_MODE_NONE
                else PrintAttributes.DUPLEX_MODE_NONE,
                PrintAttributes.DUPLEX_MODE_NONE
            )
            .setMinMargins(PrintAttributes.Margins.NO_MARGINS)
            .build()

        // The status from the when block and the capabilities built above are combined under the
        // same PrinterId.
        return PrinterInfo.Builder(id, remote.name, androidStatus)
            .setDescription(remote.description)
            .setCapabilities(capabilities)
            .build()
    }
}
