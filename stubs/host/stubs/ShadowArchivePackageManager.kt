// Host stand-in for the package manager's reading of an APK archive's signers: Robolectric's verifier
// fails (it needs Android's DirectByteBuffer), so apksig, Android's verifier as a JVM library, names them.
package stubs

import android.app.ApplicationPackageManager
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.content.pm.SigningInfo
import com.android.apksig.ApkVerifier
import java.io.File
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowApplicationPackageManager

@Implements(ApplicationPackageManager::class, isInAndroidSdk = false)
class ShadowArchivePackageManager : ShadowApplicationPackageManager() {
    @Implementation
    public override fun getPackageArchiveInfo(archiveFilePath: String, flags: Int): PackageInfo? {
        val info = super.getPackageArchiveInfo(archiveFilePath, flags and PackageManager.GET_SIGNING_CERTIFICATES.inv())
        if (info == null || flags and PackageManager.GET_SIGNING_CERTIFICATES == 0) return info
        val result = ApkVerifier.Builder(File(archiveFilePath)).build().verify()
        // An archive whose signature does not verify fails to parse, as on a device.
        if (!result.isVerified) return null
        info.signingInfo = SigningInfo().also { shadowOf(it).setSignatures(result.signerCertificates.map { Signature(it.encoded) }.toTypedArray()) }
        return info
    }
}
