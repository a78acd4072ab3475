// Host stand-in: Robolectric has no WebView provider for ServiceWorkerController, which the bridge
// sets a client on. This one keeps the client and settings the bridge hands it.
package stubs

import android.webkit.ServiceWorkerClient
import android.webkit.ServiceWorkerController
import android.webkit.ServiceWorkerWebSettings
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(ServiceWorkerController::class)
class ShadowServiceWorkerController {
    companion object {
        private val controller = object : ServiceWorkerController() {
            var client: ServiceWorkerClient? = null
            // Getting the settings throws here, whereas Android returns a settings object.
            override fun getServiceWorkerWebSettings(): ServiceWorkerWebSettings = error("no service worker settings on the host")
            override fun setServiceWorkerClient(client: ServiceWorkerClient?) { this.client = client }
        }

        @JvmStatic
        @Implementation
        fun getInstance(): ServiceWorkerController = controller
    }
}
