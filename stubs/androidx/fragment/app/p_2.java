/* Stand-in for AndroidX Fragment's transition, under its short name (not served here). */
package androidx.fragment.app;

import android.view.View;

import java.util.Map;

public class p_2 {

    /** Whether the transition is a pop. */
    public final boolean o;
    /** Its shared elements, names to views. */
    public final Map<String, View> n;

    public p_2(boolean o, Map<String, View> n) {
        this.o = o;
        this.n = n;
    }
}
