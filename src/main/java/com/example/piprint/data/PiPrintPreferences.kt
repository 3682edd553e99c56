/*
 * Keeps the hub address, API key and a cached printer list in app-private SharedPreferences. The
 * two text settings are trimmed both when read and when written, and isConfigured is derived from
 * the stored hub address.
 */
package com.example.piprint.data

import android.content.Context
import android.content.SharedPreferences

class PiPrintPreferences(context: Context) {
    private val prefs: SharedPreferences = context.applicationContext.getSharedPreferences(
        PREFS_NAME,
        Context.MODE_PRIVATE
    )

    /**
     * DEFAULT_HUB_URL is used only when nothing is stored. A stored blank value stays blank, which
     * makes isConfigured false.
     */
    var hubUrl: String
        get() = prefs.getString(KEY_HUB_URL, DEFAULT_HUB_URL)?.trim() ?: DEFAULT_HUB_URL
        set(value) {
            prefs.edit().putString(KEY_HUB_URL, value.trim()).apply()
        }

    var apiKey: String
        get() = prefs.getString(KEY_API_KEY, DEFAULT_API_KEY).orEmpty().trim()
        set(value) {
            prefs.edit().putString(KEY_API_KEY, value.trim()).apply()
        }

    /**
     * Stored verbatim with no trimming or parsing, and read back as empty when nothing is cached.
     */
    var cachedPrintersJson: String
        get() = prefs.getString(KEY_CACHED_PRINTERS, "").orEmpty()
        set(value) {
            prefs.edit().putString(KEY_CACHED_PRINTERS, value).apply()
        }

    val isConfigured: Boolean
        get() = hubUrl.isNotBlank()

    companion object {
        const val DEFAULT_HUB_URL = "https://piprint-hub.example"
        const val DEFAULT_API_KEY = ""
        private const val PREFS_NAME = "piprint_preferences"
        private const val KEY_HUB_URL = ""
        private const val KEY_API_KEY = "api_key"
        private const val KEY_CACHED_PRINTERS = "cached_printers_json"
    }
}
