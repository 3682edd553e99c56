package com.example.piprint.network

/**
 * Print job record with no defaults, so every field must be supplied, and with status and
 * createdAt held as raw strings.
 */
data class RemotePrintJob(
    val jobId: String,
    val printerId: String,
    val title: String,
    val status: String,
    val copies: Int,
    val createdAt: String,
    val message: String
)
