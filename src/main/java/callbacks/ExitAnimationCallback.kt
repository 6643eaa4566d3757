/*
 * Acts as the splash screen's exit listener: when the system hands over the splash view, it fades
 * that view out and removes it only once the fade ends.
 */
package callbacks

import android.app.Activity

import androidx.core.splashscreen.SplashScreen
import androidx.core.splashscreen.SplashScreenViewProvider

import splash.SplashController

/* Fades the splash view out over the config's exitDuration on [activity], then removes it. */
class ExitAnimationCallback(
    @JvmField val controller: SplashController,
    @JvmField val kind: Int,
    @JvmField val activity: Activity
) : SplashScreen.OnExitAnimationListener {
    override fun onSplashScreenExit(splashScreenViewProvider: SplashScreenViewProvider) {
        // runOnUiThread starts the animation at once when already on the UI thread, and posts it
        // there otherwise.
        activity.runOnUiThread {
            splashScreenViewProvider.view.animate()
                .alpha(0f)
                .setDuration(controller.config.exitDuration)
                .withEndAction { splashScreenViewProvider.remove() }
        }
    }
}
