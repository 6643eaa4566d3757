/*
 * Runs SwitchTask through its kinds under Robolectric, building real collaborators around a
 * launched HostActivity and checking each kind's visible effect: callbacks told, a view detached,
 * a notification posted, a script evaluated, plugin calls resolved or rejected, and events stored.
 * setUp registers CacheFiles under the authority test.files, and cacheFile writes files that
 * CacheFiles serves, so content URIs in the emoji and photo tests resolve to real bytes. The
 * splash tests put SystemSplash in place of the activity's system splash, so the exit listener
 * that kind 7 installs can be inspected and fired by hand.
 */
package app.dispatch;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.SharedElementCallback;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.IntentFilter;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.window.SplashScreenView;

import activity.HostActivity;

import androidx.core.app.NotificationCompat;
import androidx.fragment.app.C0_2;
import androidx.fragment.app.e_2;
import androidx.fragment.app.p_2;

import backends.DecoratingBackend;

import com.capacitorjs.plugins.statusbar.StatusBarPlugin;
import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;
import com.getcapacitor.cordova.MockCordovaWebViewImpl;
import com.google.firebase.messaging.CommonNotificationBuilder.DisplayNotificationInfo;

import emojiload.BackgroundLoader;
import emojisetup.EmojiSetup;

import events.EventContext;
import events.EventRecord;

import loading.LoadCallback;

import photos.PhotoPicker;

import scheduling.EventScheduler;

import splash.SplashController;

