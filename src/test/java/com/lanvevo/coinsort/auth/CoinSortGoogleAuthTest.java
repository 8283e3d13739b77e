/*
 * Tests CoinSortGoogleAuth's sign-in flow under Robolectric, with UnityPlayer.messages recording
 * each reply. setUp installs a proxy credential service that only captures the callback of each
 * get-credential request, so each test decides when and how a request is answered through signIn.
 * begin and answer both idle the main looper. Each reply is checked as the exact JSON text that
 * reply builds.
 */
package com.lanvevo.coinsort.auth;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.credentials.Credential;
import android.credentials.GetCredentialException;
import android.credentials.GetCredentialResponse;
import android.credentials.ICredentialManager;
import android.credentials.IGetCredentialCallback;
import android.os.IInterface;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;
import com.unity3d.player.UnityPlayer;
import java.lang.reflect.Proxy;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowServiceManager;

@RunWith(RobolectricTestRunner.class)
public class CoinSortGoogleAuthTest {
    /** The request the sign-in stand-in holds, for the test to answer. */
    private IGetCredentialCallback signIn;

    @Before
    public void setUp() {
        UnityPlayer.messages.clear();
        // setup() takes the activity through create, start and resume.
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
        // Stand-in for Google's sign-in service behind the framework credential service, which
        // androidx.credentials calls on API 34+: it keeps each request and answers nothing itself.
        ShadowServiceManager.addBinderService(Context.CREDENTIAL_SERVICE, ICredentialManager.class,
                (IInterface) Proxy.newProxyInstance(ICredentialManager.class.getClassLoader(),
                        new Class<?>[] {ICredentialManager.class}, (proxy, method, args) -> {
                            // Only this method's call is captured; args[1] is its callback,
                            // overwritten by each new request.
                            if (method.getName().equals("executeGetCredential")) {
                                signIn = (IGetCredentialCallback) args[1];
                            }
                            // Every call returns null and nothing is answered here; the callback
                            // runs only when a test invokes it.
                            return null;
                        }));
    }

    @Test
    public void noActivityIsUnavailable() {
        UnityPlayer.currentActivity = null;
        // With no current activity, begin answers unavailable with an empty token at once.
        assertEquals(reply("r1", "unavailable", ""), begin("r1"));
    }

    @Test
    public void blankClientIdIsConfigurationError() {
        // Only created, not resumed; its resources read every string as a single space, so the
        // client id is blank.
        UnityPlayer.currentActivity = Robolectric.buildActivity(BlankIdActivity.class).create().get();
        assertEquals(reply("r2", "configuration_error", ""), begin("r2"));
        // The request never reached the credential service.
        assertNull(signIn);
    }

    @Test
    public void tokenIsSuccess() throws Exception {
        // No reply yet, because the request waits for the test's answer.
        assertNull(begin("r3"));
        answer("token-3");
        assertEquals(reply("r3", "success", "token-3"), last());
        // The reply went to the object and method passed to begin, Auth and OnSignIn.
        assertEquals("Auth.OnSignIn", UnityPlayer.messages.get(0).object + "." + UnityPlayer.messages.get(0).method);
    }

    @Test
    public void secondBeginIsBusyAndNoCredentialEndsTheFirst() throws Exception {
        begin("r4");
        // r5 is refused at once while r4 is open. Since signIn still answers r4 below, r5 never
        // reached the service.
        assertEquals(reply("r5", "busy", ""), begin("r5"));
        signIn.onError(GetCredentialException.TYPE_NO_CREDENTIAL, "none");
        // Runs queued main-thread work so the reply is recorded before last() reads it.
        shadowOf(getMainLooper()).idle();
        assertEquals(reply("r4", "no_credential", ""), last());
    }

    @Test
    public void cancelThenAnswerIsCancelled() throws Exception {
        begin("r6");
        CoinSortGoogleAuth.cancel("r6");
        shadowOf(getMainLooper()).idle();
        // cancel sends no reply by itself.
        assertTrue(UnityPlayer.messages.isEmpty());
        answer("token-6");
        // The token that arrives after the cancel is not reported as success; r6 ends as cancelled
        // with an empty token.
        assertEquals(reply("r6", "cancelled", ""), last());
    }

    private static String begin(String requestId) {
        // Every request targets object Auth and method OnSignIn.
        CoinSortGoogleAuth.begin(requestId, "Auth", "OnSignIn");
        shadowOf(getMainLooper()).idle();
        // Returns the newest reply, or null when begin sent none.
        return last();
    }

    private void answer(String token) throws Exception {
        GoogleIdTokenCredential google =
                new GoogleIdTokenCredential.Builder().setId("player@example.com").setIdToken(token).build();
        // The credential takes its type and data from a real GoogleIdTokenCredential, so it reads
        // as a Google ID token response carrying the given token.
        signIn.onResponse(new GetCredentialResponse(new Credential(google.getType(), google.getData())));
        shadowOf(getMainLooper()).idle();
    }

    private static String last() {
        int n = UnityPlayer.messages.size();
        return n == 0 ? null : UnityPlayer.messages.get(n - 1).message;
    }

    private static String reply(String requestId, String status, String token) {
        // Field order and spacing matter, because replies are compared as exact strings. No
        // escaping is done, so ids and tokens here must hold no quotes.
        return "{\"requestId\":\"" + requestId + "\",\"status\":\"" + status + "\",\"idToken\":\"" + token + "\"}";
    }

    /** Reads every string as blank, as if default_web_client_id were left empty. */
    public static class BlankIdActivity extends Activity {
        @Override
        public Resources getResources() {
            Resources r = super.getResources();
            return new Resources(r.getAssets(), r.getDisplayMetrics(), r.getConfiguration()) {
                @Override
                public String getString(int id) {
                    // A single space rather than empty text, so the configuration_error reply
                    // shows that whitespace counts as blank.
                    return " ";
                }
            };
        }
    }
}
