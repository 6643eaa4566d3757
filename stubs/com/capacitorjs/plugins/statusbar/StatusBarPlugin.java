/* Stand-in for Capacitor's status bar plugin (not served here): lays the content under the status bar or below it. */
package com.capacitorjs.plugins.statusbar;

import android.view.View;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;

public class StatusBarPlugin extends Plugin {

    private static final int OVERLAY_FLAGS = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE;

    public static void g(StatusBarPlugin plugin, Boolean overlay, PluginCall call) {
        View decorView = plugin.getActivity().getWindow().getDecorView();
        int flags = decorView.getSystemUiVisibility();
        decorView.setSystemUiVisibility(overlay ? flags | OVERLAY_FLAGS : flags & ~OVERLAY_FLAGS);
        call.resolve();
    }
}
