// Stand-in for Firebase Remote Config's CustomSignals (Firebase is not served by the registry):
// a small working replacement with only the members this project calls. It holds the key/value
// pairs given to its Builder.
package com.google.firebase.remoteconfig;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public final class CustomSignals {

    final Map<String, String> signals;

    private CustomSignals(Map<String, String> signals) {
        this.signals = Collections.unmodifiableMap(new LinkedHashMap<>(signals));
    }

    public static final class Builder {
        private final Map<String, String> signals = new LinkedHashMap<>();

        /** A null value asks Remote Config to remove the key. */
        public Builder put(String key, String value) {
            signals.put(key, value);
            return this;
        }

        public CustomSignals build() {
            return new CustomSignals(signals);
        }
    }
}
