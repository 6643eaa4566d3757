package activity

import android.app.Activity
import android.os.Bundle

import com.brarero.movil.BrareroNfcPlugin

/* The app's launcher activity; it loads the app's own NFC plugin, as a Capacitor main activity registers it. */
class HostActivity : Activity() {
    @JvmField val nfcPlugin = BrareroNfcPlugin()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        nfcPlugin.load(this)
    }
}
