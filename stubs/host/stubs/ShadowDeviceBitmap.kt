// Host stand-in: Robolectric's native bitmaps keep ARGB_8888 pixels in the host's byte order (BGRA on
// x86_64), where a device keeps them as RGBA. A copy from a buffer (pdfbox-android's images) takes the
// device's order.
package stubs

import android.graphics.Bitmap
import android.graphics.Color
import java.nio.Buffer
import java.nio.ByteBuffer
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowNativeBitmap
import org.robolectric.util.reflector.Direct
import org.robolectric.util.reflector.ForType
import org.robolectric.util.reflector.Reflector.reflector

@Implements(value = Bitmap::class, minSdk = 26, isInAndroidSdk = false, callNativeMethodsByDefault = true)
class ShadowDeviceBitmap : ShadowNativeBitmap() {
    @ForType(Bitmap::class)
    interface BitmapReflector {
        @Direct
        fun copyPixelsFromBuffer(src: Buffer)
    }

    companion object {
        // The host's own order, read where a red pixel's red byte lands.
        private val hostIsBgra by lazy {
            val probe = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).apply { setPixel(0, 0, Color.RED) }
            ByteBuffer.allocate(4).also(probe::copyPixelsToBuffer).get(2) == 0xFF.toByte()
        }
    }

    @Implementation
    fun copyPixelsFromBuffer(src: Buffer) {
        val direct = reflector(BitmapReflector::class.java, realBitmap)
        if (!hostIsBgra || realBitmap.config != Bitmap.Config.ARGB_8888 || src !is ByteBuffer) return direct.copyPixelsFromBuffer(src)
        val copy = ByteBuffer.allocate(src.remaining()).put(src.duplicate()).flip() as ByteBuffer
        for (i in 0 until copy.limit() - 3 step 4) copy.put(i, copy.get(i + 2)).put(i + 2, src.get(src.position() + i))
        direct.copyPixelsFromBuffer(copy)
        src.position(src.position() + copy.position())
    }
}
