/*
 * Tests the Toolkit plugin's resource jobs. resourceStatus installs the bundled OCR models and
 * fonts into ToolkitResources. A resource pack ZIP is imported from target or downloaded from a
 * ReleaseServer with progress events, and a chosen notice font is imported and then used by
 * export. installed asks ToolkitResources for a path's installed file, and events collects every
 * message the App listener receives.
 */
package cn.zalratix

import android.graphics.Paint
import android.graphics.Typeface
import com.getcapacitor.JSObject
import com.paddle.ocr.PaddleOCR
import com.paddle.ocr.PaddleOCRConfig
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.App
import stubs.ReleaseServer

@RunWith(RobolectricTestRunner::class)
class ResourceJobsTest {
    private val context = RuntimeEnvironment.getApplication()
    private val events = ArrayList<JSONObject>()
    private val app = App { events += it }
    private val pack = File("target/mem-toolkit-v0.1.1-resources.zip")
    private fun installed(path: String) = ToolkitResources(context).imported(path)

    @Test
    fun resourceStatusMigratesTheBundledFiles() {
        val answer = app.call("Toolkit", "resourceStatus").getJSONObject("resolve")
        // An empty migrationWarning goes with a successful move of the bundled files.
        assertEquals("", answer.getString("migrationWarning"))
        assertTrue(answer.getBoolean("ocr"))
        assertEquals("仿宋_GB2312", answer.getJSONObject("fonts").getString("body"))
        assertNotNull(installed("fonts/notice-body.ttf"))
    }

    @Test
    fun importResourcePackInstallsItAndDropsTheOcrEngine() {
        val plugin = app.activity.bridge.getPlugin("Toolkit").instance
        // Reflection reaches the plugin's private ocr field and puts a live engine there, so the
        // test can see the import set it back to null.
        val engine = ToolkitPlugin::class.java.getDeclaredField("ocr").apply { isAccessible = true }
        engine.set(plugin, PaddleOCR.create(context, PaddleOCRConfig()) { context.assets.open(it) })
        assertTrue(app.call("Toolkit", "importResourcePack", app = App.pick(pack)).getJSONObject("resolve").getBoolean("ocr"))
        assertNotNull(installed("models/rec/inference.yml"))
        assertNull(engine.get(plugin))
    }

    @Test
    fun downloadResourcePackInstallsTheReleasePack() {
        ReleaseServer(File("stubs/data/releases")).use {
            // Listening for resourceDownloadProgress makes the plugin send progress messages,
            // which land in events.
            app.call("Toolkit", "addListener", JSObject().put("eventName", "resourceDownloadProgress"))
            assertTrue(app.call("Toolkit", "downloadResourcePack").getJSONObject("resolve").getBoolean("ocr"))
        }
        val percents = events.map { it.getJSONObject("resolve").getInt("percent") }
        // Percents must never go down and must end at 100.
        assertEquals(percents.sorted(), percents)
        assertEquals(100, percents.last())
        assertNotNull(installed("fonts/notice-title.ttf"))
    }

    @Test
    fun importNoticeFontInstallsTheFontThatExportUses() {
        app.call("Toolkit", "resourceStatus")
        val body = File("src/test/data/fonts/body-fangsong.ttf")
        val title = File("src/test/data/fonts/title-fzxbsk.ttf")
        // With no role given, the font is installed as the body font, as the width check below
        // confirms.
        assertFalse(app.call("Toolkit", "importNoticeFont", app = App.pick(body)).has("reject"))
        assertTrue(app.call("Toolkit", "importNoticeFont", JSObject().put("role", "title"), App.pick(title)).has("resolve"))
        val width = { typeface: Typeface -> Paint().apply { this.typeface = typeface; textSize = 100f }.measureText("0123456789") }
        val resources = ToolkitResources(context)
        // The test body font must measure differently from the bundled one, or the next check
        // could not tell which font is in use.
        assertNotEquals(width(Typeface.createFromAsset(context.assets, "fonts/notice-body.ttf")), width(Typeface.createFromFile(body)))
        assertEquals(width(Typeface.createFromFile(body)), width(NoticeFont.BODY.typeface(context, resources)))
        assertEquals(width(Typeface.createFromFile(title)), width(NoticeFont.TITLE.typeface(context, resources)))
    }
}
