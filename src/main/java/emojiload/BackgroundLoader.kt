package emojiload

import android.content.Context

/* Loads the emoji font in the background for [context]. */
class BackgroundLoader(@JvmField val context: Context)
