/*
 * A local stand-in for the SDK vendor's servers: the configuration server (boot.json), the order
 * status and cancel-session API, the remote log endpoint and the analytics events endpoint. It is
 * not the vendor's billing service: it answers only from what it is sent and what it holds in
 * memory (boot documents per checkout key, sessions and their orders, the bodies posted to it).
 * Only the example's or a test's own call creates a session; its order answers unpaid ("created")
 * until such a call marks it (markPaid / markFailed / markCanceled) or the SDK cancels it.
 *
 * It serves HTTPS on 127.0.0.1:443 (the SDK's boot URL has no port) with stubs/tls/server.p12.
 * The JVM is pointed at it from outside the code under test: -Djdk.net.hosts.file=stubs/hosts
 * maps the vendor's host names to 127.0.0.1 and -Djavax.net.ssl.trustStore=stubs/tls/truststore.p12
 * trusts its certificate (see surefire.extraArgLine in pom.xml).
 */
package standin

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.net.URLEncoder
import java.security.KeyStore
import java.time.Instant
import java.util.TreeMap
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.ReentrantLock
import java.util.logging.Handler
import java.util.logging.LogRecord
import java.util.logging.Logger
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import kotlin.concurrent.withLock
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject

object VendorServer {
    const val SELF = "https://sdk-configurations.sandbox.vendor.example"
    const val CHECKOUT = "https://checkout.vendor.example"
    const val BOOT_PATH = "/checkout/android/2-0-0/config"
    const val KEYSTORE_PASSWORD = "standin" // test-only certificate
    val FINAL_STATES = setOf("charge_succeed", "charge_failed", "payment_canceled")

    /** A boot.json document; held as plain mutable data and rendered to JSON on every request. */
    class BootDoc {
        var baseUrl = SELF; var cancelPath = "/v1/session/cancel"; var getOrderPath = "/v1/purchase"
        var wrapperUrl = "$SELF/wrapper"; var logUrl = "$SELF/v1/logs"; var eventsUrl = "$SELF/v1/events"
        var networkTimeout = 0; var requestTimeout = 30000; var responseTimeout = 30000
        var retry = 3; var rate = 200; var timeout = 5000 // settings.network.orderValidation
        var internalBrowserDefault: String? = "twa"; var enforceBrowser: String? = null; var useCheckoutWrapper = false
        var severity: String? = "info"
        val purchaseIdValidations = mutableListOf<String>()
        val parsedUrlValidations = mutableListOf<String>()

        fun toJson(): JsonObject = buildJsonObject {
            putJsonObject("paths") {
                put("baseUrl", baseUrl); put("cancelPath", cancelPath); put("getOrderPath", getOrderPath)
                put("wrapperUrl", wrapperUrl); put("logUrl", logUrl); put("eventsUrl", eventsUrl)
            }
            putJsonObject("settings") {
                putJsonObject("network") {
                    putJsonObject("connection") {
                        put("networkTimeout", networkTimeout); put("requestTimeout", requestTimeout)
                        put("responseTimeout", responseTimeout)
                    }
                    putJsonObject("orderValidation") { put("retry", retry); put("rate", rate); put("timeout", timeout) }
                }
                putJsonObject("presentation") {
                    put("internal_browser_default", internalBrowserDefault); put("enforce_browser", enforceBrowser)
                    put("useCheckoutWrapper", useCheckoutWrapper)
                }
                putJsonObject("logs") { put("severity", severity) }
            }
            putJsonObject("validations") {
                put("purchaseId", JsonArray(purchaseIdValidations.map(::JsonPrimitive)))
                put("parsedUrl", JsonArray(parsedUrlValidations.map(::JsonPrimitive)))
            }
        }
    }

    class Order(
        val purchaseId: String, val playerId: String, val sessionToken: String, val orderId: String,
        val bundleName: String, val bundleSKU: String, val totalSum: Double, val totalSumCurrency: String,
        val date: String, @Volatile var state: String = "created",
    ) {
        fun toJson(): JsonObject = buildJsonObject {
            put("state", state); put("orderId", orderId); put("purchaseId", purchaseId); put("sessionId", sessionToken)
            put("bundleName", bundleName); put("bundleSKU", bundleSKU); put("totalSum", totalSum)
            put("totalSumCurrency", totalSumCurrency); put("userId", playerId); put("date", date)
        }
    }

    data class Session(val sessionToken: String, val checkoutUrl: String)

    /** One received request (raw path and query); [headers] is case-insensitive, repeated values joined by ",". */
    data class Request(val method: String, val path: String, val query: String?, val headers: Map<String, String>, val body: String)

