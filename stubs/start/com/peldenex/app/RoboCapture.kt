package com.peldenex.app

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.view.PixelCopy
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.test.SemanticsNodeInteraction
import org.robolectric.Shadows.shadowOf
import kotlin.math.roundToInt

/**
 * captureToImage() for Robolectric: the ui-test 1.7 version first waits for a frame-commit
 * callback that Robolectric never fires (robolectric/robolectric#8071, times out after 2 s).
 * This does the same PixelCopy of the node's bounds without that wait; under
 * @GraphicsMode(NATIVE) Robolectric's ShadowPixelCopy renders the window with real Skia.
 */
fun SemanticsNodeInteraction.captureToImageRobolectric(): ImageBitmap {
    val node = fetchSemanticsNode()
    val view = (node.root as ViewRootForTest).view
    val window = view.context.findActivity().window
    val r: Rect = node.layoutInfo.coordinates.boundsInWindow()
    val rect = android.graphics.Rect(r.left.roundToInt(), r.top.roundToInt(), r.right.roundToInt(), r.bottom.roundToInt())
    val bitmap = Bitmap.createBitmap(rect.width(), rect.height(), Bitmap.Config.ARGB_8888)
    var result: Int? = null
    PixelCopy.request(window, rect, bitmap, { result = it }, Handler(Looper.getMainLooper()))
    shadowOf(Looper.getMainLooper()).idle()
    check(result == PixelCopy.SUCCESS) { "PixelCopy failed: $result" }
    return bitmap.asImageBitmap()
}

private tailrec fun Context.findActivity(): Activity = when (this) {
    is Activity -> this
    is ContextWrapper -> baseContext.findActivity()
    else -> error("no activity")
}
