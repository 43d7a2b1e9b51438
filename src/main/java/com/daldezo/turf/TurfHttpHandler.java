/*
 * Implements HttpHandlerInterface by posting request bytes through JsonHttpPoster with a device id
 * attached, and reports the default locale. did() prefers the secure Android id, falls back to a
 * UUID built from telephony values, and returns a fixed string when no context is set.
 */
package com.daldezo.turf;

import android.content.Context;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.io.IOException;
import java.util.Locale;
import java.util.UUID;

class TurfHttpHandler implements HttpHandlerInterface {

    private final Context context;

    public TurfHttpHandler(Context context) {
        this.context = context;
    }

    @Override
    public byte[] byteArrayFromUrlWithPost(String url, byte[] postBytes) {
        try {
            return JsonHttpPoster.post(url, new String(postBytes), did());
        } catch (IOException e) {
            e.printStackTrace();
        }
        // On IOException the stack trace is printed and an empty array is returned, so callers get
        // zero bytes instead of an exception.
        return new byte[0];
    }

    @Override
    public String did() {
        if (context != null) {
            String android_id = Settings.Secure.getString(context.getContentResolver(),
                    Settings.Secure.ANDROID_ID);
            if (android_id != null) {
                return android_id;
            }

            final TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            final String tmDevice, tmSerial, androidId;
            // Concatenating with an empty string turns a null telephony value into text, so
            // hashCode can be called.
            tmDevice = "" + tm.getDeviceId();
            tmSerial = "" + tm.getSimSerialNumber();
            androidId = "" + android_id;
            // Most significant bits come from the Android id hash; least significant bits put the
            // device id hash in the upper half, ORed with the SIM serial hash.
            UUID deviceUuid = new UUID(androidId.hashCode(), ((long)tmDevice.hashCode() << 32) | tmSerial.hashCode());
            return deviceUuid.toString();
        }
        return "DIDAxx-xxxx-xxxxx-xxxx";
    }

    @Override
    public String userLocale() {
        return Locale.getDefault().toString();
    }
}