    private val lock = ReentrantLock()
    private val changed = lock.newCondition()
    private val docs = LinkedHashMap<String, BootDoc>()
    private var defaultDoc: BootDoc? = BootDoc()
    private val orders = LinkedHashMap<String, Order>()
    private val requestList = ArrayList<Request>()
    private val logList = ArrayList<String>()
    private val eventList = ArrayList<String>()
    private var orderCount = 0

    val requests: List<Request> get() = lock.withLock { requestList.toList() }
    val logs: List<String> get() = lock.withLock { logList.toList() }
    val events: List<String> get() = lock.withLock { eventList.toList() }

    // Robolectric loads this class once per sandbox (per SDK/mode combination), but the port is the
    // process's: a JDK-level slot (a named java.util.logging.Logger) holds a closer for the running
    // server, and a copy of this class in another sandbox closes it before binding its own.
    private val slot: Logger = Logger.getLogger("standin.VendorServer")
    private var closer: Closer? = null

    private class Closer(val server: HttpsServer) : Handler() {
        override fun publish(record: LogRecord?) {}; override fun flush() {}; override fun close() = server.stop(0)
    }

    /** Starts the server once per process (idempotent) and returns it. */
    fun start(): VendorServer = synchronized(slot) {
        if (closer?.let { it in slot.handlers } == true) return this
        slot.handlers.forEach { slot.removeHandler(it); it.close() }
        val keys = KeyStore.getInstance("PKCS12")
        File(System.getProperty("standin.keystore") ?: "stubs/tls/server.p12").inputStream()
            .use { keys.load(it, KEYSTORE_PASSWORD.toCharArray()) }
        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
        kmf.init(keys, KEYSTORE_PASSWORD.toCharArray())
        // The first provider's TLS, not a named one: under Robolectric that is Conscrypt, and the
        // JDK's own (SunJSSE) fails to initialise once Conscrypt is first (its EC parameters refuse
        // the binary curves SunJSSE's NamedGroup table builds), breaking it for the whole JVM.
        val tls = SSLContext.getInstance("TLS").apply { init(kmf.keyManagers, null, null) }
        val server = HttpsServer.create(InetSocketAddress(InetAddress.getByAddress(byteArrayOf(127, 0, 0, 1)), 443), 50)
        server.httpsConfigurator = HttpsConfigurator(tls)
        server.executor = Executors.newCachedThreadPool { Thread(it, "standin-vendor").apply { isDaemon = true } }
        server.createContext("/") { handle(it) }
        server.start()
        closer = Closer(server).also { slot.addHandler(it) }
        this
    }

    fun stop() = synchronized(slot) {
        closer?.let { slot.removeHandler(it); it.close() }
        closer = null
    }

    /** Clears everything held: keys, documents (the default one restored), sessions, requests, logs, events. */
    fun reset() = lock.withLock {
        docs.clear(); defaultDoc = BootDoc(); orders.clear(); requestList.clear(); logList.clear(); eventList.clear()
        orderCount = 0
    }

    fun registerKey(key: String, doc: BootDoc = BootDoc()): BootDoc = lock.withLock { docs.getOrPut(key) { doc } }
    fun removeKey(key: String) = lock.withLock { docs.remove(key) }

    /** Edits the document held for [key], or the default (unkeyed) document when [key] is null. */
    fun edit(key: String?, change: BootDoc.() -> Unit) = lock.withLock {
        val doc = if (key == null) defaultDoc ?: BootDoc().also { defaultDoc = it } else docs[key]
        requireNotNull(doc) { "unknown key $key" }.change()
    }

    fun removeDefaultDoc() = lock.withLock { defaultDoc = null }

    fun createSession(
        purchaseId: String, playerId: String, bundleName: String = "100 coins", bundleSKU: String = "coins_100",
        totalSum: Double = 0.99, totalSumCurrency: String = "USD",
    ): Session = lock.withLock {
        val token = "sess_" + UUID.randomUUID().toString().replace("-", "")
        orders[purchaseId] = Order(purchaseId, playerId, token, "ord_${++orderCount}", bundleName, bundleSKU,
            totalSum, totalSumCurrency, Instant.now().toString())
        Session(token, "$CHECKOUT/$token#$purchaseId")
    }

    fun order(purchaseId: String): Order = lock.withLock { requireNotNull(orders[purchaseId]) { "no session for $purchaseId" } }
    fun markPaid(purchaseId: String) { order(purchaseId).state = "charge_succeed" }
    fun markFailed(purchaseId: String) { order(purchaseId).state = "charge_failed" }
    fun markCanceled(purchaseId: String) { order(purchaseId).state = "payment_canceled" }

