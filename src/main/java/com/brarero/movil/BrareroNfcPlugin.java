/*
 * Bridges Android NFC to the Capacitor web layer for two roles: a student device stores its
 * credential and lock flags in a private SharedPreferences file, and a teacher device polls for
 * nearby tags in reader mode. setStudentEmulationData writes that file and
 * clearStudentEmulationData flips its flags off. startReaderMode must run before any tag is
 * handled. Each tag is tried first by an ISO-DEP SELECT, then as an NDEF text record, then by its
 * bare UID, and the first that works is sent to JavaScript as an onNfcTagDetected event.
 * stopReaderMode turns polling off again.
 */
package com.brarero.movil;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.nfc.tech.Ndef;
import android.os.Bundle;
import android.util.Log;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

@CapacitorPlugin(name = "BrareroNfc")
public class BrareroNfcPlugin extends Plugin {

    private static final String TAG = "BrareroNfcPlugin";
    /**
     * ISO 7816 SELECT by name: CLA 00, INS A4, P1 04, P2 00, then Lc 08 announcing the 8 AID bytes
     * that follow, and a trailing Le 00 that accepts a response of any length.
     */
    private static final byte[] SELECT_BRARERO_APDU = {
        (byte) 0x00, (byte) 0xA4, (byte) 0x04, (byte) 0x00, (byte) 0x08, // SELECT APPLICATION
        (byte) 0xF0, (byte) 0x53, (byte) 0x49, (byte) 0x43, (byte) 0x4F, (byte) 0x41, (byte) 0x53, (byte) 0x01, // AID personalizado BRARERO
        (byte) 0x00 // Le
    };
    /**
     * Set to true only after enableReaderMode returns without throwing, and set back to false only
     * after disableReaderMode succeeds, in both cases on the UI thread.
     */
    private boolean isReaderActive = false;

    @PluginMethod
    public void isSupported(PluginCall call) {
        // Returns null on devices without NFC hardware, so the short-circuit on the next lines
        // keeps isEnabled from being called on null.
        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(getContext());
        JSObject ret = new JSObject();
        boolean supported = adapter != null;
        boolean enabled = supported && adapter.isEnabled();
        ret.put("supported", supported);
        ret.put("enabled", enabled);
        ret.put("platform", "android");
        call.resolve(ret);
    }

