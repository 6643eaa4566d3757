/*
 * SwitchTask packs up to three captured objects and an integer kind into one Runnable, so a single
 * class can carry many deferred actions: stopping NFC reader mode, loading emoji metadata, ending
 * fragment view transitions, showing notifications, evaluating web view scripts, returning picked
 * photos, setting up the splash screen, changing the status bar and scheduling events. The run
 * method casts the stored fields by kind, so the constructor arguments must have the types the
 * chosen branch expects, or a ClassCastException is thrown at run time. Only the else branch reads
 * callback, and only the event-scheduling constructor sets it.
 */
package app.dispatch

import activity.HostActivity

import android.net.Uri
import android.nfc.NfcAdapter
import android.view.View
import android.view.ViewGroup
import android.webkit.ValueCallback

import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import androidx.emoji2.text.i_2
import androidx.emoji2.text.p_2
import androidx.fragment.app.C0_2
import androidx.fragment.app.q0_2

import callbacks.ExitAnimationCallback
import callbacks.KeepOnScreenCallback

import com.capacitorjs.plugins.pushnotifications.PushNotificationsPlugin
import com.capacitorjs.plugins.statusbar.StatusBarPlugin
import com.getcapacitor.JSArray
import com.getcapacitor.JSObject
import com.getcapacitor.PluginCall
import com.getcapacitor.cordova.MockCordovaWebViewImpl
import com.google.firebase.messaging.CommonNotificationBuilder
import com.brarero.movil.BrareroNfcPlugin

import emojiload.BackgroundLoader

import emojisetup.EmojiSetup

import events.EventContext
import events.EventRecord

import loading.LoadCallback

import photos.PhotoPicker

import scheduling.EventScheduler

import splash.SplashCallback
import splash.SplashController
import splash.SplashPreDrawListener

import tasks.ScheduleCallback
import tasks.ScheduleTask

import java.util.concurrent.ThreadPoolExecutor

import org.json.JSONArray

/* Runs one of several deferred actions; [kind] selects which one and how the captured objects are read. */
class SwitchTask : Runnable {
    @JvmField val first: Any?
    @JvmField val second: Any?
    @JvmField val third: Any?
    @JvmField val kind: Int
    /**
     * Stays null unless the event-scheduling constructor sets it; the else branch uses safe calls,
     * so a null callback just skips notification.
     */
    private var callback: ScheduleCallback? = null

    /**
     * The values are stored without checks; a wrong type shows up only when run casts it for the
     * given kind.
     */
    constructor(first: Any?, second: Any?, third: Any?, kind: Int) {
        this.kind = kind
        this.first = first
        this.second = second
        this.third = third
    }

    /**
     * The callback goes in second and the activity in third, which matches the casts in the kind 7
     * branch; swapping them fails only when run executes.
     */
    constructor(controller: SplashController?, activity: HostActivity?, callback: SplashCallback?) {
        this.kind = 7
        this.first = controller
        this.third = activity
        this.second = callback
    }

    /**
     * kind 9 has no case of its own and is handled by the else branch, with the event in third
     * and the callback apart.
     */
    constructor(scheduler: EventScheduler?, context: EventContext?, callback: ScheduleCallback?, event: EventRecord?) {
        this.kind = 9
        this.first = scheduler
        this.second = context
        this.third = event
        this.callback = callback
    }

