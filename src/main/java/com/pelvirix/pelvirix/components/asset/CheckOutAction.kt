/*
 * Lets handleCheckOut be passed as a plain () -> Unit callback value, taking no arguments.
 */
package com.pelvirix.pelvirix.components.asset

/**
 * Forwards to handleCheckOut.
 */
internal class CheckOutAction(private val activity: AssetActivity) : () -> Unit {
    override fun invoke() {
        activity.handleCheckOut()
    }
}
