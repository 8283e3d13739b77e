// The start: plays the host (the game's activity, the network, a browser with Custom Tabs, the
// vendor stand-in and the game's backend) under Robolectric, and calls the project as the game's
// Unity code does. Run by `mvn -B test -Pexample`; it is no test and asserts nothing.
package example

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.credentials.*
import android.net.Uri
import android.os.IInterface
import android.os.Looper
import com.garnorio.rc.RCSignalsBridge
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.lanvevo.coinsort.auth.CoinSortGoogleAuth
import com.solvivo.paymentlinks.BridgeAPI
import com.solvivo.paymentlinks.CheckoutActivity
import com.solvivo.paymentlinks.SdkHost
import com.solvivo.paymentlinks.constants.SdkError
import com.solvivo.paymentlinks.interfaces.ICheckoutPurchase
import com.solvivo.paymentlinks.models.*
import com.unity3d.player.UnityPlayer
import java.lang.reflect.Proxy
import kotlinx.serialization.json.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowServiceManager
import standin.VendorServer

/**
 * Runs under Robolectric, which emulates in the JVM the activities, the main looper and the system
 * services the SDK reaches. run drives four scenarios in order against one SDK instance.
 */
@RunWith(RobolectricTestRunner::class)
class CheckoutExample {
    /**
     * The same key is registered with VendorServer and passed in the ConfigModel, so both sides
     * name the same game.
     */
    private val key = "pk_test_example"
    /**
     * Records every SDK callback in order of arrival; say writes it and await reads it under its
     * own lock, because answers come from IO threads while the test thread polls.
     */
    private val answers = mutableListOf<String>()

    /**
     * Each answer is recorded with its arguments in the text; for example, a success is stored as
     * "onPurchaseSuccess(OrderResponseModel(...))", which await matches by prefix.
     */
    private val callback = object : ICheckoutPurchase {
        override fun onInitialized() = say("onInitialized")
        override fun onInitializeFailed(error: SdkError) = say("onInitializeFailed($error)")
        override fun onPurchaseSuccess(order: OrderResponseModel) = say("onPurchaseSuccess($order)")
        override fun onPurchaseFailed(error: SdkError, order: OrderResponseModel?) = say("onPurchaseFailed($error, $order)")
        override fun onPurchaseCanceled(error: SdkError?, order: OrderResponseModel?) = say("onPurchaseCanceled($error, $order)")
    }

