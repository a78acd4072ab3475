// Host stand-in for the package manager's reading of an APK archive: Robolectric's parse keeps the first
// archive read at a path and its signature check fails, so apksig (Android's APK tool library) reads it.
package stubs

import android.app.ApplicationPackageManager
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.content.pm.SigningInfo
import com.android.apksig.ApkVerifier
import com.android.apksig.apk.ApkUtils
import com.android.apksig.util.DataSources
import java.io.File
import java.io.RandomAccessFile
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowApplicationPackageManager

@Implements(ApplicationPackageManager::class, isInAndroidSdk = false)
class ShadowArchivePackageManager : ShadowApplicationPackageManager() {
    /** The archive's package name and version code, and with GET_SIGNING_CERTIFICATES its verified signers; null if unreadable. */
    @Implementation
    public override fun getPackageArchiveInfo(archiveFilePath: String, flags: Int): PackageInfo? = try {
        val manifest = RandomAccessFile(archiveFilePath, "r").use { ApkUtils.getAndroidManifest(DataSources.asDataSource(it)) }
        // Only the package name and version code are set, and flags other than
        // GET_SIGNING_CERTIFICATES are ignored; Android's own parse also fills versionName,
        // applicationInfo and more.
        PackageInfo().apply {
            packageName = ApkUtils.getPackageNameFromBinaryAndroidManifest(manifest.duplicate())
            longVersionCode = ApkUtils.getLongVersionCodeFromBinaryAndroidManifest(manifest.duplicate())
            if (flags and PackageManager.GET_SIGNING_CERTIFICATES != 0) {
                val result = ApkVerifier.Builder(File(archiveFilePath)).build().verify()
                check(result.isVerified)
                signingInfo = SigningInfo().also { shadowOf(it).setSignatures(result.signerCertificates.map { Signature(it.encoded) }.toTypedArray()) }
            }
        }
    } catch (_: Exception) {
        null
    }
}
