package start;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;

import activity.HostActivity;

import com.brarero.movil.BrareroNfcPlugin;
import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import java.util.HexFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's start: launches HostActivity under Robolectric, with an NFC device, and plays the web page's
 * part. -Dcalls lists the calls, split by ';': a plugin method's name and its JSON data, or "tap HEX" to
 * touch a tag with that UID. Each answer and each onNfcTagDetected event is printed. -Dnfc=off switches
 * NFC off.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        HostActivity activity = Robolectric.buildActivity(HostActivity.class).setup().get();
        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(activity);
        shadowOf(adapter).setEnabled(!"off".equals(System.getProperty("nfc")));
        BrareroNfcPlugin plugin = activity.nfcPlugin;
        plugin.addListener((name, data) -> System.out.println("event " + name + ": " + data));

        for (String step : System.getProperty("calls", "isSupported {}").split(";")) {
            String[] words = step.trim().split(" ", 2);
            if (words[0].equals("tap")) {
                byte[] uid = HexFormat.of().parseHex(words[1].trim());
                shadowOf(adapter).dispatchTagDiscovered(
                        Tag.createMockTag(uid, new int[] {TagTechnology.NFC_A}, new Bundle[] {new Bundle()}, 0L));
                continue;
            }
            PluginCall call = new PluginCall(new JSObject(words.length > 1 ? words[1] : "{}"));
            BrareroNfcPlugin.class.getMethod(words[0], PluginCall.class).invoke(plugin, call);
            System.out.println(words[0] + ": " + (call.getRejected() != null ? "rejected, " + call.getRejected() : call.getResolved()));
        }
    }
}