    /** The checkout page's return link for a held order; [status] is success, cancel or fail. */
    fun returnLink(purchaseId: String, status: String, scheme: String = "acnative-coinsort"): String {
        val o = order(purchaseId)
        val query = listOf(
            "status" to status, "purchaseId" to o.purchaseId, "sessionToken" to o.sessionToken, "orderId" to o.orderId,
            "state" to o.state, "totalSum" to o.totalSum.toString(), "totalSumCurrency" to o.totalSumCurrency,
        )
        return "$scheme://action?" + query.joinToString("&") { (k, v) -> "$k=${encode(v)}" }
    }

    /** Waits up to [timeoutMs] until [until] holds over what was received; false if it never did. */
    fun awaitLogs(timeoutMs: Long = 5000, until: (List<String>) -> Boolean) = await(timeoutMs) { until(logList.toList()) }
    fun awaitEvents(timeoutMs: Long = 5000, until: (List<String>) -> Boolean) = await(timeoutMs) { until(eventList.toList()) }
    fun awaitRequests(timeoutMs: Long = 5000, until: (List<Request>) -> Boolean) = await(timeoutMs) { until(requestList.toList()) }

    private fun await(timeoutMs: Long, check: () -> Boolean): Boolean = lock.withLock {
        var left = TimeUnit.MILLISECONDS.toNanos(timeoutMs)
        while (!check()) {
            if (left <= 0) return false
            left = changed.awaitNanos(left)
        }
        true
    }

    private fun handle(exchange: HttpExchange) = exchange.use { ex ->
        val headers = TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER)
        ex.requestHeaders.forEach { (name, values) -> headers[name] = values.joinToString(",") }
        val request = Request(ex.requestMethod, ex.requestURI.rawPath, ex.requestURI.rawQuery, headers,
            ex.requestBody.readBytes().toString(Charsets.UTF_8))
        val (code, body) = try {
            lock.withLock { requestList += request; route(request).also { changed.signalAll() } }
        } catch (e: Exception) {
            500 to message(e.toString())
        }
        val bytes = body.toString().toByteArray()
        ex.responseHeaders["Content-Type"] = "application/json"
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.write(bytes)
    }

    private fun route(r: Request): Pair<Int, JsonElement> {
        val held = docs.values + listOfNotNull(defaultDoc)
        val p = r.path
        return when {
            r.method == "GET" && p == "$BOOT_PATH/boot.json" ->
                defaultDoc?.let { 200 to it.toJson() } ?: (404 to message("no default boot.json"))
            r.method == "GET" && p.startsWith("$BOOT_PATH/") && p.endsWith("/boot.json") ->
                docs[decode(p.removePrefix("$BOOT_PATH/").removeSuffix("/boot.json"))]?.let { 200 to it.toJson() }
                    ?: (404 to message("unknown key"))
            r.method == "POST" && p == "/v1/logs" -> { logList += r.body; 200 to JsonObject(emptyMap()) }
            r.method == "POST" && p == "/v1/events" -> { eventList += r.body; 200 to JsonObject(emptyMap()) }
            r.method == "POST" && held.any { it.cancelPath == p } -> cancel(r)
            r.method == "GET" ->
                held.firstOrNull { p.startsWith(it.getOrderPath + "/") }?.let { orderStatus(r, it.getOrderPath) }
                    ?: (404 to message("no such path"))
            else -> 404 to message("no such path")
        }
    }

    private fun orderStatus(r: Request, prefix: String): Pair<Int, JsonElement> {
        if (r.headers["X-Checkout-Token"] !in docs) return 401 to message("unknown checkout key")
        val seg = r.path.removePrefix(prefix).trim('/').split('/').map(::decode)
        if (seg.size != 3 || seg[1] != "player") return 404 to message("no such path")
        val order = orders[seg[0]] ?: return 404 to message("unknown purchase ${seg[0]}")
        if (order.playerId != seg[2]) return 400 to message("purchase ${seg[0]} belongs to another player")
        return 200 to order.toJson()
    }

    private fun cancel(r: Request): Pair<Int, JsonElement> {
        val token = r.headers["Authorization"]?.removePrefix("Bearer")?.trim()
        val order = orders.values.firstOrNull { it.sessionToken == token }
            ?: return 404 to cancelAnswer(false, "unknown session")
        if (order.state in FINAL_STATES) return 200 to cancelAnswer(false, "order is already ${order.state}")
        order.state = "payment_canceled"
        return 200 to cancelAnswer(true, null)
    }

    private fun cancelAnswer(cancelled: Boolean, why: String?) =
        buildJsonObject { put("isOrderCancelled", cancelled); why?.let { put("message", it) } }

    private fun message(text: String) = buildJsonObject { put("message", text) }
    private fun decode(s: String) = URLDecoder.decode(s, Charsets.UTF_8)
    private fun encode(s: String) = URLEncoder.encode(s, Charsets.UTF_8).replace("+", "%20")
}
