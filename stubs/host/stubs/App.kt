// The start's driver (not a test): MainActivity under Robolectric with the real Capacitor bridge.
// It calls plugin methods as the web page would and plays the part of each app that a call opens.
package stubs

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import androidx.core.content.FileProvider
import cn.zalratix.MainActivity
import com.getcapacitor.JSObject
import com.getcapacitor.MessageHandler
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginResult
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowWebView

class App(private val print: (JSONObject) -> Unit = {}) {
    init {
        // The host's WebView, as a device has one installed.
        ShadowWebView.setCurrentWebViewPackage(PackageInfo().apply { packageName = "com.google.android.webview"; versionName = "130.0.0.0" })
        // Each Robolectric test gets a new data folder, but androidx's FileProvider keeps the first one's roots.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        // The installed app's signing certificate, as a device holds it.
        shadowOf(RuntimeEnvironment.getApplication().packageManager).getInternalMutablePackageInfo("cn.zalratix").signingInfo =
            SigningInfo().also { shadowOf(it).setSignatures(arrayOf(Signature(File("stubs/data/app-signer.der").readBytes()))) }
    }

    val activity: MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val bridge = activity.bridge
    private val answers = ConcurrentHashMap<String, JSONObject>()
    private var calls = 0
    private var printedSeen = ShadowPrintManager.printed.size
    private val handler = object : MessageHandler(bridge, bridge.webView, null) {
        override fun sendResponseMessage(call: PluginCall, successResult: PluginResult?, errorResult: PluginResult?) {
            val answer = if (errorResult != null) JSONObject().put("reject", JSONObject(errorResult.toString()).optString("message"))
            else JSONObject().put("resolve", JSONObject(successResult?.toString() ?: "{}"))
            if (call.methodName == "addListener") print(answer.put("event", call.getString("eventName")))
            else answers[call.callbackId] = answer
            super.sendResponseMessage(call, successResult, errorResult)
        }
    }

    /** Calls [method] and waits for its answer; [app] answers each activity the call starts. */
    fun call(plugin: String, method: String, data: JSObject = JSObject(), app: (Intent) -> Pair<Int, Intent?>? = { null }): JSONObject {
        val id = "call-${++calls}"
        bridge.callPluginMethod(plugin, method, PluginCall(handler, plugin, id, method, data))
        if (method == "addListener") return JSONObject()
        val deadline = System.currentTimeMillis() + 300_000
        while (!answers.containsKey(id)) {
            check(System.currentTimeMillis() < deadline) { "$plugin.$method did not answer" }
            shadowOf(Looper.getMainLooper()).idle()
            val shadow = shadowOf(activity)
            val started = shadow.nextStartedActivity
            // The starting thread records the for-result entry just after the started one: look again if it is not there yet.
            val forResult = started?.let { shadow.nextStartedActivityForResult ?: Thread.sleep(50).let { shadow.nextStartedActivityForResult } }
            if (started != null) print(JSONObject().put("started", describe(started)))
            val result = started?.let(app)
            if (forResult != null) shadow.receiveResult(forResult.intent, result?.first ?: Activity.RESULT_CANCELED, result?.second)
            Thread.sleep(5)
        }
        for (file in ShadowPrintManager.printed.drop(printedSeen)) print(JSONObject().put("printed", file.path).put("size", file.length()))
        printedSeen = ShadowPrintManager.printed.size
        return answers.remove(id)!!
    }

    private fun describe(intent: Intent): JSONObject {
        val target = intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java) ?: intent
        val uri = target.data ?: target.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)
        val size = uri?.takeIf { it.scheme == "content" }?.let { activity.contentResolver.openInputStream(it)?.use { s -> s.readBytes().size } }
        return JSONObject().put("action", target.action).put("type", target.type).put("uri", uri?.toString())
            .put("flags", target.flags).put("size", size).put("chooser", target !== intent)
    }

    /** The apps a call may open: a camera, a picker, a save dialog, a cancel, a settings screen. */
    companion object {
        fun camera(photo: File): (Intent) -> Pair<Int, Intent?> = { intent ->
            val output = intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)!!
            RuntimeEnvironment.getApplication().contentResolver.openOutputStream(output)!!.use { photo.inputStream().use { input -> input.copyTo(it) } }
            Activity.RESULT_OK to null
        }
        fun pick(file: File): (Intent) -> Pair<Int, Intent?> = { Activity.RESULT_OK to Intent().setData(Uri.fromFile(file)) }
        val cancel: (Intent) -> Pair<Int, Intent?> = { Activity.RESULT_CANCELED to null }
        fun result(code: Int): (Intent) -> Pair<Int, Intent?> = { code to null }
    }
}
