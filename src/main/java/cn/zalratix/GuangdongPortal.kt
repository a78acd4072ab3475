/*
 * Downloads an enforcement document PDF from a provincial portal, given the link from its download
 * QR code. parse accepts only the exact portal page whose fragment is the docDownload route with
 * one 32-hex-digit docId. download posts each keyword to verify until one is accepted, then uses
 * the returned timestamp, userId and sign to build a preview URL and streams that response into
 * the file before checking it is a PDF. Every request goes through connection, which turns off
 * redirects and caching and sets the same Origin and Referer.
 */
package cn.zalratix

import android.net.Uri
import java.io.File
import java.io.FileOutputStream
import java.net.URL
import javax.net.ssl.HttpsURLConnection
import org.json.JSONObject

internal object GuangdongPortal {
    private const val origin = "https://yjzf-gd.i-aq.cn:9990"
    private const val page = "$origin/yjzfApp-H5/index.html"
    private const val api = "$origin/yjzf/api/v2/doc/base/docBase"
    private const val route = "/pages/index/docDownload"
    private val documentId = Regex("[A-Fa-f0-9]{32}")

    fun parse(link: String): String? {
        val uri = Uri.parse(link.trim())
        if (
            uri.scheme != "https" || uri.encodedAuthority != "yjzf-gd.i-aq.cn:9990" ||
            uri.encodedPath != "/yjzfApp-H5/index.html" || uri.encodedQuery != null
        ) return null
        // The route sits in the fragment, so the fragment is parsed again as its own Uri.
        val fragment = uri.encodedFragment ?: return null
        val target = Uri.parse(fragment)
        // Comparing against a set rejects any query parameter other than docId.
        if (target.encodedPath != route || target.queryParameterNames != setOf("docId")) return null
        // singleOrNull rejects a repeated parameter such as "docId=a&docId=b".
        return target.getQueryParameters("docId").singleOrNull()
            ?.takeIf(documentId::matches)
    }

    fun download(link: String, keywords: List<String>, file: File) {
        val id = parse(link) ?: throw IllegalArgumentException("请选择广东应急执法文书下载二维码。")
        require(keywords.isNotEmpty()) { "请核对单位、信用代码、负责人或联系电话，至少填写一项有效信息。" }
        // Keywords are tried in order; a rejected one moves on, but HTTP or JSON failures
        // propagate at once and end the loop.
        val data = keywords.firstNotNullOfOrNull { keyword ->
            try {
                verify(id, keyword)
            } catch (_: KeywordRejected) {
                null
            }
        } ?: throw IllegalArgumentException("平台未通过提取码核验。请更正识别信息后重试，或导入原文 PDF。")
        val preview = Uri.parse("$api/previewFile/$id").buildUpon().appendQueryParameter("docId", id)
        // Each signing field must be present and non-null, or no download request is made.
        listOf("timestamp", "userId", "sign").forEach { name ->
            require(data.has(name) && !data.isNull(name)) { "下载平台返回的签名不完整。" }
            preview.appendQueryParameter(name, data.getString(name))
        }
        val connection = connection(preview.build().toString())
        try {
            checkHttp(connection)
            // 40L shl 20 is 40 MiB, the cap passed to copyBounded.
            connection.inputStream.use { input -> FileOutputStream(file).use { output -> input.copyBounded(output, 40L shl 20) } }
            file.requirePdf()
        } finally {
            connection.disconnect()
        }
    }

    private fun verify(id: String, keyword: String): JSONObject {
        val fields = listOf(
            "docId" to id, "keyword" to keyword,
        ) + listOf("deviceImei", "deviceSn", "deviceMac", "deviceModel").map { it to "webApp" }
        val connection = connection("$api/docInfoCheck")
        // Form-encoded body; Uri.encode escapes each value so an "&" in a keyword cannot split
        // fields.
        val payload = fields.joinToString("&") { (name, value) ->
            "$name=${Uri.encode(value)}"
        }.toByteArray(Charsets.UTF_8)
        return try {
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
            connection.setRequestProperty("product-code", "zfApp")
            connection.setRequestProperty("project-code", "gdyjzf")
            // Fixed-length mode sends the byte count as Content-Length instead of buffering.
            connection.setFixedLengthStreamingMode(payload.size)
            connection.outputStream.use { it.write(payload) }
            checkHttp(connection)
            val body = connection.inputStream.use { String(it.readBounded(64L * 1024), Charsets.UTF_8) }
            val root = JSONObject(body)
            // A false or missing success flag means this keyword failed, which download catches to
            // try the next one.
            if (!root.optBoolean("success")) throw KeywordRejected()
            root.optJSONObject("data") ?: error("下载平台没有返回签名。")
        } finally {
            connection.disconnect()
        }
    }

    private fun connection(url: String) = (URL(url).openConnection() as HttpsURLConnection).apply {
        instanceFollowRedirects = false
        connectTimeout = 15_000
        readTimeout = 30_000
        useCaches = false
        setRequestProperty("Origin", origin)
        setRequestProperty("Referer", page)
    }

    private fun checkHttp(connection: HttpsURLConnection) {
        if (connection.responseCode != HttpsURLConnection.HTTP_OK) {
            throw IllegalArgumentException("下载平台返回 HTTP ${connection.responseCode}。请稍后重试或导入原文 PDF。")
        }
    }

    /**
     * A private type, so download swallows only keyword rejections and lets other errors through.
     */
    private class KeywordRejected : Exception()
}
