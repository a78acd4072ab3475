/*
 * Serves a PDF file to the Android print framework, using the page count given at construction
 * rather than one read from the file. onLayout reports that count, and onWrite writes the
 * requested pages on a new thread. When every page is requested, the file is copied byte for byte.
 * Otherwise PdfBox builds a new document from the selected pages. Cancellation is checked before
 * writing, between pages and before saving.
 */
package cn.zalratix

import android.os.Bundle
import android.os.CancellationSignal
import android.os.ParcelFileDescriptor
import android.print.PageRange
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintDocumentInfo
import com.tom_roush.pdfbox.pdmodel.PDDocument
import com.tom_roush.pdfbox.pdmodel.PDPage
import java.io.File
import java.io.FileInputStream

class PdfPrintAdapter(
    private val file: File,
    private val pageCount: Int
) : PrintDocumentAdapter() {
    override fun onLayout(
        oldAttributes: PrintAttributes?,
        newAttributes: PrintAttributes,
        cancellation: CancellationSignal,
        callback: LayoutResultCallback,
        extras: Bundle?
    ) {
        if (cancellation.isCanceled) {
            callback.onLayoutCancelled()
            return
        }
        val info = PrintDocumentInfo.Builder(file.name)
            .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT)
            .setPageCount(pageCount)
            .build()
        // A null old attributes value differs from the new one, so the first layout is always
        // reported as changed.
        callback.onLayoutFinished(info, oldAttributes != newAttributes)
    }

    override fun onWrite(
        ranges: Array<out PageRange>,
        destination: ParcelFileDescriptor,
        cancellation: CancellationSignal,
        callback: WriteResultCallback
    ) {
        Thread {
            try {
                // Page indices are zero-based and ranges are inclusive; with pageCount 5 and a
                // range 1..2, pages 1 and 2 are kept. Range parts past pageCount are ignored.
                val selectedPages = (0 until pageCount).filter { page ->
                    ranges.any { range -> page <= range.end && range.start <= page }
                }
                // The use block closes the stream and the descriptor on every path, including
                // cancellation and exceptions.
                ParcelFileDescriptor.AutoCloseOutputStream(destination).use { output ->
                    when {
                        cancellation.isCanceled -> Unit
                        selectedPages.size == pageCount -> FileInputStream(file).use { it.copyTo(output) }
                        else -> {
                            PDDocument.load(file).use { source ->
                                PDDocument().use { target ->
                                    for (page in selectedPages) {
                                        if (cancellation.isCanceled) break
                                        val sourcePage: PDPage = source.getPage(page)
                                        // The target is saved inside the source's use block, so
                                        // the source document stays open while the imported pages
                                        // are written.
                                        target.importPage(sourcePage).resources = sourcePage.resources
                                    }
                                    if (!cancellation.isCanceled) target.save(output)
                                }
                            }
                        }
                    }
                }
                // A full selection is reported as ALL_PAGES; otherwise the requested ranges are
                // returned unchanged.
                if (cancellation.isCanceled) callback.onWriteCancelled()
                else callback.onWriteFinished(
                    if (selectedPages.size == pageCount) arrayOf(PageRange.ALL_PAGES) else ranges
                )
            } catch (e: Exception) {
                // Exceptions from loading, copying or saving end up here.
                if (cancellation.isCanceled) callback.onWriteCancelled()
                else callback.onWriteFailed("无法读取告知书 PDF。")
            }
        }.start()
    }
}
