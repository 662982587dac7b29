/*
 * Wraps an in-memory byte array as an OkHttp request body that writes it in 8 KiB chunks,
 * reporting the total bytes written so far after each chunk.
 */
package com.peldenex.app.data

import okhttp3.MediaType
import okhttp3.RequestBody
import okio.BufferedSink

class ProgressRequestBody(
    private val bytes: ByteArray,
    private val mediaType: MediaType?,
    private val onProgress: (written: Long, total: Long) -> Unit = { _, _ -> },
) : RequestBody() {
    override fun contentType(): MediaType? = mediaType
    override fun contentLength(): Long = bytes.size.toLong()
    override fun writeTo(sink: BufferedSink) {
        val total = contentLength()
        // An empty payload still fires one (0, 0) callback, so listeners see completion.
        if (total == 0L) {
            onProgress(0L, 0L)
            return
        }
        var written = 0
        val chunk = 8192
        while (written < bytes.size) {
            // The last chunk is shorter: 20000 bytes are written as 8192, 8192, then 3616.
            val toWrite = minOf(chunk, bytes.size - written)
            sink.write(bytes, written, toWrite)
            written += toWrite
            onProgress(written.toLong(), total)
        }
    }
}
