/*
 * Forwards a received URI to the given suspending handler and returns its result.
 */
package cn.zalratix

import android.net.Uri
import com.getcapacitor.JSObject

internal suspend fun receivedUri(useUri: suspend (Uri) -> JSObject, uri: Uri): JSObject =
    useUri(uri)
