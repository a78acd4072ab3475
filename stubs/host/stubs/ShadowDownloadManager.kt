// Host stand-in for Android's DownloadManager service (Robolectric's records requests and downloads
// nothing): each request's URI is downloaded into its destination on a thread, with status and bytes.
package stubs

import android.app.DownloadManager
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import java.io.File
import java.net.URL
import java.util.concurrent.ConcurrentHashMap
import kotlin.concurrent.thread
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.util.ReflectionHelpers.getField

@Implements(DownloadManager::class)
class ShadowDownloadManager {
    private class Download(val destination: File) {
        @Volatile var status = DownloadManager.STATUS_PENDING
        @Volatile var bytes = 0L
        @Volatile var size = -1L
    }

    private val downloads = ConcurrentHashMap<Long, Download>()
    private var last = 0L

    @Implementation
    fun enqueue(request: DownloadManager.Request): Long {
        val download = Download(File(getField<Uri>(request, "mDestinationUri").path!!))
        val id = synchronized(this) { ++last }
        downloads[id] = download
        thread {
            try {
                // Headers added to the request are not sent here, unlike Android's service, which
                // sends them with the request.
                val connection = URL(getField<Uri>(request, "mUri").toString()).openConnection()
                connection.getInputStream().use { input ->
                    download.size = connection.contentLengthLong
                    download.status = DownloadManager.STATUS_RUNNING
                    download.destination.apply { parentFile!!.mkdirs() }.outputStream().use { output ->
                        val buffer = ByteArray(65536)
                        // A removed download stops here; remove deletes its file.
                        while (downloads[id] === download) {
                            val read = input.read(buffer)
                            if (read < 0) break
                            output.write(buffer, 0, read)
                            download.bytes += read
                        }
                    }
                }
                download.status = DownloadManager.STATUS_SUCCESSFUL
            } catch (_: Exception) {
                download.status = DownloadManager.STATUS_FAILED
            }
            if (downloads[id] !== download) download.destination.delete()
        }
        return id
    }

    @Implementation
    fun query(query: DownloadManager.Query): Cursor {
        val ids = getField<LongArray?>(query, "mIds")
        // Only these four columns exist, and the query's status filter is ignored; Android's
        // cursor also carries the reason, local URI, title and more.
        val columns = arrayOf(DownloadManager.COLUMN_ID, DownloadManager.COLUMN_STATUS,
            DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR, DownloadManager.COLUMN_TOTAL_SIZE_BYTES)
        return MatrixCursor(columns).apply {
            downloads.filterKeys { ids == null || it in ids }.forEach { (id, download) ->
                addRow(arrayOf<Any>(id, download.status, download.bytes, download.size))
            }
        }
    }

    @Implementation
    fun remove(vararg ids: Long): Int = ids.count { id -> downloads.remove(id)?.destination?.delete() != null }
}
