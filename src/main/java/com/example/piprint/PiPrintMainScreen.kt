/*
 * Draws the hub screen from remembered Compose states and passes those states to top-level suspend
 * helpers, which write the hub's answers back into them so the screen redraws. The helpers read
 * the hub URL and key from prefs, not from the text fields. For that reason, Save writes the
 * fields to prefs before it syncs. Most work runs in coroutines on the composition's scope, and
 * the sync helper also uses that scope to start a PC check of its own.
 */
package com.example.piprint

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.example.piprint.data.PiPrintPreferences
import com.example.piprint.network.PiPrintApiClient
import com.example.piprint.network.RemotePcStatus
import com.example.piprint.network.RemotePrintJob
import kotlinx.coroutines.launch

/**
 * The app's one screen: hub pairing, the hub's printers and recent jobs, test and sample prints, and
 * the PC panel. Values come from prefs at start; a raised [deepLinkTrigger] reloads them and syncs.
 */
@Composable
fun PiPrintMainScreen(deepLinkTrigger: Int, onOpenSettings: () -> Unit, onPrint: () -> Unit) {
    // Used only to build the prefs below.
    val context = LocalContext.current
    // remember keeps one preferences object across recompositions instead of building a new one on
    // each redraw.
    val prefs = remember { PiPrintPreferences(context) }
    // Coroutines launched here are cancelled when the screen leaves composition, and this includes
    // the PC check that the sync helper starts on this scope.
    val scope = rememberCoroutineScope()
    // Edits to these two fields stay local until Save. A sync then overwrites both fields with
    // whatever prefs hold.
    val hubUrl = remember { mutableStateOf(prefs.hubUrl) }
    val apiKey = remember { mutableStateOf(prefs.apiKey) }
    val statusBanner = remember { mutableStateOf("Not synced yet") }
    // Starts false and is set by whichever of the sync or the PC refresh finishes last. A slow PC
    // failure can therefore mark the screen as not connected after the printers have loaded.
    val isConnected = remember { mutableStateOf(false) }
    // The printers of the last sync until the next one; an empty cache shows none.
    val printers = remember { mutableStateOf(runCatching { PiPrintApiClient.parsePrintersJson(prefs.cachedPrintersJson) }.getOrDefault(emptyList())) }
    // Jobs are not cached, so the list stays empty until the first successful sync.
    val recentJobs = remember { mutableStateOf(emptyList<RemotePrintJob>()) }
    val pcStatus = remember { mutableStateOf(RemotePcStatus()) }
    // A null value hides the feedback line in the PC card.
    val pcFeedback = remember { mutableStateOf<String?>(null) }
    // Bundles every state the sync fills, so the pairing effect and Save make the same call.
    val sync: suspend () -> Unit = {
        syncWithHub(prefs, scope, hubUrl, apiKey, statusBanner, isConnected, pcStatus, pcFeedback, printers, recentJobs)
    }
    // Formats the hub's answer. For example, action "wake", message "Magic packets sent", power
    // "online" and 2 packets give "wake: Magic packets sent (power online, 2 packets sent)". With
    // 0 packets, the text ends after the power state.
    val powerAction = { action: String ->
        scope.launch {
            runPcPowerAction(prefs, action).onSuccess { result ->
                pcFeedback.value = "${result.action}: ${result.message} (power ${result.powerState}" +
                    (if (result.packetsSent > 0) ", ${result.packetsSent} packets sent)" else ")")
                // Re-reads the PC so the card shows the state the action led to. If that read
                // fails, its error replaces the feedback just set.
                refreshPcStatusNow(prefs, pcStatus, isConnected, pcFeedback)
            }.onFailure { error ->
                pcFeedback.value = "$action failed: ${error.message}"
            }
        }
    }

    // Zero is the start; a confirmed pairing link raises it after saving the new values.
    LaunchedEffect(deepLinkTrigger) {
        // The banner reads prefs rather than the field, because the link's values were saved
        // there. Sync writes the banner only on failure, so this message stays after a good sync.
        if (deepLinkTrigger > 0) {
            statusBanner.value = "Paired with ${prefs.hubUrl}"
            sync()
        }
    }

    // The column scrolls so that long printer and job lists stay reachable, which is why the tests
    // scroll to a button before clicking it.
    Column(
        modifier = Modifier.fillMaxSize().safeDrawingPadding().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Text("PiPrint", style = MaterialTheme.typography.headlineMedium)
        Text(
            if (isConnected.value) "Connected to hub" else "Not connected",
            color = if (isConnected.value) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.error
        )
        Text(statusBanner.value)
        OutlinedTextField(hubUrl.value, { hubUrl.value = it }, Modifier.fillMaxWidth(), label = { Text("Hub URL") }, singleLine = true)
        OutlinedTextField(apiKey.value, { apiKey.value = it }, Modifier.fillMaxWidth(), label = { Text("API key") }, singleLine = true)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Prefs are written first, because the sync and every request read prefs and not these
            // fields.
            Button(onClick = {
                prefs.hubUrl = hubUrl.value
                prefs.apiKey = apiKey.value
                statusBanner.value = "Saved hub settings"
                scope.launch { sync() }
            }) { Text("Save and sync") }
            OutlinedButton(onClick = {
                scope.launch {
                    sendTestPageAndReport(statusBanner, prefs, scope, hubUrl, apiKey, isConnected, pcStatus, pcFeedback, printers, recentJobs)
                }
            }) { Text("Send test page") }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Printing and the system print settings are left to the host's callbacks.
            OutlinedButton(onClick = onPrint) { Text("Print sample page") }
            OutlinedButton(onClick = onOpenSettings) { Text("Print settings") }
        }

        Text("Printers", style = MaterialTheme.typography.titleMedium)
        // Each printer takes two lines. For example, status "printing", location "Ethernet (eth0)"
        // and colour support give "printing · Ethernet (eth0) · colour", with " · duplex" appended
        // when the printer supports it.
        printers.value.forEach { printer ->
            Text(printer.name + if (printer.isDefault) " (default)" else "")
            Text(
                "${printer.status} · ${printer.location} · ${if (printer.colorSupported) "colour" else "mono"}" +
                    if (printer.duplexSupported) " · duplex" else "",
                style = MaterialTheme.typography.bodySmall
            )
        }

        Text("Recent jobs", style = MaterialTheme.typography.titleMedium)
        // One line per job, for example "PiPrint Test Page: queued, 1 copies, " followed by the
        // job's creation text.
        recentJobs.value.forEach { job ->
            Text("${job.title}: ${job.status}, ${job.copies} copies, ${job.createdAt}", style = MaterialTheme.typography.bodySmall)
        }

        Card(Modifier.fillMaxWidth()) {
            Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                // Reads the state once, so every line of the card shows the same status.
                val pc = pcStatus.value
                Text("PC: ${pc.name}", style = MaterialTheme.typography.titleMedium)
                // A blank host shows as "unknown".
                Text("Host: ${pc.host.ifBlank { "unknown" }}, ${if (pc.online) "online" else "offline"}")
                // A null latency drops the suffix, while 1.5 gives ", latency 1.5 ms".
                Text("Power: ${pc.powerState}" + (pc.latencyMs?.let { ", latency $it ms" } ?: ""))
                if (pc.message.isNotBlank()) Text(pc.message)
                pcFeedback.value?.let { Text(it, color = MaterialTheme.colorScheme.secondary) }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // The refresh helper gets the feedback state along with the status states it
                    // fills.
                    OutlinedButton(onClick = {
                        scope.launch { clearFeedbackAndRefreshPcStatus(pcFeedback, prefs, pcStatus, isConnected) }
                    }) { Text("Refresh") }
                    Button(onClick = { powerAction("wake") }) { Text("Wake") }
                    Button(onClick = { powerAction("shutdown") }) { Text("Shut down") }
                }
            }
        }
    }
}
