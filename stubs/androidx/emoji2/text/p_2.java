/* Stand-in for AndroidX emoji2's loader for a font provider, under its short name (not served here). */
package androidx.emoji2.text;

import android.content.Context;
import android.net.Uri;

import java.io.InputStream;
import java.util.concurrent.Executor;

import loading.LoadCallback;

public class p_2 implements g {

    /** The lock that guards f. */
    public final Object d = new Object();
    /** The executor that the load runs on. */
    public Executor f;

    private final Context context;
    private final Uri font;

    public p_2(Context context, Uri font) {
        this.context = context;
        this.font = font;
    }

    /** Reads on f the font that the provider serves, and hands its bytes or the error to callback. */
    @Override
    public void a(LoadCallback callback) {
        Executor executor;
        synchronized (d) {
            executor = f;
        }
        executor.execute(() -> {
            byte[] bytes;
            try (InputStream in = context.getContentResolver().openInputStream(font)) {
                bytes = in.readAllBytes();
            } catch (Exception e) {
                callback.onFailure(e);
                return;
            }
            callback.onLoaded(bytes);
        });
    }
}
