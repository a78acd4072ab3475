/*
 * Exposes app self-update to the Capacitor web layer. checkAppUpdate compares the newest toolkit
 * release with the installed version code and records an offer. downloadAppUpdate hands the
 * offered APK to DownloadManager and saves its id, version code and size in preferences.
 * installAppUpdate opens the system installer once readDownload reports the file ready;
 * readDownload is where the saved download becomes a state object and where it is cleared when
 * stale, failed or not matching the installed package's name and signers. Each plugin method runs
 * on an IO coroutine scope, downloadLock guards the saved download and the validation cache, and a
 * check must come before a download.
 */
package cn.zalratix

import android.app.Activity
import android.app.DownloadManager
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.database.Cursor
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.activity.result.ActivityResult
import androidx.core.content.FileProvider
import androidx.core.content.pm.PackageInfoCompat
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.ActivityCallback
import com.getcapacitor.annotation.CapacitorPlugin
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

private const val APK_MIME = "application/vnd.android.package-archive"

@CapacitorPlugin(name = "Updates")
class UpdatesPlugin : Plugin() {
    /**
     * The download saved in preferences: its DownloadManager id, the release version code and the
     * expected size in bytes.
     */
    private data class Download(val id: Long, val code: Long, val size: Long)

    /**
     * A release that checkAppUpdate found newer, together with its APK asset. downloadAppUpdate
     * requires one and uses it up.
     */
    private data class Offer(val release: ToolkitRelease, val apk: ReleaseAsset)

    /**
     * SupervisorJob keeps one failed call from cancelling the others. handleOnDestroy cancels the
     * whole scope.
     */
    private val jobs = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val downloadLock = Mutex()
    private val checkLock = Mutex()

    /**
     * Written under checkLock but read and cleared under downloadLock, which is a different lock,
     * so the field is volatile.
     */
    @Volatile
    private var offered: Offer? = null
    /**
     * Caches the download whose APK already passed validApk, so repeated status reads skip parsing
     * the archive. It is read and written only while downloadLock is held.
     */
    private var validated: Download? = null

