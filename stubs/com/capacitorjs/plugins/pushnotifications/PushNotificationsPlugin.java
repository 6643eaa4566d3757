/* Stand-in for Capacitor's push notifications plugin (not served here): shows a notification that Firebase built. */
package com.capacitorjs.plugins.pushnotifications;

import android.app.NotificationManager;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Log;

import com.getcapacitor.Plugin;
import com.google.firebase.messaging.CommonNotificationBuilder;

import java.io.IOException;
import java.io.InputStream;

public class PushNotificationsPlugin extends Plugin {

    /** Shows info's notification under its tag and id, with the image at imageUri as its large icon. */
    public static void e(PushNotificationsPlugin plugin, CommonNotificationBuilder.DisplayNotificationInfo info, Uri imageUri) {
        Context context = plugin.getContext();
        if (imageUri != null) {
            try (InputStream image = context.getContentResolver().openInputStream(imageUri)) {
                info.notificationBuilder.setLargeIcon(BitmapFactory.decodeStream(image));
            } catch (IOException e) {
                Log.w("PushNotifications", "Image not loaded: " + e.getMessage());
            }
        }
        context.getSystemService(NotificationManager.class).notify(info.tag, info.id, info.notificationBuilder.build());
    }
}
