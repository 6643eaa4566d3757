/* Stand-in for AndroidX Fragment's fragment in a transition, under its short name (not served here). */
package androidx.fragment.app;

import android.app.SharedElementCallback;

public class C0_2 {

    /** The fragment's shared-element callback. */
    public final SharedElementCallback c;

    public C0_2(SharedElementCallback c) {
        this.c = c;
    }
}
