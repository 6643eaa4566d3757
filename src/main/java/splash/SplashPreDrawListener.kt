package splash

import android.view.ViewTreeObserver

/* Ends the splash when the content is first about to draw. */
class SplashPreDrawListener(
    @JvmField val controller: SplashController,
    @JvmField val callback: SplashCallback?
) : ViewTreeObserver.OnPreDrawListener {
    override fun onPreDraw(): Boolean {
        controller.isShowing = false
        controller.contentView?.viewTreeObserver?.removeOnPreDrawListener(this)
        controller.preDrawListener = null
        callback?.onSplashDone()
        return true
    }
}
