/*
 * Drives the Toolkit plugin's decision jobs end to end through the App stub. It covers scanning a
 * download-page image or photo, importing decision PDFs (with a text layer, scanned, grey-scanned
 * with a seal, or with a seal only in a signature), downloading from a local PortalServer, and
 * cancelled or wrong-kind files. Each call's answer holds either a resolve object or a reject
 * message. The shared asserts check the link and acquisition fields found on the page, and the
 * decision fields against the notice template's issuer. They also check the seal PNG that the
 * plugin leaves in the cache under the returned sealToken.
 */
package cn.zalratix

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import com.getcapacitor.JSObject
import com.tom_roush.pdfbox.android.PDFBoxResourceLoader
import com.tom_roush.pdfbox.cos.COSName
import com.tom_roush.pdfbox.pdmodel.PDDocument
import com.tom_roush.pdfbox.pdmodel.PDPage
import com.tom_roush.pdfbox.pdmodel.PDPageContentStream
import com.tom_roush.pdfbox.pdmodel.PDResources
import com.tom_roush.pdfbox.pdmodel.common.PDRectangle
import com.tom_roush.pdfbox.pdmodel.graphics.color.PDDeviceGray
import com.tom_roush.pdfbox.pdmodel.graphics.image.LosslessFactory
import com.tom_roush.pdfbox.pdmodel.graphics.image.PDImageXObject
import com.tom_roush.pdfbox.pdmodel.interactive.annotation.PDAppearanceDictionary
import com.tom_roush.pdfbox.pdmodel.interactive.annotation.PDAppearanceStream
import com.tom_roush.pdfbox.pdmodel.interactive.form.PDAcroForm
import com.tom_roush.pdfbox.pdmodel.interactive.form.PDSignatureField
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.zip.DeflaterOutputStream
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.App
import stubs.PortalServer

@RunWith(RobolectricTestRunner::class)
class DecisionJobsTest {
    private val app = App()
    private val context = RuntimeEnvironment.getApplication()
    /**
     * id is a 32-character hexadecimal docId. link embeds it, and the portal stub's stored PDF is
     * named by the same id.
     */
    private val id = "3f2b8c1d9e4a47b6a0c5d8e7f1a2b3c4"
    private val link = "https://yjzf-gd.i-aq.cn:9990/yjzfApp-H5/index.html#/pages/index/docDownload?docId=$id"

    /**
     * opened answers any intent the plugin starts with a result code and data, and by default
     * gives no answer. App.pick, App.camera and App.cancel supply such answers.
     */
    private fun call(method: String, opened: (Intent) -> Pair<Int, Intent?>? = { null }, data: JSObject = JSObject()) = app.call("Toolkit", method, data, opened)

    private fun assertDownloadPage(result: JSONObject) {
        // The links array is copied into a list, so the single expected link is compared in full
        // rather than just counted.
        assertEquals(listOf(link), List(result.getJSONArray("links").length()) { result.getJSONArray("links").getString(it) })
        assertTrue(result.getBoolean("unsupportedQr"))
        val acquisition = result.getJSONObject("acquisition")
        assertEquals(listOf("广州市明珠五金制品有限公司", "91440106MA59C8KQ75", "陈志强", "13800138000"),
            listOf("company", "creditCode", "responsible", "phone").map(acquisition::getString))
        val lines = result.getJSONArray("lines")
        // single fails unless exactly one OCR line starts with the legal-representative label.
        // That line must have a confidence between 0.5 and 1.0 and a box of four corner points.
        val line = (0 until lines.length()).map(lines::getJSONObject).single { it.getString("text").startsWith("法定代表人") }
        assertTrue(line.getDouble("confidence") in 0.5..1.0)
        assertEquals(4, line.getJSONArray("points").length())
    }

    private fun assertDecision(result: JSONObject, company: String, date: String, number: String, source: String) {
        // The expected issuer is read from the bundled notice template, and issuerDate is expected
        // to equal the decision date itself.
        assertEquals(listOf(company, date, number, true, source, loadNoticeTemplate(context).getString("issuer"), date),
            listOf("company", "date", "number", "complete", "source", "issuer", "issuerDate").map(result::get))
    }

