/* Stand-in for AndroidX emoji2's metadata loader type, under its short name (not served here). */
package androidx.emoji2.text;

import loading.LoadCallback;

public interface g {

    /** Starts the load; callback is told its result. */
    void a(LoadCallback callback);
}
