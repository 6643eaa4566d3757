/*
 * Checks the NFC plugin that HostActivity loads, under Robolectric with the NFC feature on and an
 * enabled adapter: the capability report, storing and locking the student credential in shared
 * preferences, starting and stopping reader mode, and the event sent when a tag is touched. Two
 * shadows replace tag I/O: CardIsoDep gives a fixed reply to every transceive, and CachedNdef
 * returns the message carried in the tag's extras. touch starts reader mode, dispatches one tag
 * and returns the single onNfcTagDetected event, whose tech field shows which path read the tag.
 */
package com.brarero.movil;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.nfc.tech.Ndef;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;

import activity.HostActivity;
import app.dispatch.SwitchTask;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBasicTagTechnology;
import org.robolectric.shadows.ShadowNfcAdapter;

/**
 * Registers both shadows for every test here, so any IsoDep or Ndef that the plugin opens uses
 * them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {BrareroNfcPluginTest.CardIsoDep.class, BrareroNfcPluginTest.CachedNdef.class})
public class BrareroNfcPluginTest {

    /** The student's phone: answers the SELECT with what the test sets. */
    @Implements(IsoDep.class)
    public static class CardIsoDep extends ShadowBasicTagTechnology {
        /**
         * Static, so a test sets it before the tag reaches the plugin; setUp resets it because a
         * static outlives each test.
         */
        static byte[] answer;

        @Implementation
        protected void setTimeout(int timeout) {
        }

        @Implementation
        protected byte[] transceive(byte[] apdu) {
            return answer;
        }
    }

    /** A passive tag: reads back the NDEF message that the tag carries. */
    @Implements(Ndef.class)
    public static class CachedNdef extends ShadowBasicTagTechnology {
        /**
         * Robolectric injects the Ndef being shadowed, whose cached message comes from the tag's
         * EXTRA_NDEF_MSG extra.
         */
        @RealObject Ndef ndef;

        @Implementation
        protected NdefMessage getNdefMessage() {
            return ndef.getCachedNdefMessage();
        }
    }

    // Three UID bytes that the plugin reports as the uppercase hex 04A12B.
    private static final byte[] UID = {0x04, (byte) 0xA1, 0x2B};

    private HostActivity activity;
    private BrareroNfcPlugin plugin;
    private ShadowNfcAdapter adapter;
    private final List<JSObject> events = new ArrayList<>();

    @Before
    public void setUp() {
        // The NFC feature is set before the activity is built, so getDefaultAdapter yields an
        // adapter for the plugin.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        activity = Robolectric.buildActivity(HostActivity.class).setup().get();
        plugin = activity.nfcPlugin;
        adapter = shadowOf(NfcAdapter.getDefaultAdapter(activity));
        adapter.setEnabled(true);
        // Only tag events are kept; touch expects exactly one per test.
        plugin.addListener((name, data) -> {
            if (name.equals("onNfcTagDetected")) {
                events.add(data);
            }
        });
        CardIsoDep.answer = null;
    }

    private static PluginCall call(String json) throws JSONException {
        return new PluginCall(new JSObject(json));
    }

    private SharedPreferences prefs() {
        // The preferences file that the plugin writes; the tests read it directly to see what was
        // stored.
        return activity.getSharedPreferences("brarero_nfc_student_prefs", Context.MODE_PRIVATE);
    }

    @Test
    public void isSupportedReportsTheAdapter() throws JSONException {
        PluginCall call = call("{}");
        plugin.isSupported(call);
        // Compared as a string, so the key order and all three values must match.
        assertEquals("{\"supported\":true,\"enabled\":true,\"platform\":\"android\"}", call.getResolved().toString());
    }

    @Test
    public void studentCredentialIsStoredAndLocked() throws JSONException {
        // The ids carry spaces that the plugin trims before storing; no tenant is sent, so the
        // stored tenant is the plugin's own.
        PluginCall call = call("{\"alumnoId\":\" A17 \",\"matricula\":\" M-9 \",\"nombre\":\"Ana\",\"biometricVerified\":true}");
        plugin.setStudentEmulationData(call);
        assertTrue(call.getResolved().getBoolean("success"));
        assertTrue(call.getResolved().getBoolean("biometricVerified"));
        assertEquals("A17", prefs().getString("alumno_id", null));
        assertEquals("M-9", prefs().getString("matricula", null));
        assertEquals("cetis126", prefs().getString("tenant_id", null));
        assertTrue(prefs().getBoolean("is_active", false));
        assertTrue(prefs().getBoolean("biometric_verified", false));

        call = call("{}");
        plugin.clearStudentEmulationData(call);
        assertTrue(call.getResolved().getBoolean("locked"));
        // Defaults opposite to the expected values prove that each key was written, not merely
        // absent.
        assertFalse(prefs().getBoolean("is_active", true));
        assertFalse(prefs().getBoolean("biometric_verified", true));
        assertEquals(0L, prefs().getLong("unlocked_at", -1L));
    }

    @Test
    public void blankStudentIdIsRejected() throws JSONException {
        // An id of only spaces is blank after trimming, so the call is rejected before anything is
        // written.
        PluginCall call = call("{\"alumnoId\":\"  \",\"matricula\":\"M-9\"}");
        plugin.setStudentEmulationData(call);
        assertEquals("El identificador del alumno (alumnoId) es requerido.", call.getRejected());
        assertNull(call.getResolved());
        assertTrue(prefs().getAll().isEmpty());
    }

    @Test
    public void readerModeStartsAndStops() throws JSONException {
        PluginCall call = call("{}");
        plugin.startReaderMode(call);
        assertTrue(call.getResolved().getBoolean("active"));
        assertTrue(adapter.isInReaderMode());
        // The reader-mode extras carry a presence check delay of 250 ms.
        assertEquals(250, adapter.getReaderModeExtras().getInt(NfcAdapter.EXTRA_READER_PRESENCE_CHECK_DELAY));

        call = call("{}");
        plugin.stopReaderMode(call);
        assertFalse(call.getResolved().getBoolean("active"));
        assertFalse(adapter.isInReaderMode());
    }

    @Test
    public void readerModeIsRejectedWhenNfcIsOff() throws JSONException {
        adapter.setEnabled(false);
        PluginCall call = call("{}");
        plugin.startReaderMode(call);
        assertEquals("El adaptador NFC no está disponible o se encuentra desactivado.", call.getRejected());
        assertFalse(adapter.isInReaderMode());
    }

    @Test
    public void switchTaskKindZeroStopsReaderMode() throws JSONException {
        plugin.startReaderMode(call("{}"));
        // Kind 0 gets the plugin, the adapter and the activity, and must leave reader mode off.
        new SwitchTask(plugin, NfcAdapter.getDefaultAdapter(activity), activity, 0).run();
        assertFalse(adapter.isInReaderMode());
    }

    // Reader mode must be on, or the adapter does not deliver the tag to the plugin.
    private JSObject touch(Tag tag) throws JSONException {
        plugin.startReaderMode(call("{}"));
        adapter.dispatchTagDiscovered(tag);
        assertEquals(1, events.size());
        assertEquals("04A12B", events.get(0).getString("uid"));
        return events.get(0);
    }

    @Test
    public void studentPhoneAnswersOverIsoDep() throws JSONException {
        byte[] payload = "{\"id\":\"A17\",\"m\":\"M-9\",\"n\":\"Ana\",\"t\":\"cetis126\",\"bio\":true}".getBytes(StandardCharsets.UTF_8);
        // The reply is the payload followed by 0x90 and a zero byte that the new array already
        // holds; the fields id, m, n, t and bio come back as alumnoId, matricula, nombre, tenantId
        // and bio.
        CardIsoDep.answer = new byte[payload.length + 2];
        System.arraycopy(payload, 0, CardIsoDep.answer, 0, payload.length);
        CardIsoDep.answer[payload.length] = (byte) 0x90;
        JSObject event = touch(Tag.createMockTag(UID, new int[] {TagTechnology.ISO_DEP}, new Bundle[] {new Bundle()}, 0L));
        assertEquals("HCE_ISO_DEP", event.getString("tech"));
        assertEquals("A17", event.getString("alumnoId"));
        assertEquals("M-9", event.getString("matricula"));
        assertEquals("Ana", event.getString("nombre"));
        assertEquals("cetis126", event.getString("tenantId"));
        assertTrue(event.getBoolean("bio"));
    }

    @Test
    public void passiveTagIsReadAsNdefText() throws JSONException {
        Bundle ndef = new Bundle();
        // A text record with the language es; its text becomes alumnoId.
        ndef.putParcelable(Ndef.EXTRA_NDEF_MSG, new NdefMessage(NdefRecord.createTextRecord("es", "A17")));
        JSObject event = touch(Tag.createMockTag(UID, new int[] {TagTechnology.NDEF}, new Bundle[] {ndef}, 0L));
        assertEquals("NDEF_TAG", event.getString("tech"));
        assertEquals("A17", event.getString("alumnoId"));
    }

    @Test
    public void failedIsoDepAnswerFallsBackToTheUid() throws JSONException {
        // A reply with other trailing bytes and no payload makes the plugin fall back to the UID,
        // with raw holding only the uid.
        CardIsoDep.answer = new byte[] {0x6A, (byte) 0x82};
        JSObject event = touch(Tag.createMockTag(UID, new int[] {TagTechnology.ISO_DEP}, new Bundle[] {new Bundle()}, 0L));
        assertEquals("UID_ONLY", event.getString("tech"));
        assertEquals("{\"uid\":\"04A12B\"}", event.getString("raw"));
    }
}
