/*
 * Passes editor HTML and plain text from page JavaScript to a Kotlin callback; nulls become empty
 * strings.
 */
package com.peldenex.app.features.chats

import android.webkit.JavascriptInterface

class RichEditorBridge(
    private val onStateChanged: (String, String) -> Unit
) {
    @JavascriptInterface
    fun onState(html: String?, plain: String?) {
        onStateChanged(html.orEmpty(), plain.orEmpty())
    }
}
