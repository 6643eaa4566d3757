/* Stand-in for AndroidX Fragment's transition helper, under its short name (not served here). */
package androidx.fragment.app;

import android.app.SharedElementCallback;
import android.view.View;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class q0_2 {

    /**
     * Tells the callback of the fragment that leads the transition (the entering one, or the exiting one
     * for a pop) that its shared elements start or, for isStart false, end.
     */
    public static void a(SharedElementCallback inCallback, SharedElementCallback outCallback, boolean isPop,
            Map<String, View> sharedElements, boolean isStart) {
        SharedElementCallback callback = isPop ? outCallback : inCallback;
        if (callback == null) {
            return;
        }
        List<String> names = new ArrayList<>(sharedElements.keySet());
        List<View> views = new ArrayList<>(sharedElements.values());
        if (isStart) {
            callback.onSharedElementStart(names, views, null);
        } else {
            callback.onSharedElementEnd(names, views, null);
        }
    }
}
