/* Stand-in for AndroidX emoji2's load callback, under its short name (not served here): passes the result on, then shuts the executor down. */
package androidx.emoji2.text;

import java.util.concurrent.ExecutorService;

import loading.LoadCallback;

public class i_2 implements LoadCallback {

    private final LoadCallback callback;
    private final ExecutorService executor;

    public i_2(LoadCallback callback, ExecutorService executor) {
        this.callback = callback;
        this.executor = executor;
    }

    @Override
    public void onLoaded(byte[] font) {
        try {
            callback.onLoaded(font);
        } finally {
            executor.shutdown();
        }
    }

    @Override
    public void onFailure(Throwable throwable) {
        try {
            callback.onFailure(throwable);
        } finally {
            executor.shutdown();
        }
    }
}