    private val preferences: SharedPreferences by lazy { context.getSharedPreferences("app-updates", Activity.MODE_PRIVATE) }
    private val signingFlags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        PackageManager.GET_SIGNING_CERTIFICATES
    } else {
        @Suppress("DEPRECATION")
        PackageManager.GET_SIGNATURES
    }
    /**
     * Fetched once, with signing data, so validApk can compare signers.
     */
    private val installed by lazy { context.packageManager.getPackageInfo(context.packageName, signingFlags) }
    private val downloads get() = context.getSystemService(DownloadManager::class.java)
    private val installedCode get() = PackageInfoCompat.getLongVersionCode(installed)

    override fun handleOnDestroy() {
        jobs.cancel()
        super.handleOnDestroy()
    }

    @PluginMethod
    fun appUpdateStatus(call: PluginCall) = run(call, "无法读取下载状态，请重试。") {
        downloadLock.withLock { readDownload() }
    }

    @PluginMethod
    fun checkAppUpdate(call: PluginCall) = run(call, "检查更新失败，请稍后重试。") {
        // Clearing the offer first means a failed check leaves nothing to download.
        checkLock.withLock {
            offered = null
            val release = latestToolkitRelease()
            // No offer is made when the release is not newer, for example release 41 against
            // installed 41.
            if (release.versionCode <= installedCode) {
                state(message = "已是最新版本")
            } else {
                val (status, downloaded) = downloadLock.withLock {
                    readDownload() to savedDownload()?.code
                }
                status.put("latestVersion", release.name)
                // A finished and validated download of this same version is reported as ready
                // instead of being offered again.
                if (status.optString("state") == "ready" && downloaded == release.versionCode) {
                    status
                } else {
                    offered = Offer(release, release.minimalApk())
                    status.put("available", release.name).put("message", "")
                }
            }
        }
    }

    @PluginMethod
    fun downloadAppUpdate(call: PluginCall) = run(call, "无法开始下载，请重新检查更新。") {
        downloadLock.withLock {
            val offer = offered ?: throw IllegalArgumentException("请先检查更新。")
            var status = readDownload()
            // A download already in progress is reported as it is rather than started twice, and
            // the offer is kept.
            if (status.optString("state") != "downloading") {
                val file = updateFile(offer.release.versionCode)
                // Any earlier download and any old file with this name are removed, so
                // DownloadManager writes to the path that updateFile later returns.
                savedDownload()?.let(::clearDownload)
                check(!file.exists() || file.delete())

                val request = DownloadManager.Request(Uri.parse(offer.apk.url))
                    .setTitle("应急管理工具箱 ${offer.release.name}")
                    .setMimeType(APK_MIME)
                    .setDestinationInExternalFilesDir(context, "updates", file.name)
                val id = downloads.enqueue(request)
                preferences.edit()
                    .putLong("id", id)
                    .putLong("code", offer.release.versionCode)
                    .putLong("size", offer.apk.size)
                    .apply()
                // The offer is used up, so a second download needs a new check.
                offered = null
                status = readDownload()
            }
            status
        }
    }

    @PluginMethod
    fun cancelAppDownload(call: PluginCall) = run(call, "取消下载失败，请重试。") {
        downloadLock.withLock {
            val saved = savedDownload()
            // A download already validated as ready is kept. Only an unfinished or unchecked
            // download is removed.
            if (saved == null || validated == saved) {
                readDownload()
            } else {
                clearDownload(saved)
                state(message = "已取消下载")
            }
        }
    }

    @PluginMethod
    fun installAppUpdate(call: PluginCall) = install(call, requestPermission = true)

    @ActivityCallback
    private fun installPermissionResult(call: PluginCall?, result: ActivityResult) {
        // Runs after the unknown-sources settings screen closes and retries once without asking
        // again, so a refusal ends in a rejection rather than a loop.
        if (call != null) install(call, requestPermission = false)
    }

    private fun install(call: PluginCall, requestPermission: Boolean) {
        jobs.launch {
            try {
                val file = downloadLock.withLock {
                    val saved = savedDownload() ?: throw IllegalArgumentException("找不到安装包，请重新检查更新。")
                    // The state is read again under the lock, so the APK is validated, or found in
                    // the cache, right before the installer opens.
                    require(readDownload().optString("state") == "ready") { "安装包未就绪，请重新检查更新。" }
                    updateFile(saved.code)
                }
                withContext(Dispatchers.Main) {
                    if (context.packageManager.canRequestPackageInstalls()) {
                        // The installer receives a content URI with a read grant instead of a file
                        // path.
                        val uri = FileProvider.getUriForFile(context, "${context.packageName}.files", file)
                        val install = Intent(Intent.ACTION_VIEW)
                            .setDataAndType(uri, APK_MIME)
                            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                        activity.startActivity(install)
                        call.resolve()
                    } else if (requestPermission) {
                        val permission = Intent(
                            Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                            Uri.fromParts("package", context.packageName, null)
                        )
                        startActivityForResult(call, permission, "installPermissionResult")
                    } else {
                        call.reject("请允许从此来源安装应用，再点击安装。")
                    }
                }
            } catch (ex: CancellationException) {
                // Rethrown so that cancelling the scope does not turn into a rejection.
                throw ex
            } catch (ex: IllegalArgumentException) {
                call.reject(ex.message ?: "无法打开系统安装器。")
            } catch (_: Exception) {
                call.reject("无法打开系统安装器。")
            }
        }
    }

    private fun readDownload(): JSObject {
        val saved = savedDownload() ?: return state()
        // A saved update that is not newer than the installed app, for example one already
        // installed, is discarded.
        if (saved.code <= installedCode) {
            clearDownload(saved)
            return state()
        }

        val file = updateFile(saved.code)
        val cursor = downloads.query(DownloadManager.Query().setFilterById(saved.id))
        cursor?.use {
            if (it.moveToFirst()) {
                val status = it.cursorLong("status").toInt()
                if (status == DownloadManager.STATUS_PENDING ||
                    status == DownloadManager.STATUS_RUNNING ||
                    status == DownloadManager.STATUS_PAUSED
                ) {
                    // Percent of the expected size, capped at 99 so that only a validated file
                    // shows 100. For example, 31,457,280 of 62,914,560 bytes gives 50.
                    val progress = (it.cursorLong("bytes_so_far") * 100 / saved.size).toInt().coerceIn(0, 99)
                    val message = if (status == DownloadManager.STATUS_PAUSED) "等待网络恢复后继续下载。" else "正在下载更新…"
                    return state("downloading", progress, message, false)
                }
                if (status == DownloadManager.STATUS_SUCCESSFUL) {
                    // The size must match exactly. The archive is then parsed, unless this same
                    // download was validated before.
                    val valid = file.length() == saved.size && (validated == saved || validApk(file, saved.code))
                    if (valid) {
                        validated = saved
                        return state("ready", 100, "更新已下载，可以安装。", false)
                    }
                    clearDownload(saved)
                    return state(message = "安装包校验失败，请重新检查更新。", error = true)
                }
            }
        }
        // Any other status, or no row for the id, clears the download.
        clearDownload(saved)
        return state(message = "下载失败，请重新检查更新。", error = true)
    }

    private fun Cursor.cursorLong(column: String): Long = getLong(getColumnIndexOrThrow(column))

    private fun validApk(file: File, code: Long): Boolean {
        // The archive must parse and must carry the installed package name and exactly the saved
        // version code.
        val downloaded = context.packageManager.getPackageArchiveInfo(file.absolutePath, signingFlags) ?: return false
        if (downloaded.packageName != installed.packageName ||
            PackageInfoCompat.getLongVersionCode(downloaded) != code
        ) return false

        val installedSigners = signersOf(installed)
        // The signer sets must be equal and non-empty, so an archive whose signers can't be read
        // never passes.
        return installedSigners.isNotEmpty() && installedSigners == signersOf(downloaded)
    }

    /**
     * Uses signingInfo from Android P onward and the signatures field before that. A null result
     * becomes an empty set.
     */
    private fun signersOf(info: PackageInfo): Set<Signature> = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        info.signingInfo?.apkContentsSigners?.toSet()
    } else {
        @Suppress("DEPRECATION")
        info.signatures?.toSet()
    }.orEmpty()

    private fun savedDownload(): Download? {
        val id = preferences.getLong("id", 0)
        val code = preferences.getLong("code", 0)
        val size = preferences.getLong("size", 0)
        // Missing keys read as 0, so a partly saved or cleared record counts as no download.
        return if (id > 0 && code > 0 && size > 0) Download(id, code, size) else null
    }

    private fun clearDownload(download: Download) {
        try {
            // Removing the entry from DownloadManager also deletes any partial or complete file it
            // wrote.
            downloads.remove(download.id)
        } finally {
            // Runs in finally, so the record is dropped even if remove throws. The whole
            // preferences file is cleared, not only the three keys.
            preferences.edit().clear().apply()
            validated = null
        }
    }

    private fun updateFile(code: Long): File {
        val updates = requireNotNull(context.getExternalFilesDir("updates"))
        // DownloadManager is given the same name as its destination, so version code 42 maps to
        // update-42.apk in the external updates directory. requireNotNull throws when that
        // directory is unavailable.
        return File(updates, "update-$code.apk")
    }

    private fun state(state: String = "idle", progress: Int = 0, message: String = "", error: Boolean = false) =
        JSObject().put("version", installed.versionName.orEmpty())
            .put("state", state)
            .put("progress", progress)
            .put("message", message)
            .put("error", error)

    /**
     * Resolves the call with the block's result on the IO scope. The message of an
     * IllegalArgumentException, such as those raised by require, reaches the web side; any other
     * error gets the fixed failure text.
     */
    private fun run(call: PluginCall, failure: String, block: suspend () -> JSObject) {
        jobs.launch {
            try {
                call.resolve(block())
            } catch (ex: CancellationException) {
                throw ex
            } catch (ex: IllegalArgumentException) {
                call.reject(ex.message ?: failure)
            } catch (_: Exception) {
                call.reject(failure)
            }
        }
    }
}
