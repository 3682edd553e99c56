package com.example.piprint.network

/**
 * Outcome of a remote PC action, where packetsSent defaults to 0 when not supplied.
 */
data class RemotePcActionResult(
    val ok: Boolean,
    val action: String,
    val powerState: String,
    val message: String,
    val packetsSent: Int = 0
)
