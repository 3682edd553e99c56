/*
 * Fetches the hub's printers on the IO dispatcher with the stored hub URL and API key; the result
 * pairs the printer list with a string.
 */
package com.example.piprint

import com.example.piprint.data.PiPrintPreferences
import com.example.piprint.network.PiPrintApiClient
import com.example.piprint.network.RemotePrinter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun fetchPrintersResult(prefs: PiPrintPreferences): Result<Pair<List<RemotePrinter>, String>> = withContext(Dispatchers.IO) {
    PiPrintApiClient.fetchPrinters(prefs.hubUrl, prefs.apiKey)
}
