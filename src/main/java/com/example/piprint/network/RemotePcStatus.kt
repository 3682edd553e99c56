package com.example.piprint.network

/**
 * Snapshot of a remote PC's reachability whose defaults describe an offline machine with no host
 * or addresses. latencyMs stays null when there is no measurement.
 */
data class RemotePcStatus(
    val name: String = "VanGough",
    val host: String = "",
    val macAddresses: List<String> = emptyList(),
    val online: Boolean = false,
    val sshReady: Boolean = false,
    val powerState: String = "offline",
    val latencyMs: Double? = null,
    val message: String = ""
)
