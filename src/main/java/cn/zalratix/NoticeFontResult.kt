/*
 * Installs the font at a content URI as the title font if the call's role is "title", else as the
 * body font, and returns resource info.
 */
package cn.zalratix

import android.net.Uri
import com.getcapacitor.JSObject
import com.getcapacitor.PluginCall

internal suspend fun noticeFontResult(uri: Uri, call: PluginCall?, plugin: ToolkitPlugin): JSObject {
    val font = when (call?.getString("role")) {
        "title" -> NoticeFont.TITLE
        else -> NoticeFont.BODY
    }
    plugin.context.contentResolver.openInputStream(uri).use { input ->
        checkNotNull(input) { "无法打开字体文件。" }
        font.install(plugin.context, input)
    }
    return plugin.resourceInfo()
}
