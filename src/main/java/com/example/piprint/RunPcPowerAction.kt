package com.example.piprint

import com.example.piprint.data.PiPrintPreferences
import com.example.piprint.network.PiPrintApiClient
import com.example.piprint.network.RemotePcActionResult
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Sends a PC power action to the hub and returns its result. */
internal suspend fun runPcPowerAction(
    prefs: PiPrintPreferences,
    action: String,
): Result<RemotePcActionResult> = withContext(Dispatchers.IO) {
    // Runs on the IO dispatcher; the Result goes back as is, and the caller decides how to report
    // it.
    PiPrintApiClient.sendPcPowerAction(prefs.hubUrl, prefs.apiKey, action)
}
