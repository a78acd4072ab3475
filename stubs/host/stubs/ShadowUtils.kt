// Host stand-in: OpenCV's org.opencv.android.Utils has Android-only natives. This shadow copies a
// bitmap's pixels into the Mat as 8-bit RGBA, as the native bitmapToMat does.
package stubs

import android.graphics.Bitmap
import org.opencv.android.Utils
import org.opencv.core.CvType
import org.opencv.core.Mat
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(Utils::class)
class ShadowUtils {
    companion object {
        @JvmStatic
        @Implementation
        fun bitmapToMat(bitmap: Bitmap, mat: Mat, unPremultiplyAlpha: Boolean) {
            val pixels = IntArray(bitmap.width * bitmap.height).also { bitmap.getPixels(it, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height) }
            // getPixels gives unpremultiplied colours; the native copy keeps the bitmap's premultiplied ones unless asked.
            val bytes = ByteArray(pixels.size * 4) { i ->
                val pixel = pixels[i / 4]
                val alpha = pixel ushr 24
                val channel = pixel shr intArrayOf(16, 8, 0, 24)[i % 4] and 255
                (if (i % 4 == 3 || unPremultiplyAlpha) channel else channel * alpha / 255).toByte()
            }
            mat.create(bitmap.height, bitmap.width, CvType.CV_8UC4)
            mat.put(0, 0, bytes)
        }
    }
}
