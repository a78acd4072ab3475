// Host stand-in: Robolectric's PdfDocument has no PDF writer. This one draws each page for real on a
// bitmap canvas (two pixels a point) and writes the pages as a real PDF of page images with PDFBox.
package stubs

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.pdf.PdfDocument
import com.tom_roush.pdfbox.android.PDFBoxResourceLoader
import com.tom_roush.pdfbox.pdmodel.PDDocument
import com.tom_roush.pdfbox.pdmodel.PDPage
import com.tom_roush.pdfbox.pdmodel.PDPageContentStream
import com.tom_roush.pdfbox.pdmodel.common.PDRectangle
import com.tom_roush.pdfbox.pdmodel.graphics.image.JPEGFactory
import dalvik.system.CloseGuard
import java.io.OutputStream
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter.from

@Implements(PdfDocument::class)
class ShadowPdfDocument {
    @RealObject
    private lateinit var document: PdfDocument
    private val pages = ArrayList<Pair<PdfDocument.PageInfo, Bitmap>>()
    private var current: Pair<PdfDocument.PageInfo, Bitmap>? = null
    private var closed = false

    @Implementation
    fun startPage(info: PdfDocument.PageInfo): PdfDocument.Page {
        check(!closed && current == null) { "document is closed or a page is open" }
        val bitmap = Bitmap.createBitmap(info.pageWidth * 2, info.pageHeight * 2, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.WHITE) }
        current = info to bitmap
        val canvas = Canvas(bitmap).apply { scale(2f, 2f) }
        return ReflectionHelpers.callConstructor(PdfDocument.Page::class.java, from(Canvas::class.java, canvas), from(PdfDocument.PageInfo::class.java, info))
    }

    @Implementation
    fun finishPage(page: PdfDocument.Page) {
        // The page argument is ignored, so any page object finishes the open one, whereas
        // Android's PdfDocument throws for a page that is not its current one.
        pages += checkNotNull(current) { "no page is open" }
        current = null
    }

    @Implementation
    fun writeTo(output: OutputStream) {
        check(!closed && current == null) { "document is closed or a page is open" }
        PDFBoxResourceLoader.init(RuntimeEnvironment.getApplication())
        PDDocument().use { document ->
            for ((info, bitmap) in pages) {
                val box = PDRectangle(info.pageWidth.toFloat(), info.pageHeight.toFloat())
                val page = PDPage(box).also(document::addPage)
                // Each page is stored as a JPEG at quality 0.9 rather than as vector content, as
                // Android writes it.
                val image = JPEGFactory.createFromImage(document, bitmap, 0.9f)
                PDPageContentStream(document, page).use { it.drawImage(image, 0f, 0f, box.width, box.height) }
            }
            document.save(output)
        }
    }

    @Implementation
    fun close() {
        // The real constructor opened the document's close guard.
        ReflectionHelpers.getField<CloseGuard>(document, "mCloseGuard").close()
        closed = true
        pages.forEach { it.second.recycle() }
        pages.clear()
    }
}
