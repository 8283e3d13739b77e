package com.solvivo.paymentlinks.validation

import com.solvivo.paymentlinks.Logger
import com.solvivo.paymentlinks.config.ConfigManager
import com.solvivo.paymentlinks.http.HttpRequest

/**
 * Loading handler for analytics sends: it ignores the request and logs the current eventsUrl from
 * the boot config, which may be null.
 */
internal val LoadingEventLogger: (HttpRequest) -> Unit = { _ ->
    Logger.log(
        tag = "AnalyticHandler.onLoading",
        message = "Sending event to [eventsUrl: ${ConfigManager.bootLogModel?.eventsUrl}]",
    )
}
