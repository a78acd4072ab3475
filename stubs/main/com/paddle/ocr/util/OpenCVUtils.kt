// Stand-in for PaddleOCR's OpenCV loader (see PaddleOCR.kt): loads the OpenCV natives that
// org.openpnp:opencv carries for the JVM.
package com.paddle.ocr.util

import android.content.Context

object OpenCVUtils {
    private var loaded = false

    @Synchronized
    fun init(context: Context): Boolean {
        if (!loaded) loaded = runCatching { nu.pattern.OpenCV.loadLocally() }.isSuccess
        return loaded
    }
}
