/*
 * Reads a picked file's bytes. Images are re-encoded through optimizeImageForUpload and labelled
 * image/jpeg with a .jpg name. Any other file passes through unchanged as a triple of bytes, MIME
 * type and name.
 */
package com.peldenex.app

import android.content.ContentResolver
import android.net.Uri

internal fun AppViewModel.prepareImageMediaTriple(
    resolver: ContentResolver,
    uri: Uri,
    mimeType: String,
    maxSide: Int,
    square: Boolean,
    name: String,
): Triple<ByteArray, String, String> {
    // A null stream ends the call with an IllegalStateException.
    val input = resolver.openInputStream(uri) ?: error("Failed to read profile media")
    // use closes the stream even if reading throws.
    val originalBytes = input.use { it.readBytes() }
    return if (mimeType.startsWith("image/")) {
        // For example, photo.png becomes photo.jpg, and a name without a dot, such as photo, gets
        // .jpg appended.
        Triple(
            optimizeImageForUpload(originalBytes, maxSide, square),
            "image/jpeg",
            name.substringBeforeLast(".") + ".jpg",
        )
    } else {
        Triple(originalBytes, mimeType, name)
    }
}