    override fun run() {
        when (kind) {
            0 -> {
                BrareroNfcPlugin.runStopReaderMode(first as BrareroNfcPlugin?, second as NfcAdapter?, third as HostActivity?)
                return
            }
            1 -> {
                val loader = first as BackgroundLoader
                val callback = second as LoadCallback
                val executor = third as ThreadPoolExecutor
                try {
                    // A null config is turned into an exception so that it takes the same failure
                    // path as any other error: the callback's onFailure, then executor shutdown.
                    val config = EmojiSetup.createConfig(loader.context)
                    if (config == null) {
                        throw RuntimeException("EmojiCompat font provider not available on this device.")
                    }
                    val metadataLoader = config.metadataLoader as p_2
                    // The executor is stored on the metadata loader inside this synchronized block
                    // before the load call on the next lines.
                    synchronized(metadataLoader.d) {
                        metadataLoader.f = executor
                    }
                    config.metadataLoader.a(i_2(callback, executor))
                    return
                } catch (th: Throwable) {
                    callback.onFailure(th)
                    executor.shutdown()
                    return
                }
            }
            2 -> {
                val viewGroup = first as ViewGroup
                val effect = third as androidx.fragment.app.e_2
                val view = second as View
                // The view's transition on the group is ended first, and only then is the effect
                // passed to the next call.
                viewGroup.endViewTransition(view)
                effect.c.a.c(effect)
                return
            }
            3 -> {
                val transition = third as androidx.fragment.app.p_2
                q0_2.a((first as C0_2).c, (second as C0_2).c, transition.o, transition.n, false)
                return
            }
            4 -> {
                PushNotificationsPlugin.e(first as PushNotificationsPlugin?, second as CommonNotificationBuilder.DisplayNotificationInfo?, third as Uri?)
                return
            }
            5 -> {
                @Suppress("UNCHECKED_CAST")
                MockCordovaWebViewImpl.a(first as MockCordovaWebViewImpl?, second as String?, third as ValueCallback<String>?)
                return
            }
            6 -> {
                val photoPicker = first as PhotoPicker
                val result = JSObject()
                val photos: JSONArray = JSArray()
                // Each URI becomes a photo object in list order. The first error rejects the call
                // and drops the photos gathered so far. For example, with three URIs where the
                // second fails, the third is never read. An empty list resolves with an empty
                // photos array.
                val iterator = (second as List<*>).iterator()
                while (iterator.hasNext()) {
                    val uri = iterator.next() as Uri?
                    try {
                        val photo = photoPicker.toPhotoObject(uri)
                        // A missing or empty error string counts as success.
                        if (photo.getString("error") == null || photo.getString("error").isEmpty()) {
                            photos.put(photo)
                        } else {
                            (third as PluginCall).reject(photo.getString("error"))
                            return
                        }
                    } catch (e: SecurityException) {
                        (third as PluginCall).reject("SecurityException")
                        return
                    }
                }
                result.put("photos", photos)
                (third as PluginCall).resolve(result)
                return
            }
            7 -> {
                val controller = first as SplashController
                val hostActivity = third as HostActivity
                val splashScreen = hostActivity.installSplashScreen()
                // The keep-on-screen condition is always set, whatever the exit duration.
                splashScreen.setKeepOnScreenCondition(KeepOnScreenCallback(10, controller))
                // Only a positive duration after toInt registers the exit listener; at zero no
                // exit listener is set.
                if (controller.config.exitDuration.toInt() > 0) {
                    splashScreen.setOnExitAnimationListener(ExitAnimationCallback(controller, 1, hostActivity))
                }
                val contentView = hostActivity.findViewById<View>(android.R.id.content)
                // The content view and the listener are kept on the controller, so the listener
                // registered below is the same object the controller holds.
                controller.contentView = contentView
                controller.preDrawListener = SplashPreDrawListener(controller, second as SplashCallback?)
                contentView.viewTreeObserver.addOnPreDrawListener(controller.preDrawListener)
                return
            }
            8 -> {
                StatusBarPlugin.g(first as StatusBarPlugin?, second as Boolean?, third as PluginCall?)
                return
            }
            else -> {
                val eventContext = second as EventContext
                val backendName = eventContext.backendName
                val event = third as EventRecord?
                val scheduler = first as EventScheduler
                val logger = EventScheduler.LOGGER
                try {
                    // The backend is looked up by the context's backend name on every run, so a
                    // registry change before run is picked up.
                    val backend = scheduler.backendRegistry.get(backendName)
                    // An unregistered backend name is logged, nothing is scheduled and the callback
                    // gets the error.
                    if (backend == null) {
                        val message = "Transport backend '" + backendName + "' is not registered"
                        logger.warning(message)
                        callback?.onSchedule(IllegalArgumentException(message))
                    } else {
                        val decorated = backend.decorate(event)
                        // The decorated event is wrapped in a kind 1 ScheduleTask and run through
                        // the scheduler's guard. The callback gets null only after runCritical
                        // returns. If it throws, the catch below reports the exception instead.
                        val task = ScheduleTask(scheduler, eventContext, decorated, 1)
                        scheduler.guard.runCritical(task)
                        callback?.onSchedule(null)
                    }
                } catch (e: Exception) {
                    // Exceptions here are logged and handed to the callback, not rethrown.
                    logger.warning("Error scheduling event " + e.message)
                    callback?.onSchedule(e)
                }
                return
            }
        }
    }
}
