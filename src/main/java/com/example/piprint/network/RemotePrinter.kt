/*
 * Immutable description of one printer reported by the hub, holding its identity, status text and
 * supported color and duplex features.
 */
package com.example.piprint.network

data class RemotePrinter(
    val id: String,
    val name: String,
    val description: String,
    val location: String,
    val status: String,
    val isDefault: Boolean = false,
    val colorSupported: Boolean,
    val duplexSupported: Boolean,
    val available: Boolean = true
)