    @Test
    fun run() {
        VendorServer.start().registerKey(key)                      // the vendor, knowing the game's key
        // setup drives the plain Activity through create, start and resume, so it acts as the
        // foreground game activity whose startActivity calls the shadow records.
        val game = Robolectric.buildActivity(Activity::class.java).setup().get()
        UnityPlayer.currentActivity = game
        SdkHost.offerBrowser()                                     // a browser with Custom Tabs, as on a device

        val api = BridgeAPI()
        // init runs before the network is reported up. await then waits for "onInitialized" and
        // fails after 15 s if onInitializeFailed came instead, since that name does not start with
        // the prefix.
        api.init(game, ConfigModel("sandbox", key), callback)
        SdkHost.connectNetwork()                                   // the device reports its network as up
        await("onInitialized")

        // 1. A paid checkout, returning through the checkout page's link.
        val (first, url) = checkout(api, game, "purchase-1001", "player-42")
        VendorServer.markPaid("purchase-1001")                     // the buyer pays on the page, which
        val redirect = Uri.parse(url).getQueryParameter("redirectUrl")!!  // returns to the link it was given
        val link = VendorServer.returnLink("purchase-1001", "success", scheme = redirect.substringBefore("://"))
        println("checkout page returns: $link")
        // The return link reaches the running CheckoutActivity as a new intent, just as a browser
        // redirect would deliver it.
        first.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(link)))
        await("onPurchaseSuccess")
        // The activity is torn down so the next checkout builds a fresh CheckoutActivity.
        first.pause().stop().destroy()

        // 2. A checkout the user leaves without the link (back from the browser): validated, unpaid.
        val second = checkout(api, game, "purchase-1002", "player-42").first
        second.pause().stop()                                      // the browser covers it ...
        second.restart().resume()                                  // ... and the user comes back
        // No return link arrives and markPaid was never called for purchase-1002, so this scenario
        // expects a cancel after the resume.
        await("onPurchaseCanceled")
        // Prints the state VendorServer holds for the order, showing it stayed unpaid.
        println("stand-in order purchase-1002: ${VendorServer.order("purchase-1002").state}")
        second.pause().stop().destroy()

        // 3. Google sign-in: the framework credential service answers with a Google ID token.
        var signIn: IGetCredentialCallback? = null
        // The proxy answers every binder call with null and only keeps the callback passed as the
        // second argument of executeGetCredential, so the test can answer the request later.
        ShadowServiceManager.addBinderService(Context.CREDENTIAL_SERVICE, ICredentialManager::class.java,
            Proxy.newProxyInstance(ICredentialManager::class.java.classLoader, arrayOf(ICredentialManager::class.java)) { _, m, args ->
                if (m.name == "executeGetCredential") signIn = args[1] as IGetCredentialCallback
                null
            } as IInterface)
        // Starts sign-in with a request id and the Unity object and method that the result is
        // addressed to; idle then lets the request reach the proxy.
        CoinSortGoogleAuth.begin("signin-1", "AuthManager", "OnGoogleSignIn")
        idle()
        // The Google credential is converted to a framework Credential by its type and data
        // bundle; if no request arrived, signIn stays null and the note is printed instead.
        val google = GoogleIdTokenCredential.Builder().setId("player42@example.com").setIdToken("id-token-for-player-42").build()
        signIn?.onResponse(GetCredentialResponse(Credential(google.type, google.data)))
            ?: println("sign-in: no request reached the credential service")
        idle()

        // 4. Remote Config custom signals from Unity's JSON.
        RCSignalsBridge.setCustomSignals("""{"level": 12, "payer": true, "segment": "whale"}""")
        // Reads back what Remote Config kept from the number, boolean and string in the JSON.
        println("signals kept: ${FirebaseRemoteConfig.getInstance().customSignals}")

        Thread.sleep(1500)                                         // let the last logs and events land
        // Prints everything sent through UnityPlayer during the run.
        println("Unity received: ${UnityPlayer.messages}")
        println("stand-in received:")
        // Requests are counted by method and path, so ten polls of one endpoint print as one line,
        // "10 x GET /path".
        VendorServer.requests.groupingBy { "${it.method} ${it.path}" }.eachCount().forEach { (r, n) -> println("  $n x $r") }
        VendorServer.logs.forEach { println("  log: ${field(it, "message")}") }
        // Each event prints only the fields present, in this fixed order, because mapNotNull drops
        // absent or JSON-null ones.
        VendorServer.events.forEach { e ->
            println("  event: " + listOf("eventName", "purchaseId", "paymentsStatus", "checkoutClosedReason").mapNotNull { field(e, it) }.joinToString(" "))
        }
    }

    /** Creates a session as the game's backend would, opens it, and runs the activity the SDK starts. */
    private fun checkout(api: BridgeAPI, game: Activity, purchaseId: String, player: String): Pair<ActivityController<CheckoutActivity>, String> {
        // Creates the session on VendorServer, as the game's backend would.
        val session = VendorServer.createSession(purchaseId, player)
        println("backend session for $purchaseId: $session")
        // The shadow records the activity the SDK starts from the game instead of launching it.
        api.openCheckout(purchaseId, session.checkoutUrl, player)
        val started = shadowOf(game).nextStartedActivity ?: error("no CheckoutActivity started")
        // Robolectric does not run a started activity by itself, so the recorded intent builds and
        // sets up CheckoutActivity here; idle then lets it reach the browser launch.
        val activity = Robolectric.buildActivity(CheckoutActivity::class.java, started).setup()
        idle()
        val opened = shadowOf(activity.get()).nextStartedActivity ?: error("no browser launched")  // the TWA/Custom Tab intent
        println("browser launched (${opened.`package`}): ${opened.data}")
        // Returns the controller, so the caller drives the lifecycle, and the launched URL, whose
        // redirectUrl the first scenario reads.
        return activity to opened.data.toString()
    }

    /**
     * Appends under the same lock that await reads with, then echoes the answer.
     */
    private fun say(answer: String) { synchronized(answers) { answers += answer }; println("ICheckoutPurchase.$answer") }

    /**
     * Returns the named top-level string of a JSON object, or null when it is absent or JSON null;
     * it throws when the text is not an object or the field is not a primitive.
     */
    private fun field(json: String, name: String) = Json.parseToJsonElement(json).jsonObject[name]?.jsonPrimitive?.contentOrNull

    /**
     * Runs only the main-looper tasks that are due now; work on IO threads posts back later, which
     * is why await polls.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Runs the main looper until the SDK has answered [prefix] (its work runs on IO threads). */
    private fun await(prefix: String) {
        // Sets a 15 s deadline; each pass runs the looper and then sleeps 20 ms so IO threads can
        // post, which gives at most about 750 passes.
        val end = System.currentTimeMillis() + 15000
        while (synchronized(answers) { answers.none { it.startsWith(prefix) } }) {
            // On timeout, the failure message lists every answer received so far.
            check(System.currentTimeMillis() < end) { "no $prefix; answers: $answers" }
            idle(); Thread.sleep(20)
        }
    }
}
