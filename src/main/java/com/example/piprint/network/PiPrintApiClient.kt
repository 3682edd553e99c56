package com.example.piprint.network

import org.json.JSONArray
import org.json.JSONObject
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

/**
 * Blocking HTTP client of the Raspberry Pi hub; callers move it off the main thread. Every request
 * carries the API key, and a hub error comes back as a failure with the hub's own message.
 */
object PiPrintApiClient {
    private const val TIMEOUT_MS = 15_000

    /** The printers and the raw JSON they came from, so that it can be cached and parsed again. */
    fun fetchPrinters(baseUrl: String, apiKey: String): Result<Pair<List<RemotePrinter>, String>> = runCatching {
        val rawJson = request(baseUrl, apiKey, "GET", "/api/printers")
        parsePrintersJson(rawJson) to rawJson
    }

    /** Reads a printers response of the hub; throws on text that is not one, such as an empty cache. */
    fun parsePrintersJson(json: String): List<RemotePrinter> =
        JSONObject(json).getJSONArray("printers").objects().map {
            RemotePrinter(
                id = it.getString("id"),
                name = it.getString("name"),
                description = it.optString("description"),
                location = it.optString("location"),
                status = it.optString("status", "idle"),
                isDefault = it.optBoolean("is_default"),
                colorSupported = it.optBoolean("color_supported"),
                duplexSupported = it.optBoolean("duplex_supported")
            )
        }

    fun fetchJobs(baseUrl: String, apiKey: String): Result<List<RemotePrintJob>> = runCatching {
        JSONObject(request(baseUrl, apiKey, "GET", "/api/jobs")).getJSONArray("jobs").objects().map(::parseJob)
    }

    /** Queues the hub's own test page on its default printer. */
    fun sendTestPage(baseUrl: String, apiKey: String): Result<RemotePrintJob> = runCatching {
        parseJob(JSONObject(request(baseUrl, apiKey, "POST", "/api/test-page")))
    }

    /** Uploads a PDF; the print options travel as query parameters beside it. */
    fun submitPrintJob(
        baseUrl: String,
        apiKey: String,
        pdfBytes: ByteArray,
        filename: String,
        printerId: String,
        title: String,
        copies: Int,
        colorMode: String,
        duplexMode: String,
        paperSize: String,
        orientation: String
    ): Result<RemotePrintJob> = runCatching {
        val options = mapOf(
            "printer_id" to printerId, "filename" to filename, "title" to title, "copies" to copies.toString(),
            "color_mode" to colorMode, "duplex" to duplexMode, "paper_size" to paperSize, "orientation" to orientation
        ).entries.joinToString("&") { (name, value) -> "$name=${URLEncoder.encode(value, "UTF-8")}" }
        parseJob(JSONObject(request(baseUrl, apiKey, "POST", "/api/print?$options", pdfBytes)))
    }

    fun cancelJob(baseUrl: String, apiKey: String, jobId: String): Result<RemotePrintJob> = runCatching {
        parseJob(JSONObject(request(baseUrl, apiKey, "POST", "/api/jobs/$jobId/cancel")))
    }

    fun fetchPcStatus(baseUrl: String, apiKey: String): Result<RemotePcStatus> = runCatching {
        val json = JSONObject(request(baseUrl, apiKey, "GET", "/api/pc/status"))
        RemotePcStatus(
            name = json.getString("name"),
            host = json.optString("host"),
            online = json.optBoolean("online"),
            powerState = json.optString("power_state", "offline"),
            latencyMs = if (json.isNull("latency_ms")) null else json.getDouble("latency_ms"),
            message = json.optString("message")
        )
    }

    /** Asks the hub to act on the PC, e.g. "wake" (magic packets) or "shutdown". */
    fun sendPcPowerAction(baseUrl: String, apiKey: String, action: String): Result<RemotePcActionResult> = runCatching {
        val json = JSONObject(request(baseUrl, apiKey, "POST", "/api/pc/$action"))
        RemotePcActionResult(
            ok = json.getBoolean("ok"),
            action = json.optString("action", action),
            powerState = json.optString("power_state"),
            message = json.optString("message"),
            packetsSent = json.optInt("packets_sent")
        )
    }

    private fun parseJob(json: JSONObject) = RemotePrintJob(
        jobId = json.getString("job_id"),
        printerId = json.optString("printer_id"),
        title = json.optString("title"),
        status = json.optString("status"),
        copies = json.optInt("copies", 1),
        createdAt = json.optString("created_at"),
        message = json.optString("message")
    )

    private fun JSONArray.objects(): List<JSONObject> = List(length()) { getJSONObject(it) }

    /** Returns the body of a 2xx answer; any other answer throws with the hub's `error` text. */
    private fun request(baseUrl: String, apiKey: String, method: String, path: String, body: ByteArray? = null): String {
        val connection = URL(baseUrl.trimEnd('/') + path).openConnection() as HttpURLConnection
        try {
            connection.requestMethod = method
            connection.connectTimeout = TIMEOUT_MS
            connection.readTimeout = TIMEOUT_MS
            connection.setRequestProperty("X-API-Key", apiKey)
            if (body != null) {
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/pdf")
                connection.outputStream.use { it.write(body) }
            }
            val code = connection.responseCode
            val stream = if (code in 200..299) connection.inputStream else connection.errorStream
            val text = stream?.bufferedReader()?.use { it.readText() }.orEmpty()
            if (code !in 200..299) {
                val error = runCatching { JSONObject(text).getString("error") }.getOrDefault(text)
                throw IOException("${error.ifBlank { "No answer" }} (HTTP $code)")
            }
            return text
        } finally {
            connection.disconnect()
        }
    }
}
