// Host stand-in: Robolectric's PdfRenderer has no PDF engine. This one opens the PDF with PDFBox and
// renders a page into the given bitmap, scaled to fill it, through int-ARGB pixel copies. Like the
// device's renderer, it paints a grey image without a mask opaque: pdfbox-android gives 8-bit grey
// samples as alpha (the form it gives masks in).
package stubs

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import com.tom_roush.pdfbox.android.PDFBoxResourceLoader
import com.tom_roush.pdfbox.pdmodel.PDDocument
import com.tom_roush.pdfbox.pdmodel.graphics.image.PDImage
import com.tom_roush.pdfbox.pdmodel.graphics.image.PDImageXObject
import com.tom_roush.pdfbox.rendering.ImageType
import com.tom_roush.pdfbox.rendering.PDFRenderer
import com.tom_roush.pdfbox.rendering.PageDrawer
import com.tom_roush.pdfbox.rendering.PageDrawerParameters
import java.io.FileInputStream
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter.from

@Implements(PdfRenderer::class)
class ShadowPdfRenderer {
    @RealObject
    private lateinit var renderer: PdfRenderer
    lateinit var document: PDDocument

    @Implementation
    fun __constructor__(input: ParcelFileDescriptor) {
        PDFBoxResourceLoader.init(RuntimeEnvironment.getApplication())
        document = PDDocument.load(FileInputStream(input.fileDescriptor).readBytes())
    }

    @Implementation
    fun getPageCount(): Int = document.numberOfPages

    /**
     * Neither the index range nor an already open page is checked here, whereas Android's
     * PdfRenderer throws for both.
     */
    @Implementation
    fun openPage(index: Int): PdfRenderer.Page =
        ReflectionHelpers.callConstructor(PdfRenderer.Page::class.java, from(PdfRenderer::class.java, renderer), from(Int::class.java, index))

    @Implementation
    fun close() = document.close()

    @Implements(PdfRenderer.Page::class)
    class ShadowPage {
        private lateinit var document: PDDocument
        private var index = 0

        @Implementation
        fun __constructor__(renderer: PdfRenderer, index: Int) {
            document = Shadow.extract<ShadowPdfRenderer>(renderer).document
            this.index = index
        }

        // Page sizes are in points, as the device reports them.
        @Implementation
        fun getWidth(): Int = document.getPage(index).cropBox.width.toInt()

        @Implementation
        fun getHeight(): Int = document.getPage(index).cropBox.height.toInt()

        @Implementation
        fun render(destination: Bitmap, clip: Rect?, transform: Matrix?, renderMode: Int) {
            // Clip, transform and render mode are ignored, and the page is scaled by the width
            // ratio alone from the top-left corner; Android applies the given transform and clip,
            // or with none fits the page to the whole bitmap.
            val page = OpaqueGreyRenderer(document).renderImage(index, destination.width.toFloat() / getWidth(), ImageType.ARGB)
            val width = minOf(page.width, destination.width)
            val height = minOf(page.height, destination.height)
            val pixels = IntArray(width * height)
            val under = IntArray(width * height)
            page.getPixels(pixels, 0, width, 0, 0, width, height)
            destination.getPixels(under, 0, width, 0, 0, width, height)
            // The page is drawn over what the bitmap holds, as the device's renderer does.
            for (i in pixels.indices) {
                val alpha = pixels[i] ushr 24
                pixels[i] = (0..16 step 8).fold(under[i] and 0xFF000000.toInt()) { color, shift ->
                    val channel = ((pixels[i] shr shift and 255) * alpha + (under[i] shr shift and 255) * (255 - alpha)) / 255
                    color or (channel shl shift)
                }
            }
            destination.setPixels(pixels, 0, width, 0, 0, width, height)
            page.recycle()
        }

        // Closing a page does nothing here, so a closed page still renders, whereas Android
        // throws.
        @Implementation
        fun close() = Unit
    }
}

private class OpaqueGreyRenderer(document: PDDocument) : PDFRenderer(document) {
    override fun createPageDrawer(parameters: PageDrawerParameters) = object : PageDrawer(parameters) {
        override fun drawImage(image: PDImage) = super.drawImage(
            if (image is PDImageXObject && image.colorSpace.numberOfComponents == 1 && !image.isStencil && image.softMask == null && image.mask == null) OpaqueGrey(image) else image
        )
    }
}

private class OpaqueGrey(private val image: PDImageXObject) : PDImage by image {
    override fun getImage(): Bitmap = getImage(null, 1)

    override fun getImage(region: Rect?, subsampling: Int): Bitmap {
        val source = image.getImage(region, subsampling)
        val pixels = IntArray(source.width * source.height).also { source.getPixels(it, 0, source.width, 0, 0, source.width, source.height) }
        // An opaque pixel keeps its grey; any other carries its grey in alpha.
        for (i in pixels.indices) Color.alpha(pixels[i]).takeIf { it < 255 }?.let { pixels[i] = Color.rgb(it, it, it) }
        return Bitmap.createBitmap(pixels, source.width, source.height, Bitmap.Config.ARGB_8888)
    }
}
