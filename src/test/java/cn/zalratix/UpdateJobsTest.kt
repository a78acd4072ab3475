/*
 * Tests the Updates plugin against a ReleaseServer built from folder. checkAppUpdate must come
 * before downloadAppUpdate, the download runs in the background while appUpdateStatus is polled,
 * and cancelAppDownload or installAppUpdate follows. The APK for the versionCode 3 release lands
 * in the app's external updates folder as update-3.apk. Intents the plugin starts are kept in
 * started. A wrong size, versionCode, package or signer, a failed download, or a stale stored
 * record must all leave the files and record cleared.
 */
package cn.zalratix

import android.content.Intent
import android.provider.Settings
import java.io.File
import java.io.RandomAccessFile
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.App
import stubs.ReleaseServer

@RunWith(RobolectricTestRunner::class)
class UpdateJobsTest {
    @get:Rule val folder = TemporaryFolder()
    private val context = RuntimeEnvironment.getApplication()
    private val app = App()
    private val started = ArrayList<Intent>()
    private val apk = File("stubs/data/releases/v0.2.0/mem-toolkit-v0.2.0-minimal-arm64.apk")
    private val update = File(context.getExternalFilesDir("updates"), "update-3.apk")
    /**
     * Every intent the plugin starts is recorded and answered with no result.
     */
    private fun call(method: String) = app.call("Updates", method) { started += it; null }
    private fun resolved(method: String) = call(method).getJSONObject("resolve")

    /** Polls the status, as the page does, while it is downloading. */
    private fun status(): JSONObject {
        // Polls up to 200 times, 50 ms apart, which is about 10 seconds before giving up.
        repeat(200) { resolved("appUpdateStatus").let { if (it.getString("state") != "downloading") return it }; Thread.sleep(50) }
        error("still downloading")
    }

    /** Writes release [tag] with [text] as its release.txt and [file] as its APK into the data folder. */
    private fun release(tag: String = "v0.2.0", text: String = "prerelease: false\n\nversionCode: 3\n", file: File = apk) {
        File(folder.root, "$tag/release.txt").apply { parentFile!!.mkdirs() }.writeText(text)
        // Copies with overwrite, so a later call can replace the same tag's APK.
        file.copyTo(File(folder.root, "$tag/mem-toolkit-$tag-minimal-arm64.apk"), true)
    }

    /** An APK-sized-limit file that takes a while to download (sparse, so quick to make). */
    private fun large() = folder.newFile().apply { RandomAccessFile(this, "rw").use { it.setLength(100_000_000) } }

    /** Checks, downloads and answers the status once the download has ended. */
    private fun download() = ReleaseServer(folder.root).use { resolved("checkAppUpdate"); resolved("downloadAppUpdate"); status() }

    @Test
    fun checkAppUpdateOffersANewerRelease() {
        val answer = ReleaseServer(File("stubs/data/releases")).use { resolved("checkAppUpdate") }
        assertEquals("0.2.0", answer.getString("available"))
        assertEquals("0.2.0", answer.getString("latestVersion"))
    }

    @Test
    fun downloadAppUpdateStartsAfterACheck() {
        // With no check made first, there is nothing to download.
        assertEquals("请先检查更新。", call("downloadAppUpdate").getString("reject"))
        // large makes a 100,000,000-byte sparse file, so the download is still running when the
        // call returns.
        release(file = large())
        ReleaseServer(folder.root).use {
            resolved("checkAppUpdate")
            assertEquals("downloading", resolved("downloadAppUpdate").getString("state"))
        }
    }

    @Test
    fun appUpdateStatusTurnsReadyAndCancelKeepsIt() {
        release()
        // download keeps the server open through the check, the download and polling, and answers
        // the final status.
        assertEquals(100, download().getInt("progress"))
        // A cancel after the download finished keeps it ready, with the file intact byte for byte.
        assertEquals("ready", resolved("cancelAppDownload").getString("state"))
        assertEquals(apk.readBytes().toList(), update.readBytes().toList())
    }

