package com.example.piprint

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.print.PrintAttributes
import android.print.PrintManager
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import com.example.piprint.data.PiPrintPreferences
import com.example.piprint.ui.theme.PiPrintTheme

class MainActivity : ComponentActivity() {
    /**
     * Compose state whose only role is to change: each increment recomposes PiPrintMainScreen with
     * a new deepLinkTrigger value.
     */
    private var deepLinkTrigger by mutableIntStateOf(0)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A pairing link that starts the activity arrives here; links sent to an already running
        // instance arrive through onNewIntent instead.
        handlePairingIntent(intent)
        enableEdgeToEdge()
        setContent {
            PiPrintTheme {
                Surface(
                    modifier = Modifier.fillMaxSize(),
                    color = MaterialTheme.colorScheme.background
                ) {
                    PiPrintMainScreen(
                        deepLinkTrigger = deepLinkTrigger,
                        onOpenSettings = { openSystemPrintSettings() },
                        onPrint = { launchAndroidPrintDialog() }
                    )
                }
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the launch intent so later reads of intent see the newest link.
        setIntent(intent)
        handlePairingIntent(intent)
    }

    private fun handlePairingIntent(intent: Intent?) {
        val uri = intent?.data ?: return
        if (uri.scheme == "piprint" && uri.host == "pair") {
            val urlParam = uri.getQueryParameter("url")
            val keyParam = uri.getQueryParameter("key")
            if (urlParam.isNullOrBlank() && keyParam.isNullOrBlank()) return
            val hubText = if (!urlParam.isNullOrBlank()) urlParam else "(unchanged)"
            val keyText = if (!keyParam.isNullOrBlank()) "will be replaced" else "(unchanged)"
            AlertDialog.Builder(this)
                .setTitle("Pair with PiPrint hub?")
                .setMessage("Hub URL: $hubText\nAPI key: $keyText")
                .setPositiveButton(android.R.string.ok) { _, _ ->
                    val prefs = PiPrintPreferences(this)
                    // A blank parameter keeps the stored value, which matches the "(unchanged)"
                    // text shown in the dialog.
                    if (!urlParam.isNullOrBlank()) prefs.hubUrl = urlParam
                    if (!keyParam.isNullOrBlank()) prefs.apiKey = keyParam
                    deepLinkTrigger++ // Fire reactive update trigger
                }
                .setNegativeButton(android.R.string.cancel, null)
                .show()
        }
    }

    private fun openSystemPrintSettings() {
        // Any failure to open the settings screen is swallowed, so the tap then does nothing.
        try {
            val intent = Intent(Settings.ACTION_PRINT_SETTINGS)
            startActivity(intent)
        } catch (e: Throwable) {
            // Fail gracefully
        }
    }

    /**
     * If the print service is unavailable, the cast yields null and the method returns without
     * printing.
     */
    private fun launchAndroidPrintDialog() {
        // Retrieve core system print service
        val printManager = getSystemService(Context.PRINT_SERVICE) as? PrintManager ?: return
        val prefs = PiPrintPreferences(this)
        val jobName = "PiPrint System Verification Page"
        // US Letter and colour are only the starting options; the system print dialog lets the
        // user change them.
        printManager.print(
            jobName,
            SamplePdfDocumentAdapter(this, prefs.hubUrl),
            PrintAttributes.Builder()
                .setMediaSize(PrintAttributes.MediaSize.NA_LETTER)
                .setColorMode(PrintAttributes.COLOR_MODE_COLOR)
                .build()
        )
    }
}