    private fun assertStamp(result: JSONObject) {
        // The plugin is expected to store the seal as stamp/<sealToken>.png under the cache
        // directory. If that file is absent, decoding gives no bitmap and the pixel reads fail the
        // test.
        val stamp = BitmapFactory.decodeFile(File(context.cacheDir, "stamp/${result.getString("sealToken")}.png").path)
        // Paper is transparent; the star in the middle is opaque red.
        assertEquals(0, Color.alpha(stamp.getPixel(4, 4)))
        val middle = stamp.getPixel(stamp.width / 2, stamp.height / 2)
        // Alpha above 200, red above 150 and green below 80 is what counts as opaque red here.
        assertTrue(Color.alpha(middle) > 200 && Color.red(middle) > 150 && Color.green(middle) < 80)
    }

    /**
     * The same page reaches the plugin once as a chosen file and once as a camera photo, and both
     * must yield the same links, fields and OCR line.
     */
    @Test
    fun scansAChosenImageOfADownloadPage() = assertDownloadPage(call("pickImage", App.pick(File("examples/page.png"))).getJSONObject("resolve"))

    @Test
    fun scansAPhotoOfADownloadPage() = assertDownloadPage(call("capture", App.camera(File("examples/photo.jpg"))).getJSONObject("resolve"))

    @Test
    fun readsADecisionPdfWithItsSeal() {
        val result = call("importPdf", App.pick(File("examples/decision.pdf"))).getJSONObject("resolve")
        assertDecision(result, "佛山市顺德区恒达塑料制品有限公司", "2024-06-18", "（佛顺）应急罚〔2024〕112号", "PDF 文本层")
        assertStamp(result)
    }

    @Test
    fun readsAScannedDecisionThroughOcr() {
        val result = call("importPdf", App.pick(File("examples/scanned.pdf"))).getJSONObject("resolve")
        assertDecision(result, "东莞市长安镇华信电子有限公司", "2023-11-02", "（东莞）应急罚〔2023〕45号", "扫描件 OCR")
        // The plain scan holds no seal image, so the answer carries no sealToken key at all.
        assertTrue(!result.has("sealToken"))
    }

