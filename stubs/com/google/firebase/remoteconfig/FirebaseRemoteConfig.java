// Stand-in for Firebase Remote Config's FirebaseRemoteConfig (Firebase is not served by the
// registry): a small working replacement with only the members this project calls, plus a getter.
// It fetches nothing; it keeps the custom signals it is given so they can be read back.
package com.google.firebase.remoteconfig;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public final class FirebaseRemoteConfig {

    private static final FirebaseRemoteConfig INSTANCE = new FirebaseRemoteConfig();

    private final Map<String, String> customSignals = new LinkedHashMap<>();

    private FirebaseRemoteConfig() {
    }

    /**
     * Always returns the one instance with no FirebaseApp needed; the library's getInstance throws
     * IllegalStateException when the default FirebaseApp is not initialized.
     */
    public static FirebaseRemoteConfig getInstance() {
        return INSTANCE;
    }

    /**
     * Merges the signals into the ones already set, as Remote Config does; a null value removes
     * its key. The real method returns a Task&lt;Void&gt;, which is not available here.
     */
    public synchronized void setCustomSignals(CustomSignals signals) {
        for (Map.Entry<String, String> signal : signals.signals.entrySet()) {
            if (signal.getValue() == null) {
                customSignals.remove(signal.getKey());
            } else {
                customSignals.put(signal.getKey(), signal.getValue());
            }
        }
        System.out.println("FirebaseRemoteConfig custom signals " + customSignals);
    }

    /** The custom signals set so far (a copy). */
    public synchronized Map<String, String> getCustomSignals() {
        return Collections.unmodifiableMap(new LinkedHashMap<>(customSignals));
    }
}
