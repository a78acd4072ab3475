/*
 * Validates a call's notice fields, optionally loads a stored stamp bitmap, writes the notice PDF
 * under a random id and renders previews of it. On any exception the PDF and previews are deleted
 * before rethrowing, and the bitmap is recycled either way.
 */
package cn.zalratix

import android.graphics.BitmapFactory
import com.getcapacitor.JSObject
import com.getcapacitor.PluginCall
import org.json.JSONArray
import java.io.File
import java.time.LocalDate
import java.util.UUID

internal suspend fun exportNotice(call: PluginCall, plugin: ToolkitPlugin): JSObject {
    val company = (call.getString("company") ?: "").trim()
    val number = (call.getString("number") ?: "").trim()
    // Lengths are counted after trimming; require throws IllegalArgumentException, whose message
    // runCall passes on to the caller.
    require(company.length in 2..90 && number.length in 3..70 && (company + number).none(Char::isISOControl)) { "请填写完整的单位名称和处罚决定书文号。" }
    // A missing or non-ISO date becomes a message-bearing IllegalArgumentException instead of a
    // parse error.
    val date = runCatching { LocalDate.parse(call.getString("date") ?: "") }.getOrNull()
        ?: throw IllegalArgumentException("请选择有效的处罚决定日期。")
    require(date.year in 1900..2099) { "请选择有效的处罚决定日期。" }
    val issuer = (call.getString("issuer") ?: "").trim()
    require(issuer.length in 2..90 && issuer.none(Char::isISOControl)) { "请填写发文机关。" }
    val issuerDate = runCatching { LocalDate.parse(call.getString("issuerDate") ?: "") }.getOrNull()
        ?: throw IllegalArgumentException("请选择有效的发文日期。")
    require(issuerDate.year in 1900..2099) { "请选择有效的发文日期。" }
    // A missing level reads as -1 and fails the 0..2 check rather than defaulting.
    val level = call.getInt("level", -1) ?: -1
    require(level in 0..2) { "请手动选择失信程度。" }
    val token = call.getString("sealToken")?.takeIf(String::isNotBlank)
    // The token names a stored stamp image, so it must match the expected pattern before use as a file name.
    val seal = token?.let { value ->
        require(plugin.tokenPattern.matches(value)) { "印章引用无效，请重新读取决定书。" }
        File(plugin.folder("stamp"), "$value.png").absolutePath.let(BitmapFactory::decodeFile)
            ?: throw IllegalArgumentException("印章已失效，请重新读取决定书。")
    }
    val id = UUID.randomUUID().toString()
    // The random id names the PDF and is returned as its token.
    val output = File(plugin.folder("export"), "$id.pdf")
    val previews = ArrayList<File>()
    try {
        val pages = writeNotice(
            plugin.context,
            Notice(company, date, number, level, issuer, issuerDate),
            output,
            seal,
            plugin.resources
        )
        // Previews go into the outer list so the catch block can delete them.
        renderNoticePreview(output, previews)
        return JSObject()
            .put("token", id)
            .put("pages", pages)
            .put("previews", JSONArray(previews.map(File::getAbsolutePath)))
    } catch (error: Exception) {
        previews.forEach(File::delete)
        output.delete()
        throw error
    } finally {
        seal?.recycle()
    }
}