    // A red seal on a transparent background, stored as a PNG is: RGB samples with a soft mask.
    private fun sealImage(document: PDDocument) = LosslessFactory.createFromImage(document, Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888).apply {
        // The bitmap is 200 px square with a filled disc of radius 30 and a ring of radius 88 with
        // a stroke of 10, both red. Outside the ring's outer edge at 93 px the bitmap stays
        // transparent, so a corner pixel such as (4, 4) reads as paper.
        val red = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.rgb(220, 30, 30) }
        // red.apply turns the same Paint into a stroke, so the disc must be drawn before the ring
        // or it would come out as a thin circle.
        Canvas(this).apply { drawCircle(100f, 100f, 30f, red); drawCircle(100f, 100f, 88f, red.apply { style = Paint.Style.STROKE; strokeWidth = 10f }) }
    })

    @Test
    fun readsSealImagesAndGreyScansAsADeviceRendersThem() {
        // PDFBox on Android needs its resource loader initialised with the context before this
        // test loads and saves documents itself.
        PDFBoxResourceLoader.init(context)
        val scan = File(context.cacheDir, "grey-scan.pdf")
        PDDocument.load(File("examples/scanned.pdf")).use { document ->
            // The scan's JPEG becomes an 8-bit grey Flate image, and a seal image goes below the text.
            val page = document.getPage(0)
            // single fails unless the scan's page has exactly one image XObject, the one replaced
            // below.
            val name = page.resources.xObjectNames.single()
            val jpeg = (page.resources.getXObject(name) as PDImageXObject).image
            val pixels = IntArray(jpeg.width * jpeg.height).also { jpeg.getPixels(it, 0, jpeg.width, 0, 0, jpeg.width, jpeg.height) }
            // Each pixel becomes one byte, its red channel, which gives one 8-bit sample per
            // pixel. Closing the DeflaterOutputStream through use finishes the compressed stream
            // before grey's bytes are read.
            val grey = ByteArrayOutputStream().also { out -> DeflaterOutputStream(out).use { it.write(ByteArray(pixels.size) { i -> Color.red(pixels[i]).toByte() }) } }
            // Putting the new image under the same name replaces the JPEG, so the page's existing
            // content draws the grey Flate image unchanged.
            page.resources.put(name, PDImageXObject(document, grey.toByteArray().inputStream(), COSName.FLATE_DECODE, jpeg.width, jpeg.height, 8, PDDeviceGray.INSTANCE))
            // APPEND mode adds a drawing after the existing content: a 120-point square seal with
            // its lower-left corner at (80, 80).
            PDPageContentStream(document, page, PDPageContentStream.AppendMode.APPEND, true).use { it.drawImage(sealImage(document), 80f, 80f, 120f, 120f) }
            document.save(scan)
        }
        // The rewritten scan must still read the same fields through OCR, and now must also give a
        // seal.
        val result = call("importPdf", App.pick(scan)).getJSONObject("resolve")
        assertDecision(result, "东莞市长安镇华信电子有限公司", "2023-11-02", "（东莞）应急罚〔2023〕45号", "扫描件 OCR")
        assertStamp(result)
        // The same seal image in a signature field's appearance, on an empty page.
        val signed = File(context.cacheDir, "signed.pdf")
        // The page has no content stream of its own. The seal image sits only in the resources of
        // the widget's normal appearance, and no operator draws it.
        PDDocument().use { document ->
            val page = PDPage().also(document::addPage)
            val form = PDAcroForm(document).also { document.documentCatalog.acroForm = it }
            // A new signature field carries one widget, and single takes it.
            val widget = PDSignatureField(form).also { form.fields.add(it) }.widgets.single()
            widget.rectangle = PDRectangle(80f, 80f, 120f, 120f)
            // The widget is tied to the page both ways, through widget.page here and
            // page.annotations below.
            widget.page = page
            widget.appearance = PDAppearanceDictionary().apply { setNormalAppearance(PDAppearanceStream(document).apply { resources = PDResources().apply { add(sealImage(document)) } }) }
            page.annotations.add(widget)
            document.save(signed)
        }
        assertStamp(call("importPdf", App.pick(signed)).getJSONObject("resolve"))
    }

    @Test
    fun downloadsADecisionFromThePortal() = PortalServer(File("stubs/data/portal")).use {
        // The phone is refused (not in the document), the company is accepted.
        val result = call("downloadDecision", data = JSObject().put("link", link).put("phone", "13900000000").put("company", "广州市明珠五金制品有限公司"))
        assertDecision(result.getJSONObject("resolve"), "广州市明珠五金制品有限公司", "2024-05-20", "（穗天）应急罚〔2024〕37号", "PDF 文本层")
        assertStamp(result.getJSONObject("resolve"))
        // Without the company, the refused phone is the only value offered, so the portal's check
        // fails and the job rejects.
        assertEquals("平台未通过提取码核验。请更正识别信息后重试，或导入原文 PDF。", call("downloadDecision", data = JSObject().put("link", link).put("phone", "13900000000")).getString("reject"))
        // Renaming the docId parameter makes the link something the portal parser refuses, before
        // any extraction code matters.
        assertEquals("请选择广东应急执法文书下载二维码。", call("downloadDecision", data = JSObject().put("link", link.replace("docId", "id")).put("phone", "13800138000")).getString("reject"))
        // A credit code whose check character is wrong counts as no valid value, and no other
        // field is given.
        assertEquals("请核对单位、信用代码、负责人或联系电话，至少填写一项有效信息。", call("downloadDecision", data = JSObject().put("link", link).put("creditCode", "91440106MA59C8KQ76")).getString("reject"))
    }

    @Test
    fun answersCancelsAndFilesOfTheWrongKind() {
        // Each picker job answers a cancel by resolving with cancelled true, not by rejecting.
        for (method in listOf("capture", "pickImage", "importPdf")) assertTrue(call(method, App.cancel).getJSONObject("resolve").getBoolean("cancelled"))
        // A PDF offered as an image and a PNG offered as a PDF are each rejected with their own
        // message.
        assertEquals("无法解码这张图片。", call("pickImage", App.pick(File("examples/decision.pdf"))).getString("reject"))
        assertEquals("收到的文件不是有效的 PDF。", call("importPdf", App.pick(File("examples/page.png"))).getString("reject"))
    }

    @Test
    fun takesNoLinkFromACodeThatIsNotThePortalPage() {
        // The code carries the portal page with a query, which the portal parser refuses; the fallbacks find nothing else.
        val result = call("pickImage", App.pick(File("src/test/data/query-link.png"))).getJSONObject("resolve")
        assertEquals(0, result.getJSONArray("links").length())
        assertTrue(result.getBoolean("unsupportedQr"))
    }
}
