package com.solvivo.paymentlinks.checkout

/**
 * The state of the client a running checkout service serves.
 */
internal open class ForegroundServiceState

/**
 * The checkout activity's state, handed to the service once it is bound.
 */
internal class ActivityState : ForegroundServiceState()
