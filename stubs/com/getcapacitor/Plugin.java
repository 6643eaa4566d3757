/*
 * Stand-in for Capacitor's Plugin (com.getcapacitor, not served here): the members this app calls, and
 * the host's part: load() puts the plugin into its activity, and addListener() stands for the web page's
 * listeners, which notifyListeners() hands each event to.
 */
package com.getcapacitor;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;

public class Plugin {

    private Activity activity;
    private final List<BiConsumer<String, JSObject>> listeners = new ArrayList<>();

    public void load(Activity activity) {
        this.activity = activity;
    }

    public Context getContext() {
        return activity;
    }

    public Activity getActivity() {
        return activity;
    }

    public void addListener(BiConsumer<String, JSObject> listener) {
        listeners.add(listener);
    }

    protected void notifyListeners(String eventName, JSObject data) {
        for (BiConsumer<String, JSObject> listener : listeners) {
            listener.accept(eventName, data);
        }
    }
}
