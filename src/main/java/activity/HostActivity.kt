package activity

import android.app.Activity
import android.os.Bundle

import com.brarero.movil.BrareroNfcPlugin
import com.capacitorjs.plugins.pushnotifications.PushNotificationsPlugin
import com.capacitorjs.plugins.statusbar.StatusBarPlugin

/* The app's launcher activity; it loads the app's plugins into itself, as a Capacitor main activity does. */
class HostActivity : Activity() {
    @JvmField val nfcPlugin = BrareroNfcPlugin()
    @JvmField val pushNotificationsPlugin = PushNotificationsPlugin()
    @JvmField val statusBarPlugin = StatusBarPlugin()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        for (plugin in listOf(nfcPlugin, pushNotificationsPlugin, statusBarPlugin)) {
            plugin.load(this)
        }
    }
}
