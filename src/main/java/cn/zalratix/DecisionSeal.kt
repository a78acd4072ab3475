/*
 * Finds a single red seal in a PDF and saves it as a PNG with a transparent background. The code
 * first looks at images inside signature-field appearance streams through PDFBox. If that yields
 * nothing, it renders the last and then the first page with PdfRenderer. Both paths pass ARGB
 * pixels to sealFromPixels, which builds a red mask. findSealBounds then uses OpenCV contours to
 * choose exactly one seal-shaped region. The crop keeps only reddish pixels, with the paper blend
 * removed.
 */
package cn.zalratix

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import com.paddle.ocr.util.OpenCVUtils
import com.tom_roush.pdfbox.pdmodel.PDDocument
import com.tom_roush.pdfbox.pdmodel.PDResources
import com.tom_roush.pdfbox.pdmodel.graphics.form.PDFormXObject
import com.tom_roush.pdfbox.pdmodel.graphics.image.PDImageXObject
import com.tom_roush.pdfbox.pdmodel.interactive.form.PDSignatureField
import java.io.File
import java.io.FileOutputStream
import kotlin.math.abs
import kotlin.math.min
import kotlin.math.roundToInt
import org.opencv.core.CvType
import org.opencv.core.Mat
import org.opencv.core.MatOfPoint
import org.opencv.core.Rect
import org.opencv.core.Size
import org.opencv.imgproc.Imgproc

fun extractDecisionSeal(context: Context, pdf: File, output: File): Boolean {
    // OpenCV must be loaded before findSealBounds creates any Mat; if init fails, nothing is
    // attempted.
    if (!OpenCVUtils.init(context)) return false
    val signatureSeal = try {
        sealFromSignature(pdf)
    } catch (e: Exception) {
        null
    }
    if (signatureSeal != null) return saveSeal(signatureSeal, output)
    return ParcelFileDescriptor.open(pdf, ParcelFileDescriptor.MODE_READ_ONLY).use { fd ->
        PdfRenderer(fd).use { renderer ->
            // Try the last page first, then the first one.
            val candidatePages = buildList {
                add(renderer.pageCount - 1)
                add(0)
            }.distinct()
            for (index in candidatePages) {
                val seal = renderer.openPage(index).use { sealFromPage(it) }
                if (seal != null) return saveSeal(seal, output)
            }
            false
        }
    }
}

/**
 * Returns the result of compress, and the seal bitmap is recycled even if writing fails.
 */
private fun saveSeal(seal: Bitmap, output: File): Boolean = try {
    FileOutputStream(output).use { seal.compress(Bitmap.CompressFormat.PNG, 100, it) }
} finally {
    seal.recycle()
}

private fun sealFromSignature(file: File): Bitmap? = PDDocument.load(file).use { document ->
    val acroForm = document.documentCatalog.acroForm ?: return null
    val fields = acroForm.fieldTree ?: return null
    val candidates = fields.asSequence()
        .filterIsInstance<PDSignatureField>()
        .flatMap { field -> field.widgets.asSequence() }
        .flatMap { widget -> imagesOf(widget.normalAppearanceStream?.resources).asSequence() }
        .distinctBy { it.cosObject }
        .filter { it.width in 60..2200 && it.height in 60..2200 }
        .mapNotNull { image ->
            val source = image.image ?: return@mapNotNull null
            val pixels = IntArray(source.width * source.height)
            try {
                source.getPixels(pixels, 0, source.width, 0, 0, source.width, source.height)
                // A width fraction of 1.0 lets a seal fill the whole signature image.
                sealFromPixels(pixels, source.width, source.height, maxWidthFraction = 1.0)
            } finally {
                source.recycle()
            }
        }
        .take(2)
        .toList()
    // Only an unambiguous single seal is accepted.
    candidates.singleOrNull() ?: run {
        // When two seals are found, both bitmaps are recycled and nothing is returned.
        candidates.forEach(Bitmap::recycle)
        null
    }
}

/**
 * Yields images lazily, recursing into nested forms but no deeper than depth 6.
 */
private fun imagesOf(resources: PDResources?, depth: Int = 0): Sequence<PDImageXObject> = sequence {
    if (resources == null || depth > 6) return@sequence
    for (name in resources.xObjectNames) {
        val xObject = resources.getXObject(name)
        (xObject as? PDImageXObject)?.let { yield(it) }
        (xObject as? PDFormXObject)?.let { yieldAll(imagesOf(it.resources, depth + 1)) }
    }
}

private fun sealFromPage(page: PdfRenderer.Page): Bitmap? {
    val longest = maxOf(page.width, page.height)
    // Caps the longest side at 2400 px and the zoom at 3x. For a 612x792 page, 2400/792 is about
    // 3.03, so the scale is 3 and the render is 1836x2376.
    val scale = min(3f, 2_400f / longest)
    val width = (page.width * scale).roundToInt().coerceAtLeast(1)
    val height = (page.height * scale).roundToInt().coerceAtLeast(1)
    // Only the lower half of the page is searched.
    val top = height / 2
    val crop = IntArray(width * (height - top))
    Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).apply {
        try {
            // A white background matches the paper that removePaper assumes when unblending.
            eraseColor(Color.WHITE)
            page.render(this, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
            getPixels(crop, 0, width, 0, top, width, height - top)
        } finally {
            recycle()
        }
    }
    // On a page, a seal may span at most 40% of the width.
    return sealFromPixels(crop, width, height - top, maxWidthFraction = 0.4)
}

