// Stand-in for the Guangdong enforcement portal (https://yjzf-gd.i-aq.cn:9990): serves the decision PDFs
// of a data folder, each named by its 32-hex document id, to a keyword found in the PDF's text.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import com.tom_roush.pdfbox.android.PDFBoxResourceLoader
import com.tom_roush.pdfbox.pdmodel.PDDocument
import com.tom_roush.pdfbox.text.PDFTextStripper
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyStore
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.UUID
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.json.JSONObject
import org.robolectric.RuntimeEnvironment

class PortalServer(private val folder: File) : AutoCloseable {
    private val key = SecretKeySpec(ByteArray(32).also(SecureRandom()::nextBytes), "HmacSHA256")
    private val server = HttpsServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 9990), 0)

    init {
        PDFBoxResourceLoader.init(RuntimeEnvironment.getApplication())
        // The certificate that the build made for the stand-in servers (the store the tests trust).
        val store = KeyStore.getInstance("PKCS12").apply { File(System.getProperty("javax.net.ssl.trustStore")).inputStream().use { load(it, "stubstore".toCharArray()) } }
        val keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(store, "stubstore".toCharArray()) }
        server.httpsConfigurator = HttpsConfigurator(SSLContext.getInstance("TLS").apply { init(keys.keyManagers, null, null) })
        server.createContext("/yjzf/api/v2/doc/base/docBase/") { exchange -> try { answer(exchange) } finally { exchange.close() } }
        server.start()
    }

    private fun answer(exchange: HttpExchange) {
        val path = exchange.requestURI.path.substringAfter("/docBase/")
        if (exchange.requestMethod == "POST" && path == "docInfoCheck") {
            val form = query(exchange.requestBody.readBytes().toString(Charsets.UTF_8))
            val headers = exchange.requestHeaders
            if (headers.getFirst("product-code") != "zfApp" || headers.getFirst("project-code") != "gdyjzf" ||
                listOf("deviceImei", "deviceSn", "deviceMac", "deviceModel").any { form[it].isNullOrEmpty() }) return send(exchange, 400, "bad request")
            val id = form["docId"].orEmpty()
            val keyword = form["keyword"].orEmpty().filterNot(Char::isWhitespace)
            val answer = if (keyword.isNotEmpty() && document(id)?.let { keyword in text(it) } == true) {
                val timestamp = System.currentTimeMillis().toString()
                val userId = UUID.randomUUID().toString().replace("-", "")
                JSONObject().put("success", true).put("data", JSONObject().put("timestamp", timestamp).put("userId", userId).put("sign", sign(id, timestamp, userId)))
            } else JSONObject().put("success", false)
            return send(exchange, 200, answer.toString(), "application/json")
        }
        val id = path.removePrefix("previewFile/")
        val given = query(exchange.requestURI.rawQuery.orEmpty())
        val document = document(id)
        // Only a signature this server issued for this document opens it.
        if (exchange.requestMethod != "GET" || document == null || given["docId"] != id ||
            !MessageDigest.isEqual(sign(id, given["timestamp"].orEmpty(), given["userId"].orEmpty()).toByteArray(), given["sign"].orEmpty().toByteArray())) return send(exchange, 403, "forbidden")
        exchange.responseHeaders.add("Content-Type", "application/pdf")
        exchange.sendResponseHeaders(200, document.length())
        document.inputStream().use { it.copyTo(exchange.responseBody) }
    }

    private fun document(id: String): File? = File(folder, "$id.pdf").takeIf { Regex("[A-Fa-f0-9]{32}").matches(id) && it.isFile }

    private fun text(file: File): String = PDDocument.load(file).use { PDFTextStripper().getText(it) }.filterNot(Char::isWhitespace)

    private fun sign(vararg values: String): String =
        Mac.getInstance("HmacSHA256").apply { init(key) }.doFinal(values.joinToString("|").toByteArray()).joinToString("") { "%02x".format(it) }

    private fun query(text: String): Map<String, String> = text.split('&').filter { '=' in it }
        .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8") }

    private fun send(exchange: HttpExchange, status: Int, body: String, type: String = "text/plain") {
        val bytes = body.toByteArray()
        exchange.responseHeaders.add("Content-Type", "$type; charset=utf-8")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    override fun close() = server.stop(0)
}
