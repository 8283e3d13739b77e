/*
 * A callback that takes any value, including null, and ignores it.
 */
package com.solvivo.paymentlinks.callbacks

object NoOpEventHandler : (Any?) -> Unit {
    override fun invoke(value: Any?) {
        /*NOP*/
    }

}
