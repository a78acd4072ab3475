/*
 * Tests the notice jobs. exportNotice turns a form into a PDF under cache/export/<token>.pdf, with
 * a preview image per page, and saveAs, shareNotice, openNotice and printNotice then act on that
 * file by its token. App's listener receives every message, and those with a started object are
 * kept in started. ShadowPrintManager keeps what is printed. The tests check paging, where the
 * seal lands, which level box is ticked, each validation message, and that every output is the
 * exported file byte for byte.
 */
package cn.zalratix

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import com.getcapacitor.JSObject
import java.io.File
import java.util.UUID
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.App
import stubs.ShadowPrintManager

@RunWith(RobolectricTestRunner::class)
class NoticeJobsTest {
    private val started = ArrayList<JSONObject>()
    private val app = App { it.optJSONObject("started")?.let(started::add) }
    private val cache = RuntimeEnvironment.getApplication().cacheDir

    /**
     * A valid form with level 1. Each test changes one field at a time to reach a single rule.
     */
    private fun form(level: Int = 1) = JSObject().put("company", "广州市示例化工有限公司").put("date", "2024-03-15")
        .put("number", "（穗）应急罚〔2024〕12号").put("issuer", "广州市应急管理局").put("issuerDate", "2024-04-01").put("level", level)

    private fun export(form: JSObject) = app.call("Toolkit", "exportNotice", form).getJSONObject("resolve")

    private fun preview(result: JSONObject, page: Int): Bitmap = BitmapFactory.decodeFile(result.getJSONArray("previews").getString(page))

    /**
     * Counts pixels in the seal's red; black text and white paper never match.
     */
    private fun redPixels(bitmap: Bitmap) = IntArray(bitmap.width * bitmap.height).also { bitmap.getPixels(it, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height) }
        .count { Color.red(it) > 150 && Color.green(it) < 100 && Color.blue(it) < 100 }

    @Test
    fun exportsTheNoticeWithTheSealWithItsIssuerBlock() {
        val token = UUID.randomUUID().toString()
        val stamp = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888)
        Canvas(stamp).drawCircle(100f, 100f, 90f, Paint().apply { color = Color.RED })
        // The stamp goes where the plugin keeps seals, cache/stamp/<token>.png, so sealToken can
        // name it without any decision being read.
        File(cache, "stamp/$token.png").apply { parentFile!!.mkdirs() }.outputStream().use { stamp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        val long = "广东省广州市黄埔区示例精细化工股份有限公司第二生产基地危险化学品仓储与运输分公司"
        // The long name serves as both company and issuer, which pushes the issuer block past the
        // first page.
        val result = export(form().put("company", long).put("issuer", long).put("sealToken", token))

        assertEquals(2, result.getInt("pages"))
        // The first five bytes must be the PDF header.
        assertTrue(File(cache, "export/${result.getString("token")}.pdf").readBytes().copyOf(5).contentEquals("%PDF-".toByteArray()))
        // The issuer block does not fit on the first page, so the seal goes with it to the second.
        assertEquals(0, redPixels(preview(result, 0)))
        assertTrue(redPixels(preview(result, 1)) > 1000)
    }

    @Test
    fun ticksOnlyTheChosenLevelsBox() {
        for (level in 0..2) {
            // A 20-character company and a 12-character issuer still leave the notice on one page.
            val result = export(form(level).put("company", "广州市黄埔区示例精细化工产品股份有限公司").put("date", "2024-12-31").put("issuer", "广州市生态环境局黄埔分局"))
            assertEquals(1, result.getInt("pages"))
            val page = preview(result, 0)
            // Each box's left edge is a dark vertical run at the rows' indent; inside, only a tick is dark.
            val x = 199
            val dark = { px: Int, py: Int -> Color.red(page.getPixel(px, py)) < 128 }
            // A box top is a pixel that starts a run of 21 dark pixels downward and has a light
            // pixel above it. Stopping at height − 22 keeps y + 20 inside the bitmap.
            val boxes = (0 until page.height - 22).filter { y -> (0..20).all { dark(x, y + it) } && !dark(x, y - 1) }
            // A box counts as ticked when anything is dark in the 14 by 14 square that starts 4 px
            // inside its top-left corner, clear of the outline.
            val ticked = boxes.map { y -> (y + 4 until y + 18).any { py -> (x + 4 until x + 18).any { px -> dark(px, py) } } }
            // Only the box whose index from the top equals level may be ticked.
            assertEquals(listOf(0, 1, 2).map { it == level }, ticked)
        }
    }

    @Test
    fun rejectsEachCheckedMistakeWithItsMessage() {
        fun reject(form: JSObject) = app.call("Toolkit", "exportNotice", form).getString("reject")
        // A one-character company fails the completeness check on company and number.
        assertEquals("请填写完整的单位名称和处罚决定书文号。", reject(form().put("company", "广")))
        assertEquals("请选择有效的处罚决定日期。", reject(form().put("date", "2024-13-01")))
        assertEquals("请选择有效的发文日期。", reject(form().put("issuerDate", "1899-12-31")))
        assertEquals("请手动选择失信程度。", reject(form().apply { remove("level") }))
        // A token that is not a bare identifier is invalid. A well-formed UUID with no stamp file
        // behind it counts as expired instead.
        assertEquals("印章引用无效，请重新读取决定书。", reject(form().put("sealToken", "../stamp")))
        assertEquals("印章已失效，请重新读取决定书。", reject(form().put("sealToken", UUID.randomUUID().toString())))
    }

    @Test
    fun savesOverALongerFileWithoutATail() {
        val token = export(form()).getString("token")
        val pdf = File(cache, "export/$token.pdf").readBytes()
        // The target starts 5000 bytes longer than the PDF and filled with 1s, so any leftover
        // tail would break the byte comparison.
        val target = File(cache, "saved.pdf").apply { writeBytes(ByteArray(pdf.size + 5000) { 1 }) }
        // A successful save resolves with an empty object.
        assertEquals(JSONObject().toString(), app.call("Toolkit", "saveAs", JSObject().put("token", token), App.pick(target)).getJSONObject("resolve").toString())
        assertArrayEquals(pdf, target.readBytes())
        assertTrue(app.call("Toolkit", "saveAs", JSObject().put("token", token), App.cancel).getJSONObject("resolve").getBoolean("cancelled"))
    }

    @Test
    fun sharesOpensAndPrintsTheSamePdf() {
        val token = export(form()).getString("token")
        val size = File(cache, "export/$token.pdf").length()
        for (method in listOf("shareNotice", "openNotice")) {
            assertTrue(app.call("Toolkit", method, JSObject().put("token", token)).has("resolve"))
            // Each job's started record carries the size of the file it hands over, which must
            // equal the export's. removeLast also throws if the job started nothing.
            assertEquals(size, started.removeLast().getLong("size"))
        }
        app.call("Toolkit", "printNotice", JSObject().put("token", token)).getJSONObject("resolve")
        assertArrayEquals(File(cache, "export/$token.pdf").readBytes(), ShadowPrintManager.printed.last().readBytes())
    }

    @Test
    fun answersAnUnknownTokenAsExpired() {
        // A fresh random UUID names no export, so every job reports it expired with the same
        // message.
        for (method in listOf("saveAs", "shareNotice", "openNotice", "printNotice")) {
            assertEquals("PDF 已失效，请重新生成。", app.call("Toolkit", method, JSObject().put("token", UUID.randomUUID().toString())).getString("reject"))
        }
    }
}
