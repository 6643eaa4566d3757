package splash

import android.view.View
import android.view.ViewTreeObserver

/* Holds the launch splash's state while it shows over the content. */
class SplashController(@JvmField val config: Config) {
    /* exitDuration is the exit animation's length in ms; 0 means no exit animation. */
    class Config(@JvmField val exitDuration: Long)

    @JvmField var isShowing = true
    @JvmField var contentView: View? = null
    @JvmField var preDrawListener: ViewTreeObserver.OnPreDrawListener? = null
}