    @Test
    fun cancelAppDownloadWhileDownloadingRemovesIt() {
        release(file = large())
        ReleaseServer(folder.root).use {
            resolved("checkAppUpdate")
            assertEquals("downloading", resolved("downloadAppUpdate").getString("state"))
            assertEquals("已取消下载", resolved("cancelAppDownload").getString("message"))
            assertEquals("idle", resolved("appUpdateStatus").getString("state"))
        }
        // The file may disappear a little after cancel returns, so the test waits up to 100 × 50
        // ms.
        repeat(100) { if (update.exists()) Thread.sleep(50) }
        assertFalse(update.exists())
    }

    @Test
    fun installAppUpdateOpensTheInstallerOrAsksForPermission() {
        assertEquals("找不到安装包，请重新检查更新。", call("installAppUpdate").getString("reject"))
        release()
        download()
        // Without install permission, the plugin opens the unknown-sources setting and rejects.
        assertEquals("请允许从此来源安装应用，再点击安装。", call("installAppUpdate").getString("reject"))
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, started.last().action)
        shadowOf(context.packageManager).setCanRequestPackageInstalls(true)
        call("installAppUpdate").getJSONObject("resolve")
        // Once installs are allowed, the installer receives a content URI to the file, not a file
        // path.
        assertEquals("content://cn.zalratix.files/updates/update-3.apk", started.last().dataString)
        assertEquals("application/vnd.android.package-archive", started.last().type)
    }

    @Test
    fun checkAppUpdateAnswersUpToDateOrFails() {
        // A release tagged v0.1.1 without a versionCode line gives the up-to-date answer.
        release("v0.1.1", "prerelease: false\n")
        assertEquals("已是最新版本", ReleaseServer(folder.root).use { resolved("checkAppUpdate") }.getString("message"))
        // A newer prerelease makes the check fail. The failed check also forgets the earlier one,
        // as the next download call shows.
        release("v0.3.0", "prerelease: true\n\nversionCode: 4\n")
        assertEquals("检查更新失败，请稍后重试。", ReleaseServer(folder.root).use { call("checkAppUpdate") }.getString("reject"))
        assertEquals("请先检查更新。", call("downloadAppUpdate").getString("reject"))
        // Renaming the tag to a two-part version fails the check as well.
        File(folder.root, "v0.3.0").renameTo(File(folder.root, "v0.3"))
        assertEquals("检查更新失败，请稍后重试。", ReleaseServer(folder.root).use { call("checkAppUpdate") }.getString("reject"))
    }

    @Test
    fun aDownloadOfTheWrongSizePackageVersionOrSignerIsRefusedAndCleared() {
        val refused = "安装包校验失败，请重新检查更新。"
        // release.txt declares 8000 bytes for an APK of another size.
        release(text = "prerelease: false\nsize mem-toolkit-v0.2.0-minimal-arm64.apk: 8000\n\nversionCode: 3\n")
        assertEquals(refused, download().getString("message"))
        // The refusal message is given once, and the next status comes back clean.
        assertEquals("", resolved("appUpdateStatus").getString("message"))
        // The same APK offered under versionCode 4 is refused too.
        release(text = "prerelease: false\n\nversionCode: 4\n")
        assertEquals(refused, download().getString("message"))
        for (file in listOf("other-signer", "other-package")) {
            release(file = File("src/test/data/updates/$file.apk"))
            assertEquals(refused, download().getString("message"))
        }
    }

    @Test
    fun aFailedDownloadIsClearedAndAStaleRecordDropped() {
        release()
        ReleaseServer(folder.root).use {
            resolved("checkAppUpdate")
            // Deleting the APK after the check makes the server fail the download.
            File(folder.root, "v0.2.0/mem-toolkit-v0.2.0-minimal-arm64.apk").delete()
            // The download may fail before downloadAppUpdate reads its status.
            val answer = resolved("downloadAppUpdate").takeIf { it.getString("state") != "downloading" } ?: status()
            assertEquals("下载失败，请重新检查更新。", answer.getString("message"))
        }
        val record = context.getSharedPreferences("app-updates", 0)
        // A stored record with no file behind it is dropped on the next status call, leaving the
        // preferences empty.
        record.edit().putLong("id", 7).putLong("code", 2).putLong("size", 10).commit()
        assertEquals("idle", resolved("appUpdateStatus").getString("state"))
        assertEquals(emptyMap<String, Any>(), record.all)
    }
}
