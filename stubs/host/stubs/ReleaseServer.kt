// Stand-in for Gitee's release API (https://gitee.com/api/v5/repos/OWNER/REPO/releases/...): serves every
// repository from one data folder, a subfolder per release tag holding release.txt and the attached files.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.Closeable
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.KeyStore
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.json.JSONArray
import org.json.JSONObject

/** release.txt: header lines (`prerelease: true`, `size NAME: N` for a declared size), a blank line, the body. */
class ReleaseServer(private val folder: File) : Closeable {
    private val server = HttpsServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0).apply {
        val password = "stubstore".toCharArray()
        val keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply {
            init(KeyStore.getInstance("PKCS12").apply { File("target/stubs.p12").inputStream().use { load(it, password) } }, password)
        }
        httpsConfigurator = HttpsConfigurator(SSLContext.getInstance("TLS").apply { init(keys.keyManagers, null, null) })
        createContext("/api/v5/repos/") { exchange -> exchange.use { answer(it) } }
        start()
    }

    /** Oldest first: tags compare with their numbers zero-padded, so v0.10.0 follows v0.9.0; ids count from 1. */
    private fun releases() = folder.listFiles(File::isDirectory).orEmpty()
        .sortedBy { it.name.replace(Regex("[0-9]+")) { number -> number.value.padStart(12, '0') } }

    private fun headers(release: File) = File(release, "release.txt").readText().substringBefore("\n\n").lines()
        .associate { it.substringBefore(':').trim() to it.substringAfter(':').trim() }

    private fun files(release: File) = release.listFiles { file -> file.isFile && file.name != "release.txt" }.orEmpty().sortedBy { it.name }

    private fun answer(exchange: HttpExchange) {
        // /api/v5/repos/OWNER/REPO/releases/... : the parts after "releases".
        val parts = exchange.requestURI.path.split('/').drop(7)
        val releases = releases()
        val release = releases.getOrNull((parts.firstOrNull()?.toIntOrNull() ?: 0) - 1)
        val answer: Any? = when {
            parts == listOf("latest") -> releases.lastOrNull()
            parts.size == 2 && parts[0] == "tags" -> releases.find { it.name == parts[1] }
            parts.size == 2 && parts[1] == "attach_files" -> release?.let { files(it) }
            parts.size == 4 && parts[1] == "attach_files" && parts[3] == "download" ->
                release?.let { files(it).getOrNull((parts[2].toIntOrNull() ?: 0) - 1) }
            else -> null
        }
        // Releases carry only id, tag_name, prerelease and body, and file lists only id, name and
        // size; the real API's release objects also hold fields such as name and created_at.
        when (answer) {
            null -> exchange.sendResponseHeaders(404, -1)
            is File -> if (answer.isFile) {
                exchange.sendResponseHeaders(200, answer.length())
                answer.inputStream().use { it.copyTo(exchange.responseBody) }
            } else send(exchange, JSONObject().put("id", releases.indexOf(answer) + 1).put("tag_name", answer.name)
                .put("prerelease", headers(answer)["prerelease"] == "true")
                .put("body", File(answer, "release.txt").readText().substringAfter("\n\n", "")).toString())
            else -> send(exchange, JSONArray((answer as List<*>).mapIndexed { index, file ->
                file as File
                // A size declared in release.txt is listed as it stands, so it need not match the
                // bytes that the download then sends.
                JSONObject().put("id", index + 1).put("name", file.name)
                    .put("size", headers(release!!)["size ${file.name}"]?.toLong() ?: file.length())
            }).toString())
        }
    }

    private fun send(exchange: HttpExchange, json: String) {
        val bytes = json.toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(200, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    override fun close() = server.stop(0)
}
