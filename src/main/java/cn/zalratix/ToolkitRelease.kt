/*
 * Finds the download attachment for one toolkit release. The attachment name is built from the
 * release name and a suffix, and the result carries its download URL and size. Every call to
 * minimalApk or resources reads the attachment list again.
 */
package cn.zalratix

import java.io.IOException
import org.json.JSONArray

internal data class ToolkitRelease(
    val id: Long,
    val name: String,
    val versionCode: Long,
) {
    fun minimalApk(): ReleaseAsset = attachment("minimal-arm64.apk")

    fun resources(): ReleaseAsset = attachment("resources.zip")

    private fun attachment(suffix: String): ReleaseAsset {
        val url = "https://gitee.com/api/v5/repos/example-owner/mem-toolkit/releases/$id/attach_files"
        val files = JSONArray(readGiteeJson(url))
        for (index in 0 until files.length()) {
            val file = files.getJSONObject(index)
            // The name must match exactly. For example, name "1.2.0" with suffix "resources.zip"
            // needs "mem-toolkit-v1.2.0-resources.zip".
            if (file.optString("name") != "mem-toolkit-v$name-$suffix") continue
            val assetId = file.getLong("id")
            val size = file.getLong("size")
            // An attachment with a non-positive id, or a size outside 1..104,857,600 bytes, is
            // skipped instead of returned.
            if (assetId <= 0 || size !in 1..104_857_600L) continue
            return ReleaseAsset("$url/$assetId/download", size)
        }
        throw IOException("Missing Gitee release attachment")
    }
}