import storage.EventStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SwitchTaskTest {

    /** Serves the files in the app's cache folder, as images. */
    public static class CacheFiles extends ContentProvider {
        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            return ParcelFileDescriptor.open(new File(getContext().getCacheDir(), uri.getPath()), ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override
        public String getType(Uri uri) {
            // Every URI gets the same type; PhotoPicker keeps the part after the slash, which is
            // why kind 6 expects the format png.
            return "image/png";
        }

        @Override public boolean onCreate() { return true; }
        /**
         * These return empty answers; the tests read only through openFile and getType.
         */
        @Override public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String where, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String where, String[] args) { return 0; }
    }

    private HostActivity activity;

    @Before
    public void setUp() {
        // setup() takes the activity through create, start and resume, so onCreate has loaded the
        // three plugins before any test uses them.
        activity = Robolectric.buildActivity(HostActivity.class).setup().get();
        // Binds CacheFiles to the authority that cacheFile's URIs and the emoji test's
        // ProviderInfo both use.
        Robolectric.setupContentProvider(CacheFiles.class, "test.files");
    }

    private Uri cacheFile(String name) throws IOException {
        // Each file holds its own name as bytes, so reading the font file gives back the text
        // emojicompat-emoji-font, which loadFont's caller compares.
        Files.write(new File(activity.getCacheDir(), name).toPath(), name.getBytes());
        return Uri.parse("content://test.files/" + name);
    }

    /** Runs kind 1 and answers what its callback was told: the font's bytes, or the failure. */
    private Object loadFont() throws InterruptedException {
        // A one-slot array lets the anonymous callback hand back what it was told.
        Object[] told = new Object[1];
        ThreadPoolExecutor executor = new ThreadPoolExecutor(1, 1, 0, TimeUnit.SECONDS, new LinkedBlockingQueue<>());
        new SwitchTask(new BackgroundLoader(activity), new LoadCallback() {
            @Override
            public void onLoaded(byte[] font) {
                told[0] = new String(font);
            }

            @Override
            public void onFailure(Throwable throwable) {
                told[0] = throwable.getMessage();
            }
        }, executor, 1).run();
        // awaitTermination returns true only once the executor has been shut down and drained, so
        // the test also needs kind 1 to shut it down; told[0] is read after that.
        assertTrue(executor.awaitTermination(5, TimeUnit.SECONDS));
        return told[0];
    }

    @Test
    public void kindOneLoadsTheEmojiFontFromItsProvider() throws Exception {
        // No provider answers LOAD_EMOJI_FONT yet, so the load fails and the callback gets this
        // message.
        assertEquals("EmojiCompat font provider not available on this device.", loadFont());

        ProviderInfo provider = new ProviderInfo();
        provider.authority = "test.files";
        provider.packageName = activity.getPackageName();
        provider.name = CacheFiles.class.getName();
        shadowOf(activity.getPackageManager()).addOrUpdateProvider(provider);
        shadowOf(activity.getPackageManager()).addIntentFilterForProvider(
                new ComponentName(provider.packageName, provider.name), new IntentFilter(EmojiSetup.LOAD_EMOJI_FONT));
        // Writes the file that the font URI's path points at, so CacheFiles can open it.
        cacheFile(EmojiSetup.FONT_QUERY);
        assertEquals(EmojiSetup.FONT_QUERY, loadFont());
    }

    @Test
    public void kindTwoEndsTheTransitionAndCompletesTheOperation() {
        FrameLayout container = new FrameLayout(activity);
        View view = new View(activity);
        container.addView(view);
        // While a view transition is pending, removeView drops the view from the children but
        // leaves its parent set; the null parent checked below shows that kind 2 ended the
        // transition.
        container.startViewTransition(view);
        container.removeView(view);
        e_2.Operation operation = new e_2.Operation();
        new SwitchTask(container, view, new e_2(operation), 2).run();
        assertNull(view.getParent());
        assertTrue(operation.isComplete());
    }

    @Test
    public void kindThreeTellsTheLeadingFragmentTheTransitionEnded() {
        List<String> told = new ArrayList<>();
        // Each fragment records its name, the shared names and how many views its shared element
        // callback received at the end.
        class Fragment extends C0_2 {
            Fragment(String name) {
                super(new SharedElementCallback() {
                    @Override
                    public void onSharedElementEnd(List<String> names, List<View> views, List<View> snapshots) {
                        told.add(name + names + views.size());
                    }
                });
            }
        }
        Map<String, View> shared = Collections.singletonMap("photo", new View(activity));
        // Only the flag differs between the runs; the expected list needs the in fragment told
        // when it is false and the out fragment when it is true, each once with the single shared
        // view.
        new SwitchTask(new Fragment("in"), new Fragment("out"), new p_2(false, shared), 3).run();
        new SwitchTask(new Fragment("in"), new Fragment("out"), new p_2(true, shared), 3).run();
        assertEquals(Arrays.asList("in[photo]1", "out[photo]1"), told);
    }

    @Test
    public void kindFourShowsThePushNotificationWithItsImage() throws Exception {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(activity, "push")
                .setSmallIcon(android.R.drawable.ic_dialog_info)
                .setContentTitle("Asistencia");
        // The constructor is reached by reflection and made accessible to build the notification
        // info that kind 4 posts.
        Constructor<DisplayNotificationInfo> info =
                DisplayNotificationInfo.class.getDeclaredConstructor(NotificationCompat.Builder.class, String.class, int.class);
        info.setAccessible(true);
        File image = new File(activity.getCacheDir(), "image.png");
        try (FileOutputStream out = new FileOutputStream(image)) {
            // An 8 by 8 PNG in the cache folder; kind 4 gets its file URI and must load it as the
            // large icon.
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        new SwitchTask(activity.pushNotificationsPlugin, info.newInstance(builder, "aviso", 7), Uri.fromFile(image), 4).run();
        // The posted notification is found by the tag aviso and the id 7 that the info carries.
        Notification shown = shadowOf(activity.getSystemService(NotificationManager.class)).getNotification("aviso", 7);
        assertEquals("Asistencia", shown.extras.getString(Notification.EXTRA_TITLE));
        assertNotNull(shown.getLargeIcon());
    }

    @Test
    public void kindFiveEvaluatesTheScriptInTheWebView() {
        WebView webView = new WebView(activity);
        ValueCallback<String> callback = value -> { };
        // The mock Cordova web view wraps the real WebView, whose shadow records the last script
        // and callback given to evaluateJavascript.
        new SwitchTask(new MockCordovaWebViewImpl(webView), "window.ready()", callback, 5).run();
        assertEquals("window.ready()", shadowOf(webView).getLastEvaluatedJavascript());
        assertSame(callback, shadowOf(webView).getLastEvaluatedJavascriptCallback());
    }

    @Test
    public void kindSixResolvesThePickedPhotosOrRejectsAnUnreadableOne() throws Exception {
        PluginCall call = new PluginCall(new JSObject());
        // Both files exist, so each URI becomes one photo object; the second is checked, and its
        // format comes from the image/png type.
        new SwitchTask(new PhotoPicker(activity), Arrays.asList(cacheFile("a.png"), cacheFile("b.png")), call, 6).run();
        JSONObject photo = call.getResolved().getJSONArray("photos").getJSONObject(1);
        assertEquals(2, call.getResolved().getJSONArray("photos").length());
        assertEquals("content://test.files/b.png", photo.getString("path"));
        assertEquals("content://test.files/b.png", photo.getString("webPath"));
        assertEquals("png", photo.getString("format"));

        call = new PluginCall(new JSObject());
        // gone.png was never written, so openInputStream throws FileNotFoundException, an
        // IOException that toPhotoObject turns into an error object; kind 6 then rejects with its
        // text and resolves nothing, although a.png read fine.
        new SwitchTask(new PhotoPicker(activity), Arrays.asList(cacheFile("a.png"), Uri.parse("content://test.files/gone.png")), call, 6).run();
        assertEquals("Unable to read photo content://test.files/gone.png", call.getRejected());
        assertNull(call.getResolved());
    }

    /** The system's splash screen: keeps the exit listener that the app sets. */
    static class SystemSplash implements android.window.SplashScreen {
        /**
         * Null when no exit listener is installed, which is how kind 7 leaves it for an
         * exitDuration of 0.
         */
        OnExitAnimationListener exitListener;

        @Override public void setOnExitAnimationListener(OnExitAnimationListener listener) { exitListener = listener; }
        @Override public void clearOnExitAnimationListener() { exitListener = null; }
        @Override public void setSplashScreenTheme(int themeId) { }
    }

    /** Runs kind 7 and checks that the splash keeps on screen until the content's first pre-draw. */
    private SystemSplash installSplash(long exitDuration) {
        SystemSplash system = new SystemSplash();
        // Replaces the splash screen held by the activity's shadow, so the listener that kind 7
        // sets lands in SystemSplash.
        ReflectionHelpers.setField(shadowOf(activity), "splashScreen", system);
        SplashController controller = new SplashController(new SplashController.Config(exitDuration));
        boolean[] done = new boolean[1];
        new SwitchTask(controller, activity, () -> done[0] = true).run();

        View content = activity.findViewById(android.R.id.content);
        // Before any frame, kind 7 has recorded the content view and put a pre-draw listener on
        // it.
        assertSame(content, controller.contentView);
        assertNotNull(controller.preDrawListener);
        assertFalse(done[0]);
        // dispatchOnPreDraw returns true when a listener cancels the draw: the first frame is held
        // back while the splash shows, and in this same dispatch the controller's listener ends
        // the splash and removes itself.
        assertTrue("the splash keeps the first frame", content.getViewTreeObserver().dispatchOnPreDraw());
        assertTrue(done[0]);
        assertNull(controller.preDrawListener);
        // With the splash done nothing cancels a frame any more, so the dispatch returns false.
        assertFalse(content.getViewTreeObserver().dispatchOnPreDraw());
        return system;
    }

    @Test
    public void kindSevenShowsTheSplashWithoutExitAnimation() {
        assertNull(installSplash(0).exitListener);
    }

    @Test
    public void kindSevenFadesTheSplashOutOnExit() {
        SystemSplash system = installSplash(300);
        SplashScreenView splashView = new SplashScreenView.Builder(activity).build();
        ViewGroup decorView = (ViewGroup) activity.getWindow().getDecorView();
        decorView.addView(splashView);
        splashView.attachHostWindow(activity.getWindow());
        // Called on the main thread, so the fade starts at once and its duration can be read
        // straight away.
        system.exitListener.onSplashScreenExit(splashView);
        assertEquals(300, splashView.animate().getDuration());
        // The view stays attached during the fade, because removal waits for the end action.
        assertSame(decorView, splashView.getParent());
        // Advancing the main looper by the 300 ms duration runs the fade to alpha 0 and then the
        // end action, which removes the view.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals(0f, splashView.getAlpha(), 0f);
        assertNull(splashView.getParent());
    }

    @Test
    public void kindEightLaysTheContentUnderTheStatusBarOrBelowIt() {
        StatusBarPlugin plugin = activity.statusBarPlugin;
        View decorView = activity.getWindow().getDecorView();
        PluginCall call = new PluginCall(new JSObject());
        // true sets SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN on the decor view and false clears it; the
        // call is reused, so only the first run's resolution is checked.
        new SwitchTask(plugin, true, call, 8).run();
        assertNotEquals(0, decorView.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        assertNotNull(call.getResolved());
        new SwitchTask(plugin, false, call, 8).run();
        assertEquals(0, decorView.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
    }

    @Test
    public void kindNineSchedulesThroughTheContextsBackend() {
        // A backend that rewrites the payload, so the stored record proves the event passed
        // through it: A17 becomes signed:A17.
        DecoratingBackend signing = event -> new EventRecord(event.name, "signed:" + event.payload);
        EventStore store = new EventStore();
        EventScheduler scheduler = new EventScheduler(Collections.singletonMap("fcm", signing), store);
        EventContext fcm = new EventContext("fcm");
        List<Exception> told = new ArrayList<>();
        // told::add is the ScheduleCallback; on success it receives null, which the second
        // assertion expects.
        new SwitchTask(scheduler, fcm, told::add, new EventRecord("asistencia", "A17")).run();
        assertEquals(Collections.singletonList(new EventRecord("asistencia", "signed:A17")), store.events(fcm));
        assertEquals(Collections.singletonList(null), told);

        List<String> warnings = new ArrayList<>();
        // add returns true, so the filter returns false: each message is recorded and none is
        // printed, until the filter is cleared after the run.
        EventScheduler.LOGGER.setFilter(record -> !warnings.add(record.getMessage()));
        EventContext mqtt = new EventContext("mqtt");
        // No backend is registered under mqtt, so scheduling logs a warning, hands the same text
        // to the callback as an exception and persists nothing for that context.
        new SwitchTask(scheduler, mqtt, told::add, new EventRecord("asistencia", "A17")).run();
        EventScheduler.LOGGER.setFilter(null);
        assertEquals(Collections.singletonList("Transport backend 'mqtt' is not registered"), warnings);
        assertEquals("Transport backend 'mqtt' is not registered", told.get(1).getMessage());
        assertTrue(store.events(mqtt).isEmpty());
    }
}
