// The start (not a test): `mvn -q test -Dtest=Start -Dcalls=FILE` runs the plugin calls that FILE
// lists through MainActivity's bridge and prints each answer, event and started app as a JSON line.
package stubs

import com.getcapacitor.JSObject
import java.io.File
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun start() {
        val file = File(System.getProperty("calls") ?: error("name the calls file with -Dcalls=FILE"))
        val root = JSONObject(file.readText())
        val base = file.absoluteFile.parentFile
        val portal = root.optString("portal").takeIf { it.isNotEmpty() }?.let { PortalServer(File(base, it)) }
        val app = App { println(it) }
        val releases = root.optString("releases").takeIf { it.isNotEmpty() }?.let { ReleaseServer(File(base, it)) }
        shadowOf(app.activity.packageManager).setCanRequestPackageInstalls(root.optBoolean("canInstall"))
        val answers = ArrayList<JSONObject>()
        val calls = root.getJSONArray("calls")
        for (index in 0 until calls.length()) {
            val entry = calls.getJSONObject(index)
            val data = JSObject()
            entry.optJSONObject("data")?.let { given ->
                // "$N.key" takes key from the answer of call N (counted from 1).
                given.keys().forEach { key ->
                    val value = given.get(key)
                    val reference = (value as? String)?.let { Regex("""\$(\d+)\.(\w+)""").matchEntire(it) }
                    data.put(key, reference?.let { answers[it.groupValues[1].toInt() - 1].optJSONObject("resolve")?.opt(it.groupValues[2]) } ?: value)
                }
            }
            val opened = entry.optJSONObject("app")
            val call = { app.call(entry.getString("plugin"), entry.getString("method"), data) { intent ->
                when {
                    opened == null -> null
                    opened.has("photo") -> App.camera(File(base, opened.getString("photo")))(intent)
                    opened.has("pick") -> App.pick(File(base, opened.getString("pick")))(intent)
                    opened.has("save") -> App.pick(File(base, opened.getString("save")).apply { parentFile.mkdirs() })(intent)
                    opened.has("result") -> App.result(opened.getInt("result"))(intent)
                    else -> App.cancel(intent)
                }
            } }
            var answer = call()
            // "poll": true repeats the call, as a page polls, while the answer's state is "downloading" (at most 100 times).
            repeat(100) { if (entry.optBoolean("poll") && answer.optJSONObject("resolve")?.optString("state") == "downloading") { Thread.sleep(100); answer = call() } }
            answers += answer
            println(JSONObject().put("call", index + 1).put("method", entry.getString("method")).apply { answer.keys().forEach { put(it, answer.get(it)) } })
        }
        portal?.close()
        releases?.close()
    }
}
