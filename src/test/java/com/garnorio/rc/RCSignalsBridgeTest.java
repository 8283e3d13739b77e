/*
 * Tests RCSignalsBridge.setCustomSignals under Robolectric by reading back FirebaseRemoteConfig's
 * custom signals. One test passes a JSON object with number, boolean, string and empty-key
 * entries. The other passes inputs that must set nothing.
 */
package com.garnorio.rc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RCSignalsBridgeTest {

    private static Map<String, String> signals() {
        return FirebaseRemoteConfig.getInstance().getCustomSignals();
    }

    @Test
    public void passesTextFormsOfValues() {
        // Numbers and booleans arrive as their text, so 12 reads back "12" and 0.5 reads back
        // "0.5"; the entry with the empty key is not set at all.
        RCSignalsBridge.setCustomSignals("{\"level\":12,\"ratio\":0.5,\"vip\":true,\"country\":\"DE\",\"\":\"x\"}");
        assertEquals("12", signals().get("level"));
        assertEquals("0.5", signals().get("ratio"));
        assertEquals("true", signals().get("vip"));
        assertEquals("DE", signals().get("country"));
        assertFalse(signals().containsKey(""));
    }

    @Test
    public void emptyInputOrBadJsonPassesNothing() {
        // Null, blank, truncated JSON and a JSON array must all leave the signals equal to this
        // earlier read.
        Map<String, String> before = signals();
        RCSignalsBridge.setCustomSignals(null);
        RCSignalsBridge.setCustomSignals("  ");
        RCSignalsBridge.setCustomSignals("{\"level\":");
        RCSignalsBridge.setCustomSignals("[1, 2]");
        assertEquals(before, signals());
    }
}
