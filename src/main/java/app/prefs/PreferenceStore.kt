/*
 * PreferenceStore pairs a SharedPreferences instance with a nullable ordered set.
 */
package app.prefs

import android.content.SharedPreferences

import java.util.LinkedHashSet

class PreferenceStore(
    @JvmField val prefs: SharedPreferences,
    @JvmField val entries: LinkedHashSet<*>?
)
