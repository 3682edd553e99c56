package com.example.piprint

import androidx.compose.runtime.MutableState
import com.example.piprint.data.PiPrintPreferences
import com.example.piprint.network.RemotePcStatus
import com.example.piprint.network.RemotePrintJob
import com.example.piprint.network.RemotePrinter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Brings the hub's printers, recent jobs and PC status into the screen's states. Only a failure is
 * reported in the banner, so the message of the action that led to the sync stays.
 */
internal suspend fun syncWithHub(
    prefs: PiPrintPreferences,
    scope: CoroutineScope,
    hubUrl: MutableState<String>,
    apiKey: MutableState<String>,
    statusBanner: MutableState<String>,
    isConnected: MutableState<Boolean>,
    pcStatus: MutableState<RemotePcStatus>,
    pcFeedback: MutableState<String?>,
    printers: MutableState<List<RemotePrinter>>,
    recentJobs: MutableState<List<RemotePrintJob>>,
) {
    // The fields show the saved values, which are the ones every request below uses.
    hubUrl.value = prefs.hubUrl
    apiKey.value = prefs.apiKey
    // The PC check runs alongside, so a slow PC does not hold up the printer and job lists.
    scope.launch {
        refreshPcStatusNow(prefs = prefs, pcStatus = pcStatus, isConnected = isConnected, pcFeedback = pcFeedback)
    }
    fetchPrintersResult(prefs).mapCatching { (hubPrinters, rawJson) ->
        // Cached as the hub sent it, for the print service's discovery.
        prefs.cachedPrintersJson = rawJson
        printers.value = hubPrinters
        recentJobs.value = fetchJobsResult(prefs).getOrThrow()
    }.onSuccess {
        isConnected.value = true
    }.onFailure { error ->
        isConnected.value = false
        statusBanner.value = "Hub error: ${error.message}"
    }
}
