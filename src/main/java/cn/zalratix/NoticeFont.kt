/*
 * Each constant names a notice font and finds it in one of three places: a file installed in app
 * storage, a file from the resource pack, or a bundled asset. install writes an input stream to a
 * temporary file and checks its name table against the expected family. Only a matching file is
 * moved into app storage, where typeface then prefers it. Callers of typeface need available to be
 * true first.
 */
package cn.zalratix

import android.content.Context
import android.graphics.Typeface
import com.tom_roush.fontbox.ttf.OTFParser
import java.io.File
import java.io.FileNotFoundException
import java.io.InputStream
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.util.UUID

enum class NoticeFont(val fileName: String, val originalName: String) {
    BODY("notice-body.ttf", "仿宋_GB2312"),
    TITLE("notice-title.ttf", "方正小标宋_GBK");

    /**
     * A stored font counts only when it is a regular file that is not empty.
     */
    private fun file(context: Context): File = File(context.filesDir, "notice-fonts/$fileName")
    private val assetPath: String get() = "fonts/$fileName"

    fun available(context: Context, resources: ToolkitResources): Boolean =
        file(context).let { it.isFile && it.length() > 0L } || resources.has(assetPath)

    /** Loads this font from an imported or installed file, else from the bundled asset; fails if none is available. */
    fun typeface(context: Context, resources: ToolkitResources): Typeface {
        require(available(context, resources)) { "缺少 $originalName，请先导入资源包或字体文件。" }
        // A font imported with importNoticeFont takes precedence over the resource pack's file.
        val imported = file(context).takeIf { it.isFile && it.length() > 0L }
            ?: resources.imported(assetPath)
        return imported?.let(Typeface::createFromFile)
            ?: Typeface.createFromAsset(context.assets, assetPath)
    }

    @Throws(FileNotFoundException::class)
    fun install(context: Context, input: InputStream) {
        val target = file(context)
        val directory = requireNotNull(target.parentFile)
        directory.mkdirs()
        // Writing to a random name means a failed or partial copy never overwrites the installed
        // font.
        val candidate = File(directory, "${UUID.randomUUID()}.ttf")
        try {
            // The copy is capped at 32 × 1024 × 1024 bytes, which is 32 MiB.
            candidate.outputStream().use { input.copyBounded(it, 32L * 1024L * 1024L) }
            // Accept the file only if one of its name records matches the expected font family.
            val matches = OTFParser(false, true).parse(candidate).use { font ->
                font.naming.nameRecords.any { record ->
                    val name = (record.string ?: "").lowercase().replace(Regex("[_\\- ]"), "")
                    when (this) {
                        /**
                         * Case, underscores, hyphens and spaces are removed first, so
                         * "FangSong_GB2312" becomes "fangsonggb2312" and matches.
                         */
                        BODY -> "仿宋gb2312" in name || "fangsonggb2312" in name
                        /**
                         * && binds tighter than ||, so "xiaobiaosong" must appear together with
                         * "gbk".
                         */
                        TITLE -> "方正小标宋gbk" in name || name.startsWith("fzxbsk") || "xiaobiaosong" in name && "gbk" in name
                    }
                }
            }
            require(matches) { "请选择模板指定的 $originalName 字体文件。" }
            // If loading throws here, the move is skipped and the installed font stays as it was.
            Typeface.createFromFile(candidate)
            Files.move(
                candidate.toPath(), target.toPath(),
                StandardCopyOption.ATOMIC_MOVE,
                StandardCopyOption.REPLACE_EXISTING,
            )
        } finally {
            // After a successful move the candidate no longer exists, so this only cleans up after
            // a failure.
            candidate.delete()
        }
    }
}
