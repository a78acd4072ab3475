/*
 * Fetches release metadata from the Gitee releases API and turns it into a ToolkitRelease of id,
 * version name and build number. latestToolkitRelease and installedToolkitRelease each read one
 * JSON document through readGiteeJson, which uses a non-redirecting connection from
 * giteeConnection, then hand the text to parseToolkitRelease for validation.
 */
package cn.zalratix

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

private const val RELEASES = "https://gitee.com/api/v5/repos/sample-user/sample-repo/releases"
/**
 * A tag is "v" plus three dot-separated number groups; group 1 is the version name, so "v0.2.3"
 * gives "0.2.3".
 */
private val releaseTag = Regex("""v([0-9]+\.[0-9]+\.[0-9]+)""")
/**
 * MULTILINE lets ^ and $ match each body line; no leading zero and at most ten digits, so toLong
 * cannot overflow.
 */
private val versionLine =
    Regex("^versionCode: ([1-9][0-9]{0,9})$", RegexOption.MULTILINE)

internal fun latestToolkitRelease() =
    parseToolkitRelease(readGiteeJson("$RELEASES/latest"))

internal fun installedToolkitRelease(versionName: String): ToolkitRelease {
    // Rejects names that cannot form a valid tag before any network call.
    require(releaseTag.matches("v$versionName")) { "当前版本没有配套的在线资源包。" }
    val release = parseToolkitRelease(readGiteeJson("$RELEASES/tags/v$versionName"))
    // Guards against the server answering with a release for another tag.
    check(release.name == versionName)
    return release
}

internal fun parseToolkitRelease(json: String): ToolkitRelease {
    val root = JSONObject(json)
    val name = releaseTag.matchEntire(root.getString("tag_name"))?.groupValues?.get(1)
        ?: throw IOException("Invalid release tag")
    val id = root.getLong("id")
    val versions =
        versionLine.findAll(root.optString("body")).map { it.groupValues[1].toLong() }.toList()
    // Release 0.1.1 has no versionCode line in its body; it is taken as build 2.
    val buildNumber = versions.singleOrNull() ?: 2L.takeIf { name == "0.1.1" && versions.isEmpty() }
    // Ten digits can exceed Int.MAX_VALUE, so the range check keeps the build number within Int.
    if (id <= 0L || root.optBoolean("prerelease") || buildNumber == null || buildNumber !in 1L..Int.MAX_VALUE) {
        throw IOException("Invalid release metadata")
    }
    return ToolkitRelease(id, name, buildNumber)
}

internal fun giteeConnection(url: String, followRedirects: Boolean) =
    (URL(url).openConnection() as HttpURLConnection).apply {
        connectTimeout = 10_000
        readTimeout = 15_000
        useCaches = false
        instanceFollowRedirects = followRedirects
    }

internal fun readGiteeJson(url: String): String {
    val connection = giteeConnection(url, false)
    connection.setRequestProperty("Accept", "application/json")
    return try {
        // Redirects are off, so a 3xx answer also fails here.
        if (connection.responseCode != HttpURLConnection.HTTP_OK) throw IOException("Gitee API unavailable")
        connection.inputStream.use {
            String(it.readBounded(64L * 1024), Charsets.UTF_8)
        }
    } finally {
        connection.disconnect()
    }
}
