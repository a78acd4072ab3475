/*
 * Checks a cold start through App. Both plugins must answer, the resources must report OCR and
 * both template fonts, and exportNotice must reject an empty form. Starting also clears export
 * files past an age limit and keeps new ones.
 */
package cn.zalratix

import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.App

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun startsBothPluginsAndClearsOldCacheFiles() {
        val cache = RuntimeEnvironment.getApplication().cacheDir
        // old was last modified 90,000,000 ms (25 hours) ago and fresh was just written, so the
        // age limit lies somewhere between the two.
        val old = File(cache, "export/old.pdf").apply { parentFile!!.mkdirs(); writeText("x"); setLastModified(System.currentTimeMillis() - 90_000_000) }
        val fresh = File(cache, "export/fresh.pdf").apply { writeText("x") }
        val app = App()

        assertEquals("idle", app.call("Updates", "appUpdateStatus").getJSONObject("resolve").getString("state"))
        val resources = app.call("Toolkit", "resourceStatus").getJSONObject("resolve")
        assertTrue(resources.getBoolean("ocr"))
        assertEquals("仿宋_GB2312", resources.getJSONObject("fonts").getString("body"))
        assertEquals("方正小标宋_GBK", resources.getJSONObject("fonts").getString("title"))
        // A call with no data at all fails on the first check, company and number.
        assertEquals("请填写完整的单位名称和处罚决定书文号。", app.call("Toolkit", "exportNotice").getString("reject"))
        assertFalse(old.exists())
        assertTrue(fresh.exists())
    }
}
