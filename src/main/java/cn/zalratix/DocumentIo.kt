/*
 * Validates and reads PDF files on Android, and copies streams under a byte ceiling. readDecision
 * checks the "%PDF-" header, extracts the text of each page with PDFBox and parses it. Only when
 * that parse is incomplete does it render the first and last pages with PdfRenderer and pass each
 * bitmap to the caller's recognize function. The OCR result is then combined with the text-layer
 * result or used in its place, and a label naming the source is returned. Every bitmap is recycled
 * in a finally block once it has been written out or recognized.
 */
package cn.zalratix

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import com.tom_roush.pdfbox.android.PDFBoxResourceLoader
import com.tom_roush.pdfbox.pdmodel.PDDocument
import com.tom_roush.pdfbox.text.PDFTextStripper
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.util.concurrent.CancellationException

internal fun InputStream.copyBounded(
    out: OutputStream,
    limit: Long,
    onProgress: ((Long) -> Unit)? = null,
) {
    val buffer = ByteArray(16384)
    var copied = 0L
    while (true) {
        val read = read(buffer)
        if (read < 0) {
            return
        }
        copied += read.toLong()
        // The counter is updated before the write, so the read that crosses the limit throws
        // IllegalArgumentException and that chunk is never written. For example, with a limit of
        // 20000, a first read of 16384 bytes passes and a second full read brings the total to
        // 32768, which throws.
        require(copied <= limit) { "文件超过大小限制。" }
        out.write(buffer, 0, read)
        // The callback receives the running total, not the size of this chunk.
        onProgress?.invoke(copied)
    }
}

internal fun InputStream.readBounded(limit: Long): ByteArray {
    val output = ByteArrayOutputStream()
    copyBounded(output, limit)
    return output.toByteArray()
}

internal fun File.requirePdf() {
    val signature = ByteArray(5)
    // Files shorter than five bytes are rejected here, so readFully below cannot hit the end of
    // the stream.
    require(length() >= 5) { "收到的文件不是有效的 PDF。" }
    DataInputStream(FileInputStream(this)).use { input ->
        input.readFully(signature)
    }
    require(signature.toString(Charsets.US_ASCII) == "%PDF-") { "收到的文件不是有效的 PDF。" }
}

internal fun renderNoticePreview(file: File, paths: MutableList<File>) {
    ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY).use { descriptor ->
        PdfRenderer(descriptor).use { renderer ->
            repeat(renderer.pageCount) { pageIndex ->
                renderer.openPage(pageIndex).use { page ->
                    val width = 1050
                    // Integer math keeps the page's aspect ratio: a 612x792 page gives
                    // 1050*792/612 = 1358 px.
                    val height = width * page.height / page.width
                    val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
                    try {
                        bitmap.eraseColor(Color.WHITE)
                        page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
                        val image = File(file.parentFile, "${file.nameWithoutExtension}-page-$pageIndex.png")
                        // The path is recorded before writing, so it is listed even if the write
                        // below fails.
                        paths.add(image)
                        FileOutputStream(image).use { output ->
                            check(bitmap.compress(Bitmap.CompressFormat.PNG, 100, output))
                        }
                    } finally {
                        bitmap.recycle()
                    }
                }
            }
        }
    }
}

internal suspend fun readDecision(
    context: Context,
    file: File,
    recognize: suspend (Bitmap) -> String,
): Pair<DecisionFields, String> {
    file.requirePdf()
    PDFBoxResourceLoader.init(context)
    val directText = mutableListOf<String>()
    PDDocument.load(file).use { document ->
        require(document.numberOfPages in 1..40) { "请导入 1 至 40 页的单份处罚决定书。" }
        val stripper = PDFTextStripper().apply {
            sortByPosition = true
        }
        // PDFTextStripper pages are 1-based; setting the start and end to the same page yields
        // exactly one directText entry per page.
        for (page in 1..document.numberOfPages) {
            stripper.startPage = page
            stripper.endPage = page
            directText += stripper.getText(document)
        }
    }
    val parsed = DecisionParser.parse(directText)
    if (parsed.complete) {
        return parsed to "PDF 文本层"
    }
    val scanned = try {
        val pages = recognizeDecisionPages(file, recognize)
        DecisionParser.parse(pages)
    } catch (error: CancellationException) {
        // Cancellation is rethrown first so coroutine cancellation is not turned into a text-layer
        // fallback.
        throw error
    } catch (error: Exception) {
        // Any non-blank page lets the text-layer result stand when OCR fails; with no usable text,
        // the OCR error propagates.
        if (directText.any { it.isNotBlank() }) {
            return parsed to "PDF 文本层（OCR 补读失败）"
        }
        throw error
    }
    return if (directText.any { it.isNotBlank() }) {
        parsed.withFallback(scanned) to "PDF 文本层与 OCR"
    } else {
        scanned to "扫描件 OCR"
    }
}

private suspend fun recognizeDecisionPages(
    file: File,
    recognize: suspend (Bitmap) -> String,
): List<String> {
    ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY).use { descriptor ->
        PdfRenderer(descriptor).use { renderer ->
            // Only the first and last pages are recognized.
            val targets = listOf(0, renderer.pageCount - 1).distinct()
            // For a one-page file distinct leaves only index 0, so that page is recognized once.
            return targets.map { pageIndex ->
                renderer.openPage(pageIndex).use { page ->
                    val scale = 2250f / maxOf(page.width, page.height).toFloat()
                    val width = (page.width * scale).toInt().coerceAtLeast(1)
                    val height = (page.height * scale).toInt().coerceAtLeast(1)
                    val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
                    try {
                        bitmap.eraseColor(Color.WHITE)
                        page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
                        recognize(bitmap)
                    } finally {
                        // The bitmap is recycled as soon as recognize returns, so recognize must
                        // finish using it before returning.
                        bitmap.recycle()
                    }
                }
            }
        }
    }
}