    /**
     * HCE: Guarda la identidad del alumno para el procesador HCE del dispositivo móvil.
     * La credencial queda bloqueada si no se indica biometricVerified === true.
     */
    @PluginMethod
    public void setStudentEmulationData(PluginCall call) {
        String alumnoId = call.getString("alumnoId", "");
        String matricula = call.getString("matricula", "");
        String nombre = call.getString("nombre", "");
        String tenantId = call.getString("tenantId", "cetis126");
        // Boolean.TRUE.equals turns a null or missing value into false, so the credential stays
        // locked unless the caller sends true.
        boolean biometricVerified = Boolean.TRUE.equals(call.getBoolean("biometricVerified", false));

        // The empty default catches a missing key, the null check catches an explicit null, and
        // trim rejects input that is only whitespace.
        if (alumnoId == null || alumnoId.trim().isEmpty()) {
            call.reject("El identificador del alumno (alumnoId) es requerido.");
            return;
        }

        try {
            // Uses the same private prefs file as clearStudentEmulationData, and the two methods
            // share the key names.
            SharedPreferences prefs = getContext().getSharedPreferences("brarero_nfc_student_prefs", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("alumno_id", alumnoId.trim());
            editor.putString("matricula", matricula != null ? matricula.trim() : "");
            editor.putString("nombre", nombre != null ? nombre.trim() : "");
            editor.putString("tenant_id", tenantId != null ? tenantId.trim() : "cetis126");
            // is_active is stored as true even when biometric_verified is false, and unlocked_at
            // records the time of every save.
            editor.putBoolean("is_active", true);
            editor.putBoolean("biometric_verified", biometricVerified);
            editor.putLong("unlocked_at", System.currentTimeMillis());
            // apply writes asynchronously, so the call resolves before the data is surely on disk.
            editor.apply();

            Log.i(TAG, "Credencial HCE guardada. Biometría verificada: " + biometricVerified + " para " + alumnoId);

            JSObject ret = new JSObject();
            ret.put("success", true);
            ret.put("biometricVerified", biometricVerified);
            ret.put("message", biometricVerified ? 
                    "Credencial NFC HCE desbloqueada con biometría." : 
                    "Credencial NFC configurada pero bloqueada (requiere huella/Face ID).");
            call.resolve(ret);
        } catch (Exception e) {
            call.reject("Error guardando credencial HCE: " + e.getMessage());
        }
    }

    /**
     * Bloquea la credencial HCE en el dispositivo movil (bloqueo de seguridad BRARERO)
     */
    @PluginMethod
    public void clearStudentEmulationData(PluginCall call) {
        try {
            // Only the flags and the timestamp are reset; alumno_id, matricula, nombre and
            // tenant_id stay until the next save overwrites them.
            SharedPreferences prefs = getContext().getSharedPreferences("brarero_nfc_student_prefs", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("biometric_verified", false);
            editor.putBoolean("is_active", false);
            editor.putLong("unlocked_at", 0L);
            editor.apply();
            Log.i(TAG, "Credencial HCE bloqueada / revocada biométricamente.");
            JSObject ret = new JSObject();
            ret.put("success", true);
            ret.put("locked", true);
            call.resolve(ret);
        } catch (Exception e) {
            call.reject("Error bloqueando credencial HCE: " + e.getMessage());
        }
    }

    /**
     * PROFESOR (Master): Activa el modo lector NFC en la Activity.
     * Esto permite que la aplicación del profesor capture etiquetas NFC físicas (teléfonos, llaveros, tarjetas).
     */
    @PluginMethod
    public void startReaderMode(PluginCall call) {
        Activity activity = getActivity();
        if (activity == null) {
            call.reject("Activity no disponible.");
            return;
        }

        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(activity);
        if (adapter == null || !adapter.isEnabled()) {
            call.reject("El adaptador NFC no está disponible o se encuentra desactivado.");
            return;
        }

        // Ejecutar modo lector en el hilo principal de la interfaz de usuario
        activity.runOnUiThread(() -> enableReaderModeOnUiThread(adapter, activity, call));
    }

    /**
     * PROFESOR (Master): Desactiva el modo lector NFC en la Activity.
     */
    @PluginMethod
    public void stopReaderMode(PluginCall call) {
        Activity activity = getActivity();
        if (activity == null) {
            // Without an activity the call resolves with no data; in the other case it resolves
            // with active false.
            call.resolve();
            return;
        }

        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(activity);
        if (adapter != null) {
            activity.runOnUiThread(() -> disableReaderModeOnUiThread(adapter, activity));
        }

        JSObject ret = new JSObject();
        ret.put("active", false);
        // Resolves right away, before the posted disable runs on the UI thread, so active false is
        // reported even if disabling later fails and only logs a warning.
        call.resolve(ret);
    }

    /** Turns reader mode off on the UI thread, as stopReaderMode does; SwitchTask kind 0 runs it. */
    public static void runStopReaderMode(BrareroNfcPlugin plugin, NfcAdapter adapter, Activity activity) {
        // Calls the disable helper directly, without runOnUiThread, so it runs on whatever thread
        // the caller uses.
        plugin.disableReaderModeOnUiThread(adapter, activity);
    }

    private void enableReaderModeOnUiThread(NfcAdapter adapter, Activity activity, PluginCall call) {
        try {
            Bundle options = new Bundle();
            options.putInt(NfcAdapter.EXTRA_READER_PRESENCE_CHECK_DELAY, 250); // Detección de contacto bajo 250ms

            // The system calls this on a thread other than the UI thread, so the tag work below
            // blocks no UI.
            NfcAdapter.ReaderCallback callback = tag -> handleDiscoveredTag(tag);

            // Only NFC-A and NFC-B are polled. Skipping the NDEF check leaves all NDEF reading to
            // handleDiscoveredTag.
            adapter.enableReaderMode(activity, callback,
                    NfcAdapter.FLAG_READER_NFC_A
                    | NfcAdapter.FLAG_READER_NFC_B
                    | NfcAdapter.FLAG_READER_SKIP_NDEF_CHECK, // Omite la comprobación NDEF automática
                    options);

            isReaderActive = true;
            Log.i(TAG, "Modo Lector NFC activado en el dispositivo del profesor.");

            JSObject ret = new JSObject();
            ret.put("active", true);
            ret.put("message", "Lector NFC en escucha pasiva.");
            call.resolve(ret);
        } catch (Exception e) {
            call.reject("Fallo al activar modo lector NFC: " + e.getMessage());
        }
    }

    private void disableReaderModeOnUiThread(NfcAdapter adapter, Activity activity) {
        try {
            adapter.disableReaderMode(activity);
            isReaderActive = false;
            Log.i(TAG, "Modo Lector NFC desactivado.");
        } catch (Exception e) {
            Log.w(TAG, "Error desactivando modo lector: " + e.getMessage());
        }
    }

    /**
     * Tries three reads in order and returns after the first one that dispatches. A failed or
     * non-matching step falls through to the next, and the UID step sends an event only if the tag
     * has a non-empty ID.
     */
    private void handleDiscoveredTag(Tag tag) {
        if (tag == null) return;
        Log.i(TAG, "¡Contacto NFC detectado por la antena del profesor!");

        // 1. Intentar leer vía IsoDep (HCE emulator estándar)
        IsoDep isoDep = IsoDep.get(tag);
        if (isoDep != null) {
            try {
                isoDep.connect();
                isoDep.setTimeout(1500); // 1.5s timeout

                // Seleccionar nuestra AID personalizada de BRARERO
                byte[] response = isoDep.transceive(SELECT_BRARERO_APDU);
                // Closed before the response is checked, so the tag is free again for the NDEF
                // attempt.
                isoDep.close();

                // The last two bytes are the status word. For example, 7B 7D 90 00 gives sw1 0x90
                // and sw2 0x00, and the payload "{}".
                if (response != null && response.length >= 2) {
                    int sw1 = response[response.length - 2] & 0xFF;
                    int sw2 = response[response.length - 1] & 0xFF;

                    // Any other status, such as an unknown AID, falls through to the NDEF attempt.
                    if (sw1 == 0x90 && sw2 == 0x00) {
                        // ¡Respuesta HCE Exitosa! Tomar payload (todo menos el SUCCESS status 90 00)
                        byte[] payload = Arrays.copyOf(response, response.length - 2);
                        String payloadStr = new String(payload, StandardCharsets.UTF_8).trim();
                        Log.i(TAG, "Payload recibido de teléfono alumno (HCE): " + payloadStr);
                        dispatchTagDetectedEvent(payloadStr, "HCE_ISO_DEP", bytesToHex(tag.getId()));
                        return;
                    }
                }
            } catch (Exception e) {
                Log.w(TAG, "Fallo comunicación ISO-DEP con dispositivo: " + e.getMessage());
                try { isoDep.close(); } catch (Exception ignored) { } // Liberar el tag para el intento NDEF
            }
        }

        // 2. Alternativa: Intentar leer NDEF clásico (NFC Tags pasivos, llaveros Mifare NDEF)
        Ndef ndef = Ndef.get(tag);
        if (ndef != null) {
            try {
                ndef.connect();
                NdefMessage message = ndef.getNdefMessage();
                ndef.close();

                // getNdefMessage can return null for an empty tag. Only the first record is used,
                // and it is parsed as text whatever its type.
                if (message != null && message.getRecords().length > 0) {
                    NdefRecord record = message.getRecords()[0];
                    byte[] payload = record.getPayload();
                    // Parsear payload NDEF de texto simple
                    String payloadStr = parseNdefTextRecord(payload);
                    Log.i(TAG, "Payload NDEF leído: " + payloadStr);
                    dispatchTagDetectedEvent(payloadStr, "NDEF_TAG", bytesToHex(tag.getId()));
                    return;
                }
            } catch (Exception e) {
                Log.w(TAG, "Fallo lectura NDEF: " + e.getMessage());
                try { ndef.close(); } catch (Exception ignored) { }
            }
        }

        // 3. Alternativa UID Físico (JSON con el uid del dispositivo)
        byte[] uidBytes = tag.getId();
        if (uidBytes != null && uidBytes.length > 0) {
            String uidHex = bytesToHex(uidBytes);
            Log.i(TAG, "UID físico detectado: " + uidHex);
            // For UID bytes 04 A1 this builds {"uid":"04A1"}. That text has none of the id keys,
            // so the event carries no alumnoId.
            String fallbackPayload = "{\"uid\":\"" + uidHex + "\"}";
            dispatchTagDetectedEvent(fallbackPayload, "UID_ONLY", uidHex);
        }
    }

    private String parseNdefTextRecord(byte[] payload) {
        if (payload == null || payload.length == 0) return "";
        try {
            // NDEF TNF_WELL_KNOWN tipo "T" (Text) tiene un prefijo de 1 byte de longitud de cadena de idioma
            int languageCodeLength = payload[0] & 0x3F;
            return new String(payload, languageCodeLength + 1, payload.length - 1 - languageCodeLength, StandardCharsets.UTF_8).trim();
        } catch (Exception e) {
            // A length byte larger than the payload makes the String constructor throw, and then
            // the whole payload is decoded instead.
            return new String(payload, StandardCharsets.UTF_8).trim();
        }
    }

    private void dispatchTagDetectedEvent(String rawPayload, String tech, String uidHex) {
        try {
            JSObject data = new JSObject();
            data.put("tech", tech);
            data.put("uid", uidHex);
            data.put("timestamp", System.currentTimeMillis());

            // Intentar parsear el rawPayload si es un JSON de BRARERO {id, m, n, t}
            if (rawPayload != null && rawPayload.startsWith("{") && rawPayload.endsWith("}")) {
                try {
                    JSONObject json = new JSONObject(rawPayload);
                    // getString turns numbers into text. A value of the wrong type throws
                    // JSONException and stops the remaining keys, but the fields already copied
                    // are kept.
                    if (json.has("id")) data.put("alumnoId", json.getString("id"));
                    if (json.has("alumnoId")) data.put("alumnoId", json.getString("alumnoId"));
                    if (json.has("m")) data.put("matricula", json.getString("m"));
                    if (json.has("matricula")) data.put("matricula", json.getString("matricula"));
                    if (json.has("n")) data.put("nombre", json.getString("n"));
                    if (json.has("nombre")) data.put("nombre", json.getString("nombre"));
                    if (json.has("t")) data.put("tenantId", json.getString("t"));
                    if (json.has("tenantId")) data.put("tenantId", json.getString("tenantId"));
                    if (json.has("error")) data.put("error", json.getString("error"));
                    if (json.has("bio")) data.put("bio", json.getBoolean("bio"));
                    if (json.has("biometricVerified")) data.put("biometricVerified", json.getBoolean("biometricVerified"));
                } catch (JSONException e) {
                    // Un JSON ilegible no descarta el toque: el evento sale con lo leído y el raw
                    Log.w(TAG, "Payload JSON no legible: " + e.getMessage());
                }
            } else {
                // A plain-text payload, such as an NDEF text "A123", is used as the student id as
                // it stands.
                data.put("alumnoId", rawPayload); // Fallback a raw como id
            }
            // The raw payload is always included, whichever branch ran, so JavaScript can parse it
            // again.
            data.put("raw", rawPayload);

            // Disparar evento reactivo al WebView de BRARERO Capacitor JS
            notifyListeners("onNfcTagDetected", data);
        } catch (Exception e) {
            Log.e(TAG, "Error notificando evento NFC: " + e.getMessage());
        }
    }

    private static String bytesToHex(byte[] bytes) {
        if (bytes == null) return "";
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            // Formatting a byte with %X treats it as unsigned, so (byte) 0xA1 becomes "A1" and
            // 0x04 becomes "04", two upper-case digits for each byte.
            sb.append(String.format("%02X", b));
        }
        return sb.toString();
    }
}
