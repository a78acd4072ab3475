/*
 * Registers the Toolkit and Updates plugins before super.onCreate builds the Capacitor bridge.
 */
package cn.zalratix

import android.os.Bundle
import com.getcapacitor.BridgeActivity

class MainActivity : BridgeActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        registerPlugin(ToolkitPlugin::class.java)
        registerPlugin(UpdatesPlugin::class.java)
        super.onCreate(savedInstanceState)
    }
}
