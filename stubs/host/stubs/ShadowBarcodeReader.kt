// Host stand-in: zxing-cpp's natives are bionic-only. This shadow of its BarcodeReader hands QR decoding
// to com.google.zxing:core and honours the try-harder, rotate, invert and downscale options.
package stubs

import android.graphics.Bitmap
import android.graphics.Point
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.ReaderException
import com.google.zxing.ResultMetadataType
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.multi.qrcode.QRCodeMultiReader
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import zxingcpp.BarcodeReader

@Implements(BarcodeReader::class)
class ShadowBarcodeReader {
    /**
     * Only QR codes are ever looked for, and the rotation argument is ignored, where zxing-cpp
     * reads many formats and turns the image by that rotation before reading.
     */
    @Implementation
    fun readBitmap(bitmap: Bitmap, left: Int, top: Int, cropWidth: Int, cropHeight: Int, rotation: Int, options: BarcodeReader.Options): List<BarcodeReader.Result> {
        if (BarcodeReader.Format.QR_CODE !in options.formats) return emptyList()
        // An empty crop rectangle (read's default) means the whole bitmap.
        val width = if (cropWidth > 0 && cropHeight > 0) cropWidth else bitmap.width
        val height = if (cropWidth > 0 && cropHeight > 0) cropHeight else bitmap.height
        val pixels = IntArray(width * height).also { bitmap.getPixels(it, 0, width, left, top, width, height) }
        val hints = mapOf(DecodeHintType.TRY_HARDER to options.tryHarder, DecodeHintType.ALSO_INVERTED to options.tryInvert)
        val found = LinkedHashMap<String, BarcodeReader.Result>()
        // The whole image first, then (downscale) smaller copies; (rotate) a quarter turn while nothing is found.
        val scales = generateSequence(1) { it * options.downscaleFactor }
            .takeWhile { it == 1 || options.tryDownscale && maxOf(width, height) / it >= options.downscaleThreshold }
        for (scale in scales) for (turned in listOf(false, true)) {
            if (turned && (!options.tryRotate || found.isNotEmpty())) continue
            val w = width / scale
            val h = height / scale
            val sampled = IntArray(w * h) { pixels[(it / w) * scale * width + (it % w) * scale] }
            // A turned image is h wide and w high; its point (x, y) is the sampled point (y, h - 1 - x).
            val source = if (turned) RGBLuminanceSource(h, w, IntArray(w * h) { sampled[(h - 1 - it % h) * w + it / h] }) else RGBLuminanceSource(w, h, sampled)
            fun back(x: Float, y: Float) = if (turned) Point(left + (y * scale).toInt(), top + ((h - 1 - x) * scale).toInt()) else Point(left + (x * scale).toInt(), top + (y * scale).toInt())
            val results = try { QRCodeMultiReader().decodeMultiple(BinaryBitmap(HybridBinarizer(source)), hints) } catch (_: ReaderException) { emptyArray() }
            for (result in results) {
                // zxing gives the finder centres bottom-left, top-left, top-right; the fourth corner completes them.
                val (bottomLeft, topLeft, topRight) = result.resultPoints
                val position = BarcodeReader.Position(back(topLeft.x, topLeft.y), back(topRight.x, topRight.y),
                    back(topRight.x + bottomLeft.x - topLeft.x, topRight.y + bottomLeft.y - topLeft.y), back(bottomLeft.x, bottomLeft.y), 0.0)
                found.getOrPut(result.text) {
                    // The content type is always TEXT here, whatever the bytes hold, where
                    // zxing-cpp sets it from the decoded content.
                    BarcodeReader.Result(BarcodeReader.Format.QR_CODE, result.rawBytes, result.text, BarcodeReader.ContentType.TEXT, position,
                        result.resultMetadata?.get(ResultMetadataType.ORIENTATION) as? Int ?: 0,
                        result.resultMetadata?.get(ResultMetadataType.ERROR_CORRECTION_LEVEL)?.toString(), "]Q1", -1, -1, "", false, 0, null)
                }
            }
        }
        return found.values.toList()
    }
}
