/*
 * Builds analytics event requests from session, version, device and config data and sends them
 * over the network in queue order. sendEvent assembles a DTO and launches enqueueAndSend on an IO
 * scope, which appends the DTO under the mutex and drains the queue at once when online.
 * observeNetwork drains again whenever the connection state becomes 1. The sending flag lets only
 * one drain loop run at a time. hasPendingEvents also needs a non-empty eventsUrl from the boot
 * config, so events pile up in the queue until that is set.
 */
package com.solvivo.paymentlinks.validation

import com.solvivo.paymentlinks.Logger
import com.solvivo.paymentlinks.callbacks.EventHandlers
import com.solvivo.paymentlinks.config.ConfigManager
import com.solvivo.paymentlinks.constants.SdkAnalyticsEvent
import com.solvivo.paymentlinks.usecase.AnalyticsEventUseCase
import com.solvivo.paymentlinks.usecase.UseCaseData
import com.solvivo.paymentlinks.usecase.UseCaseResultFlow
import com.solvivo.paymentlinks.network.data.dto.request.AnalyticEventRequestDTO
import java.util.ArrayDeque
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

internal object AnalyticHandler {

    /**
     * SupervisorJob keeps one failed child, such as a send flow, from cancelling the scope and
     * every later send.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    // Manual queue implementation
    private val queue = ArrayDeque<AnalyticEventRequestDTO>()

    // Mutex = lightweight lock for coroutines
    private val mutex = Mutex()
    /**
     * Set while a drain loop runs and reset in drainQueue's finally block, so an exception cannot
     * leave it stuck at true.
     */
    private val sending = AtomicBoolean(false)

    suspend fun enqueueAndSend(request: AnalyticEventRequestDTO) {
        // --- Critical Section ---
        mutex.withLock { queue.addLast(request) }

        // When offline or without an eventsUrl, the event just stays queued until observeNetwork
        // or a later call drains it.
        if (hasPendingEvents() && ConfigManager.networkObserver.isConnected()) {
            drainQueue()
        }
        // This logs after the drain attempt, whether or not the event was sent.
        Logger.log(tag = "AnalyticHandler.enqueueAndSend", message = "$request")
    }

    /**
     * Collects the network state and sends the queued events each time the network comes back.
     * It runs until its scope ends.
     */
    suspend fun observeNetwork() {
        // StateFlow hands the collector the current value first and then only changed values, so a
        // drain starts on subscribing while already connected and on each change to 1.
        ConfigManager.networkObserver.connectionStateFlow.collect { state ->
            if (state == 1 && hasPendingEvents()) {
                drainQueue()
            }
        }
    }

    private suspend fun drainQueue() {
        // If another drain holds the flag, this call returns, and that running loop takes the
        // newly queued item.
        if (!sending.compareAndSet(false, true)) return
        try {
            // The loop checks connectivity before each item, so a drop in connection stops it and
            // leaves the rest queued.
            while (ConfigManager.networkObserver.isConnected()) {
                val item = dequeue() ?: break
                sendRequest(item)
            }
        } finally {
            sending.set(false)
        }
        // An event queued after the loop's last dequeue but before the reset above was left for
        // this loop, so it is drained here instead of waiting for a later event.
        if (hasPendingEvents() && ConfigManager.networkObserver.isConnected()) drainQueue()
    }

    /**
     * All three must hold: with a null or empty eventsUrl, nothing is sent however many events are
     * queued.
     */
    private fun hasPendingEvents(): Boolean =
        ConfigManager.bootLogModel?.eventsUrl?.isNotEmpty() == true
                && !sending.get()
                && queue.isNotEmpty()

    /**
     * The cursor is passed to the request unchanged and may be null.
     */
    fun sendEvent(event: SdkAnalyticsEvent, cursor: Int?) {
        val eventName = event.eventName
        val browserMode = event.browserMode
        val checkoutClosedReason = event.checkoutClosedReason
        val purchaseId = event.purchaseId
        val paymentsStatus = event.paymentStatus
        val sessionInfoModel = ConfigManager.sessionInfoModel
        val customerId = sessionInfoModel.customerId
        val traceId = sessionInfoModel.traceId
        val sessionId = sessionInfoModel.sessionId
        // A fresh id per call keeps events with otherwise identical fields distinct.
        val eventId = EventIdGenerator.generate()
        val packageId = ConfigManager.versionInfoModel.packageName
        val appVersion = ConfigManager.versionInfoModel.versionName
        val deviceId = ConfigManager.deviceInfoModel.deviceId
        val deviceVendor = ConfigManager.deviceInfoModel.deviceManufacturer
        val deviceModel = ConfigManager.deviceInfoModel.deviceModel
        // The locale is read when the event is built, in the form of "en_US".
        val locale = Locale.getDefault().toString()
        val screenDensity = ConfigManager.deviceInfoModel.screenInfoModel.screenDensityDpi.toString()
        val screenHeight = ConfigManager.deviceInfoModel.screenInfoModel.screenHeightPixels
        val screenWidth = ConfigManager.deviceInfoModel.screenInfoModel.screenWidthPixels
        val orientation = ConfigManager.deviceInfoModel.screenInfoModel.orientation
        val platform = ConfigManager.deviceInfoModel.platform
        val platformVersion = ConfigManager.deviceInfoModel.platformVersion
        val engineModel = sessionInfoModel.engineName
        val engineVersion = sessionInfoModel.engineVersion
        val pluginVersion = sessionInfoModel.engineSdkVersion
        val environment = ConfigManager.configModel?.environment ?: ""

        val eventRequestDTO = AnalyticEventRequestDTO(
            eventName = eventName,
            browserMode = browserMode,
            checkoutClosedReason = checkoutClosedReason,
            purchaseId = purchaseId,
            paymentsStatus = paymentsStatus,
            customerId = customerId,
            traceId = traceId,
            sessionId = sessionId,
            cursor = cursor,
            eventId = eventId,
            packageId = packageId,
            appVersion = appVersion,
            deviceId = deviceId,
            deviceVendor = deviceVendor,
            deviceModel = deviceModel,
            locale = locale,
            screenDensity = screenDensity,
            screenHeight = screenHeight,
            screenWidth = screenWidth,
            orientation = orientation,
            platform = platform,
            platformVersion = platformVersion,
            engineModel = engineModel,
            engineVersion = engineVersion,
            pluginVersion = pluginVersion,
            environment = environment
        )

        // sendEvent returns at once, and because each event gets its own coroutine, two quick
        // calls may reach the queue in either order.
        scope.launch {
            enqueueAndSend(eventRequestDTO)
        }
    }

    /**
     * Removal takes the same mutex as the append in enqueueAndSend, so both sides see a consistent
     * deque.
     */
    private suspend fun dequeue(): AnalyticEventRequestDTO? =
        // --- Critical Section ---
        mutex.withLock { if (queue.isEmpty()) null else queue.removeFirst() }

    /**
     * The function does not suspend: launchIn starts collecting and returns, so the drain loop
     * moves on without waiting for the HTTP result. A failed send is only logged by
     * ErrorEventLogger, since the item has already left the queue.
     */
    private fun sendRequest(request: AnalyticEventRequestDTO) {
        val useCase = AnalyticsEventUseCase()
        val flow = UseCaseResultFlow(useCase.networkRequestFlow(UseCaseData(payload = request, null)), useCase)
        val handlers = EventHandlers<Unit>(flow)
        handlers.onLoad = LoadingEventLogger
        handlers.onSuccess = SuccessEventLogger
        handlers.onError = ErrorEventLogger
        flow.onEach { handlers.handle(it) }.launchIn(scope)
    }

}
