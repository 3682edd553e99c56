/*
 * Sends a test page through the hub on the IO dispatcher and reports progress and outcome in the
 * status banner. On success it passes all the shared UI state on to syncWithHub; on failure only
 * the banner changes.
 */
package com.example.piprint

import androidx.compose.runtime.MutableState
import com.example.piprint.data.PiPrintPreferences
import com.example.piprint.network.PiPrintApiClient
import com.example.piprint.network.RemotePcStatus
import com.example.piprint.network.RemotePrintJob
import com.example.piprint.network.RemotePrinter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Sends a test page through the hub and syncs with the hub when it is queued. */
internal suspend fun sendTestPageAndReport(
    statusBanner: MutableState<String>,
    prefs: PiPrintPreferences,
    scope: CoroutineScope,
    hubUrl: MutableState<String>,
    apiKey: MutableState<String>,
    isConnected: MutableState<Boolean>,
    pcStatus: MutableState<RemotePcStatus>,
    pcFeedback: MutableState<String?>,
    printers: MutableState<List<RemotePrinter>>,
    recentJobs: MutableState<List<RemotePrintJob>>,
) {
    // Set before the network call so the banner shows progress while the request runs; success or
    // failure then overwrites it.
    statusBanner.value = "Sending test page to Raspberry Pi..."
    withContext(Dispatchers.IO) {
        // Reads the hub URL and API key from prefs, not from the hubUrl and apiKey states that are
        // handed to syncWithHub.
        PiPrintApiClient.sendTestPage(prefs.hubUrl, prefs.apiKey)
    }.onSuccess { job ->
        statusBanner.value = "Test page queued! Job: ${job.jobId} (${job.status})"
        // Runs only once the job is queued, so a failed send skips it.
        syncWithHub(
            prefs = prefs,
            scope = scope,
            hubUrl = hubUrl,
            apiKey = apiKey,
            statusBanner = statusBanner,
            isConnected = isConnected,
            pcStatus = pcStatus,
            pcFeedback = pcFeedback,
            printers = printers,
            recentJobs = recentJobs,
        )
    }.onFailure { error ->
        statusBanner.value = "Test page error: ${error.message}"
    }
}
