/*
 * Fetches the hub's print jobs on the IO dispatcher, using the stored hub URL and API key, and
 * returns the client's Result unchanged.
 */
package com.example.piprint

import com.example.piprint.data.PiPrintPreferences
import com.example.piprint.network.PiPrintApiClient
import com.example.piprint.network.RemotePrintJob
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun fetchJobsResult(prefs: PiPrintPreferences): Result<List<RemotePrintJob>> =
    withContext(Dispatchers.IO) {
        PiPrintApiClient.fetchJobs(prefs.hubUrl, prefs.apiKey)
    }
