/* Stand-in for LiveKit's video renderer (see io.livekit.android.LiveKit in stubs/livekit): a plain view that draws nothing. */
package io.livekit.android.renderer

import android.content.Context
import android.view.View

class SurfaceViewRenderer(context: Context) : View(context) {
    var initialized: Boolean = false
        internal set

    fun release() {
        initialized = false
    }
}
