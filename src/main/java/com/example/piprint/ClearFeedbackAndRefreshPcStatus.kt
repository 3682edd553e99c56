package com.example.piprint

import androidx.compose.runtime.MutableState
import com.example.piprint.data.PiPrintPreferences
import com.example.piprint.network.RemotePcStatus

/** Clears the PC feedback, then refreshes the PC status from the hub. */
internal suspend fun clearFeedbackAndRefreshPcStatus(
    pcFeedback: MutableState<String?>,
    prefs: PiPrintPreferences,
    pcStatus: MutableState<RemotePcStatus>,
    isConnected: MutableState<Boolean>,
) {
    // Cleared first so any message left afterwards comes from this refresh, not an earlier action.
    pcFeedback.value = null
    refreshPcStatusNow(
        prefs = prefs,
        pcStatus = pcStatus,
        isConnected = isConnected,
        pcFeedback = pcFeedback,
    )
}
