/*
 * Reads the PC's status from the hub on the IO dispatcher and then updates the screen's states on
 * the caller's context. Success also marks the hub as connected, and a failure marks it as not
 * connected.
 */
package com.example.piprint

import androidx.compose.runtime.MutableState
import com.example.piprint.data.PiPrintPreferences
import com.example.piprint.network.PiPrintApiClient
import com.example.piprint.network.RemotePcStatus
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Asks the hub for the PC's status; a failure is reported as PC feedback. */
internal suspend fun refreshPcStatusNow(
    prefs: PiPrintPreferences,
    pcStatus: MutableState<RemotePcStatus>,
    isConnected: MutableState<Boolean>,
    pcFeedback: MutableState<String?>,
) {
    // The client blocks, so the request runs on IO, while the state writes below happen after
    // control returns.
    withContext(Dispatchers.IO) {
        PiPrintApiClient.fetchPcStatus(prefs.hubUrl, prefs.apiKey)
    }.onSuccess { status ->
        pcStatus.value = status
        isConnected.value = true
    }.onFailure { error ->
        isConnected.value = false
        pcFeedback.value = "PC status error: ${error.message}"
    }
}
