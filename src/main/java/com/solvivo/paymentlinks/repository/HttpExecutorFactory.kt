package com.solvivo.paymentlinks.repository

import com.solvivo.paymentlinks.callbacks.HttpExecutor

/**
 * Creates the HttpExecutor with the timeouts of the connection config.
 */
internal object HttpExecutorFactory : () -> HttpExecutor {
    /**
     * Creates an HttpExecutor with the request and response timeouts of the connection config,
     * or null timeouts if no connection config is available.
     *
     * @return HttpExecutor Configured executor instance with timeout settings
     */
    override fun invoke(): HttpExecutor {
        // The parser and timeouts are read each time invoke runs, so every executor reflects the
        // settings current at that moment.
        val jsonParser = PaymentLinksRepoImpl.json.value
        // With no connection config, both timeouts reach the executor as null.
        val requestTimeout = PaymentLinksRepoImpl.getConnection()?.requestTimeout
        val responseTimeout = PaymentLinksRepoImpl.getConnection()?.responseTimeout

        return HttpExecutor(jsonParser, requestTimeout, responseTimeout)
    }
}
