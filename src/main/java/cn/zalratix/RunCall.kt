/*
 * Resolves the call with the block's result or rejects it with a user-facing message.
 */
package cn.zalratix

import com.getcapacitor.JSObject
import com.getcapacitor.PluginCall
import java.util.concurrent.CancellationException
import javax.net.ssl.SSLException

internal suspend fun runCall(
    call: PluginCall,
    block: suspend () -> JSObject,
    fallback: String
) {
    // Cancellation is rethrown; only IllegalArgumentException keeps its own message, and other
    // exceptions get fixed text.
    try { call.resolve(block()) } catch (error: CancellationException) { throw error
    } catch (error: SSLException) { call.reject("无法验证下载平台证书。请稍后重试或导入原文 PDF。")
    } catch (error: IllegalArgumentException) { call.reject(error.message ?: fallback)
    } catch (error: Exception) { call.reject(fallback) }
}
