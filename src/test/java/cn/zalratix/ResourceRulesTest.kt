/*
 * Tests the rules that guard resources. A resource pack ZIP must match the expected manifest
 * exactly, and a downloaded pack whose size differs from release.txt is not installed.
 * parseToolkitRelease accepts only a whole v-tag with one valid versionCode, and NoticeFont
 * installs only fonts with the expected names. Every refused import or download must leave nothing
 * installed.
 */
package cn.zalratix

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.App
import stubs.ReleaseServer

@RunWith(RobolectricTestRunner::class)
class ResourceRulesTest {
    @get:Rule val folder = TemporaryFolder()
    private val context = RuntimeEnvironment.getApplication()
    private val models = listOf("models/det/inference.onnx", "models/rec/inference.onnx", "models/rec/inference.yml")

    /** A ZIP of [entries] (a null content is a directory entry); a name starting "#odels/" becomes "models/" afterwards, as a duplicate. */
    private fun zip(vararg entries: Pair<String, ByteArray?>) = folder.newFile().apply {
        val bytes = ByteArrayOutputStream()
        ZipOutputStream(bytes).use { zip -> entries.forEach { (name, data) -> zip.putNextEntry(ZipEntry(name)); data?.let(zip::write) } }
        // Names are rewritten in the raw bytes after zipping, so ZipOutputStream's duplicate check
        // never sees two equal names. ISO-8859-1 maps each byte to one char and back unchanged,
        // and both names are seven bytes, so every header length and offset stays valid.
        writeBytes(String(bytes.toByteArray(), Charsets.ISO_8859_1).replace("#odels/", "models/").toByteArray(Charsets.ISO_8859_1))
    }
    /**
     * Pairs a path with the bundled asset's real bytes, which pass the checksum.
     */
    private fun model(path: String) = path to context.assets.open(path).readBytes()

    @Test
    fun importResourcePackRefusesAPackThatBreaksTheManifest() {
        val app = App()
        // Every test pack starts with these directory entries, so each differs from a plain layout
        // only in what follows.
        val directories = arrayOf<Pair<String, ByteArray?>>("models/" to null, "models/det/" to null, "models/rec/" to null)
        // In order, the packs hold: an extra file, a duplicate of the first model, all three
        // models and nothing else, a second models/ directory, a fonts/ entry with data, and
        // rec/inference.yml as 21 and then 20 zero bytes. The last case is a font file instead of
        // a ZIP.
        val answers = listOf(
            zip(*directories, model(models[0]), "models/extra.onnx" to ByteArray(3)),
            zip(*directories, model(models[0]), "#" + models[0].drop(1) to model(models[0]).second),
            zip(*directories, *models.map(::model).toTypedArray()),
            zip(*directories, "#odels/" to null),
            zip(*directories, "fonts/" to ByteArray(1)),
            zip(*directories, models[2] to ByteArray(21)),
            zip(*directories, models[2] to ByteArray(20)),
            File("src/test/data/fonts/body-fangsong.ttf"),
        ).map { app.call("Toolkit", "importResourcePack", app = App.pick(it)).getString("reject") }
        // The messages as ToolkitResources writes them: an unknown or duplicate entry, a missing file, a directory, a checksum.
        val (unknown, missing, directory, checksum) = listOf("\u8bf7\u9009\u62e9\u4e0e\u672c\u7248\u672c\u5339\u914d\u7684\u5de5\u5177\u7bb1\u8d44\u6e90\u5305 ZIP\u3002", "\u8d44\u6e90\u5305\u7f3a\u5c11\u6587\u4ef6\uff0c\u8bf7\u9009\u62e9\u5b8c\u6574\u7684\u5de5\u5177\u7bb1\u8d44\u6e90\u5305 ZIP\u3002",
            "\u8d44\u6e90\u5305\u5305\u542b\u65e0\u6cd5\u8bc6\u522b\u7684\u76ee\u5f55\u3002", "\u8d44\u6e90\u6821\u9a8c\u5931\u8d25\uff0c\u8bf7\u91cd\u65b0\u53d6\u5f97\u4e0e\u672c\u7248\u672c\u5339\u914d\u7684\u8d44\u6e90\u5305\u3002")
        assertEquals(listOf(unknown, unknown, missing, directory, directory, checksum, checksum, missing), answers)
        // After all these refusals, the first model is still not installed.
        assertNull(ToolkitResources(context).imported(models[0]))
    }