private fun sealFromPixels(
    pixels: IntArray,
    width: Int,
    height: Int,
    maxWidthFraction: Double,
): Bitmap? {
    val mask = ByteArray(pixels.size) { i ->
        val p = pixels[i]
        // The mask uses the strict threshold of 32 and ignores nearly transparent pixels.
        if (Color.alpha(p) >= 24 && redDominance(p, 32)) 255.toByte() else 0
    }
    val bounds = findSealBounds(mask, width, height, maxWidthFraction) ?: return null
    val crop = IntArray(bounds.width * bounds.height)
    for (y in 0 until bounds.height) for (x in 0 until bounds.width) {
        val source = pixels[(bounds.y + y) * width + bounds.x + x]
        // Inside the bounds, a looser threshold of 12 keeps faint seal edges; every other pixel
        // stays 0, which is fully transparent.
        if (redDominance(source, 12)) {
            var pixel = source
            // Only opaque pixels are unblended; translucent image pixels keep their colour.
            if (Color.alpha(pixel) >= 255) pixel = removePaper(pixel)
            crop[y * bounds.width + x] = pixel
        }
    }
    return Bitmap.createBitmap(crop, bounds.width, bounds.height, Bitmap.Config.ARGB_8888)
}

private fun redDominance(color: Int, threshold: Int): Boolean {
    val red = Color.red(color)
    val green = Color.green(color)
    val blue = Color.blue(color)
    // Example: (200, 90, 80) passes at both thresholds, since 200 - 90 = 110 and the green-blue
    // gap is 10.
    return red >= 85 && red - maxOf(green, blue) >= threshold && abs(green - blue) <= 85
}

// Undoes blending with white paper so that the seal gets a transparent background.
private fun removePaper(color: Int): Int {
    // The smaller of green and blue is treated as paper showing through. Example: (220, 100, 100)
    // gives alpha 155, red (120 * 255) / 155 = 197, and green and blue 0. Callers pass only
    // colours that pass redDominance, so green and blue are at most 243 and alpha is never 0.
    val alpha = 255 - minOf(Color.green(color), Color.blue(color))
    fun unblend(channel: Int): Int = (((channel - (255 - alpha)) * 255) / alpha).coerceIn(0, 255)
    return Color.argb(alpha, unblend(Color.red(color)), unblend(Color.green(color)), unblend(Color.blue(color)))
}

private fun findSealBounds(
    pixels: ByteArray,
    width: Int,
    height: Int,
    maxWidthFraction: Double,
): Rect? {
    val mask = Mat(height, width, CvType.CV_8UC1)
    val cleaned = Mat()
    val hierarchy = Mat()
    val contours = ArrayList<MatOfPoint>()
    // Kernel side is width/140, at least 3, forced odd. A width of 1836 gives 13, and 1400 gives
    // 10, which becomes 11.
    val kernelSize = (maxOf(width / 140, 3) or 1)
    val kernel = Imgproc.getStructuringElement(Imgproc.MORPH_ELLIPSE, Size(kernelSize.toDouble(), kernelSize.toDouble()))
    try {
        mask.put(0, 0, pixels)
        // Closing joins broken ring strokes so a seal forms one external contour.
        Imgproc.morphologyEx(mask, cleaned, Imgproc.MORPH_CLOSE, kernel)
        Imgproc.findContours(cleaned, contours, hierarchy, Imgproc.RETR_EXTERNAL, Imgproc.CHAIN_APPROX_SIMPLE)
        // Keep roughly square, fairly solid shapes of plausible size and ink density.
        val candidates = contours.mapNotNull { contour ->
            val b = Imgproc.boundingRect(contour)
            val aspect = b.width.toDouble() / b.height
            val boundingArea = b.width.toDouble() * b.height
            val solidity = Imgproc.contourArea(contour) / boundingArea
            if (
                b.width.toDouble() !in width * 0.075..width * maxWidthFraction ||
                aspect !in 0.68..1.42 ||
                solidity !in 0.48..0.90
            ) return@mapNotNull null
            var red = 0
            for (y in b.y until b.y + b.height) {
                val row = y * width
                // Ink is counted in the raw mask, not the closed one.
                for (x in b.x until b.x + b.width) if (pixels[row + x] != 0.toByte()) red++
            }
            val fill = red / boundingArea
            b.takeIf { fill in 0.045..0.68 }
        }
        // More than one plausible shape is treated as ambiguous, and no seal is returned.
        val bounds = candidates.singleOrNull() ?: return null
        // Adds a 2 px margin, clamped to the image edges.
        val pad = 2
        val left = (bounds.x - pad).coerceAtLeast(0)
        val top = (bounds.y - pad).coerceAtLeast(0)
        val right = (bounds.x + bounds.width + pad).coerceAtMost(width)
        val bottom = (bounds.y + bounds.height + pad).coerceAtMost(height)
        return Rect(left, top, right - left, bottom - top)
    } finally {
        contours.forEach(MatOfPoint::release)
        kernel.release()
        hierarchy.release()
        cleaned.release()
        mask.release()
    }
}
