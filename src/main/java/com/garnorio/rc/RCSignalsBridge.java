/*
 * Turns a flat JSON object into Firebase Remote Config custom signals and hands them to the shared
 * instance in one call. Any parse or apply failure is only logged, so callers never see an
 * exception or learn whether the signals were set.
 */
package com.garnorio.rc;

import android.util.Log;

import com.google.firebase.remoteconfig.CustomSignals;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public final class RCSignalsBridge {

    private static final String TAG = "RCSignalsBridge";

    public static void setCustomSignals(String json) {
        // Null, empty or whitespace-only input returns before Remote Config is touched, so
        // whatever signals were set before stay in place.
        if (json == null || json.trim().isEmpty()) {
            Log.w(TAG, "ignore empty_input");
            return;
        }
        try {
            FirebaseRemoteConfig rc = FirebaseRemoteConfig.getInstance();
            JSONObject obj = new JSONObject(json);
            CustomSignals.Builder builder = new CustomSignals.Builder();
            Iterator<String> keys = obj.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                if (key == null || key.isEmpty()) continue;
                // Numbers and booleans are passed on as their text form; a JSON null is skipped.
                String value = obj.isNull(key) ? null : obj.optString(key, null);
                if (value != null) {
                    builder.put(key, value);
                }
            }
            Log.i(TAG, "apply start");
            // This runs even when every key was skipped, e.g. "{}" or {"a":null} builds and
            // applies an empty signal set.
            rc.setCustomSignals(builder.build());
            Log.i(TAG, "apply ok");
        } catch (JSONException e) {
            Log.e(TAG, "parse_error " + e.getMessage());
        } catch (Exception e) {
            Log.e(TAG, "apply error " + e.getMessage());
        }
    }
}
