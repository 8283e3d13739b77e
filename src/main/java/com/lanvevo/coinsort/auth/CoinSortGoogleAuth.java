/*
 * Runs a Sign in with Google request through the Android Credential Manager for a Unity caller and
 * reports the result back by UnitySendMessage as a small JSON object. Calls from any thread are
 * posted to the main looper, and the credential callbacks run there too through MAIN_EXECUTOR, so
 * the single pending request is only read and written on that thread. A request flows from begin
 * to beginOnMainThread, then to receive or statusFor, and ends in complete, which clears pending
 * and sends exactly one message. Only one request may be in flight at a time; cancel merely marks
 * it, and the mark decides the final status.
 */
package com.lanvevo.coinsort.auth;

import android.app.Activity;
import android.content.MutableContextWrapper;
import android.os.Handler;
import android.os.Looper;

import androidx.credentials.Credential;
import androidx.credentials.CredentialManager;
import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.CustomCredential;
import androidx.credentials.GetCredentialRequest;
import androidx.credentials.GetCredentialResponse;
import androidx.credentials.exceptions.GetCredentialCancellationException;
import androidx.credentials.exceptions.GetCredentialException;
import androidx.credentials.exceptions.GetCredentialProviderConfigurationException;
import androidx.credentials.exceptions.GetCredentialUnsupportedException;
import androidx.credentials.exceptions.NoCredentialException;

import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;
import com.unity3d.player.UnityPlayer;

import java.util.concurrent.Executor;

import org.json.JSONObject;

public final class CoinSortGoogleAuth {

    private static final Handler MAIN_THREAD = new Handler(Looper.getMainLooper());
    /**
     * Executor that posts to the main looper, so the Credential Manager callbacks see pending on
     * the same thread as everything else.
     */
    private static final Executor MAIN_EXECUTOR = MAIN_THREAD::post;
    /**
     * The one request in flight, or null; complete is the only place that clears it.
     */
    private static Request pending;

    private CoinSortGoogleAuth() {
    }

    public static void begin(String requestId, String unityObject, String unityMethod) {
        MAIN_THREAD.post(() -> beginOnMainThread(new Request(requestId, unityObject, unityMethod)));
    }

    public static void cancel(String requestId) {
        MAIN_THREAD.post(() -> {
            Request request = pending;
            if (request != null && request.requestId.equals(requestId)) {
                // Only sets a flag; the system sign-in flow keeps running, and complete turns
                // whatever result arrives into "cancelled" with an empty token.
                request.cancelled = true;
            }
        });
    }

    private static void beginOnMainThread(Request request) {
        if (pending != null) {
            // Uses send, not complete, so the active request stays pending; if "a" is running and
            // "b" begins, only "b" gets {"requestId":"b","status":"busy","idToken":""}.
            send(request, "busy", "");
            return;
        }

        // Set before any early exit so that complete, which ignores requests other than pending,
        // can clear it and report.
        pending = request;
        Activity activity = UnityPlayer.currentActivity;
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
            complete(request, "unavailable", "");
            return;
        }

        try {
            // Looks the resource up by name; getIdentifier returns 0 when no such string exists,
            // which yields an empty ID and a configuration_error.
            int serverClientIdId = activity.getResources().getIdentifier(
                    "default_web_client_id",
                    "string",
                    activity.getPackageName());
            String serverClientId = serverClientIdId == 0
                    ? ""
                    : activity.getString(serverClientIdId).trim();
            if (serverClientId.isEmpty()) {
                complete(request, "configuration_error", "");
                return;
            }

            GetSignInWithGoogleOption googleOption =
                    new GetSignInWithGoogleOption.Builder(serverClientId).build();
            GetCredentialRequest credentialRequest =
                    new GetCredentialRequest.Builder().addCredentialOption(googleOption).build();

            CredentialManager.create(activity.getApplicationContext()).getCredentialAsync(
                    new MutableContextWrapper(activity),
                    credentialRequest,
                    null,
                    MAIN_EXECUTOR,
                    new CredentialManagerCallback<GetCredentialResponse, GetCredentialException>() {
                        @Override
                        public void onResult(GetCredentialResponse result) {
                            receive(request, result);
                        }

                        @Override
                        public void onError(GetCredentialException exception) {
                            complete(request, statusFor(exception), "");
                        }
                    });
        } catch (LinkageError exception) {
            complete(request, "unavailable", "");
        } catch (RuntimeException exception) {
            complete(request, "error", "");
        }
    }

    private static void receive(Request request, GetCredentialResponse response) {
        // Drops a response for a request that is no longer pending, such as one already finished
        // by the catch blocks above.
        if (pending != request) {
            return;
        }

        if (request.cancelled) {
            complete(request, "cancelled", "");
            return;
        }

        try {
            Credential credential = response.getCredential();
            if (credential instanceof CustomCredential
                    && "com.google.android.libraries.identity.googleid.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL"
                    .equals(credential.getType())) {
                String idToken = GoogleIdTokenCredential.createFrom(credential.getData()).getIdToken();
                // A token that parses but is empty is still reported as an error, never as
                // success.
                complete(request, idToken.isEmpty() ? "error" : "success", idToken);
            } else {
                complete(request, "error", "");
            }
        } catch (Exception exception) {
            complete(request, "error", "");
        }
    }

    /**
     * Maps each known failure type to a status string; any other GetCredentialException becomes
     * "error".
     */
    private static String statusFor(GetCredentialException exception) {
        if (exception instanceof GetCredentialCancellationException) {
            return "cancelled";
        }

        if (exception instanceof GetCredentialProviderConfigurationException) {
            return "configuration_error";
        }

        if (exception instanceof NoCredentialException) {
            return "no_credential";
        }

        if (exception instanceof GetCredentialUnsupportedException) {
            return "unavailable";
        }

        return "error";
    }

    private static void complete(Request request, String status, String idToken) {
        if (pending != request) {
            return;
        }

        pending = null;
        // A cancelled request always reports "cancelled" with an empty token, even when the flow
        // succeeded.
        send(request, request.cancelled ? "cancelled" : status, request.cancelled ? "" : idToken);
    }

    private static void send(Request request, String status, String idToken) {
        // JSONObject.quote adds the quotes and escapes each value, so IDs or tokens containing
        // quotes or backslashes still produce valid JSON.
        String message =
                "{\"requestId\":" + JSONObject.quote(request.requestId)
                        + ",\"status\":" + JSONObject.quote(status)
                        + ",\"idToken\":" + JSONObject.quote(idToken) + "}";
        UnityPlayer.UnitySendMessage(request.unityObject, request.unityMethod, message);
    }

    private static final class Request {
        private final String requestId;
        private final String unityObject;
        private final String unityMethod;
        /**
         * Mutable and unsynchronized; it is written by cancel and read by receive and complete,
         * all on the main thread.
         */
        private boolean cancelled;

        private Request(String requestId, String unityObject, String unityMethod) {
            this.requestId = requestId;
            this.unityObject = unityObject;
            this.unityMethod = unityMethod;
        }
    }
}
