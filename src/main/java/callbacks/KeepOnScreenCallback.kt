package callbacks

import androidx.core.splashscreen.SplashScreen

import splash.SplashController

/* Keeps the splash on screen while [controller] shows it. */
class KeepOnScreenCallback(
    @JvmField val kind: Int,
    @JvmField val controller: SplashController
) : SplashScreen.KeepOnScreenCondition {
    override fun shouldKeepOnScreen(): Boolean = controller.isShowing
}