    @Test
    fun downloadResourcePackInstallsNothingWhenTheSizeDiffersFromTheDeclared() {
        val release = folder.newFolder("v0.1.1")
        val pack = File("target/mem-toolkit-v0.1.1-resources.zip")
        // release.txt declares one byte more than the real pack.
        File(release, "release.txt").writeText("prerelease: false\nsize ${pack.name}: ${pack.length() + 1}\n")
        pack.copyTo(File(release, pack.name))
        val answer = ReleaseServer(folder.root).use { App().call("Toolkit", "downloadResourcePack") }
        assertEquals("无法下载配套资源包，请检查网络或选择本地导入。", answer.getString("reject"))
        assertNull(ToolkitResources(context).imported(models[0]))
    }

    @Test
    fun parseToolkitReleaseTakesAWholeTagAndOneVersionCode() {
        // Builds release JSON with one field changed per call from a valid default.
        fun release(tag: String, body: String = "versionCode: 3", prerelease: Boolean = false, id: Long = 7) = parseToolkitRelease(
            JSONObject().put("id", id).put("tag_name", tag).put("body", body).put("prerelease", prerelease).toString())
        assertEquals(ToolkitRelease(7, "1.2.3", 3), release("v1.2.3", "notes\nversionCode: 3\n"))
        // versionCode may be as large as Int.MAX_VALUE.
        assertEquals(Int.MAX_VALUE.toLong(), release("v1.2.3", "versionCode: ${Int.MAX_VALUE}").versionCode)
        // For v0.1.1, a body without a versionCode line gives 2, and a line that is present wins.
        assertEquals(2L, release("v0.1.1", "").versionCode)
        assertEquals(5L, release("v0.1.1", "versionCode: 5").versionCode)
        // Each call must throw IOException. The cases are a tag without v, a two-part version, a
        // prerelease, id 0, a missing or zero versionCode, one past Int.MAX_VALUE, two versionCode
        // lines, and a code of ten digits for v0.1.1.
        listOf({ release("1.2.3") }, { release("v1.2") }, { release("v1.2.3", prerelease = true) }, { release("v1.2.3", id = 0) },
            { release("v1.2.3", "") }, { release("v1.2.3", "versionCode: 0") }, { release("v1.2.3", "versionCode: 2147483648") },
            { release("v1.2.3", "versionCode: 3\nversionCode: 4") }, { release("v0.1.1", "versionCode: 9999999999") },
        ).forEach { assertThrows(IOException::class.java) { it() } }
    }

    @Test
    fun noticeFontInstallChecksTheFontNames() {
        val font = { name: String -> File("src/test/data/fonts/$name.ttf").inputStream() }
        // The expected title font installs. The next two calls offer a different title font, and
        // then the title font as the body font.
        NoticeFont.TITLE.install(context, font("title-fzxbsk"))
        assertEquals("请选择模板指定的 方正小标宋_GBK 字体文件。",
            assertThrows(IllegalArgumentException::class.java) { NoticeFont.TITLE.install(context, font("title-xiaobiaosong")) }.message)
        assertEquals("请选择模板指定的 仿宋_GB2312 字体文件。",
            assertThrows(IllegalArgumentException::class.java) { NoticeFont.BODY.install(context, font("title-fzxbsk")) }.message)
        // A refused font leaves no file behind and keeps the installed one.
        assertEquals(listOf("notice-title.ttf"), File(context.filesDir, "notice-fonts").list()!!.toList())
    }
}
