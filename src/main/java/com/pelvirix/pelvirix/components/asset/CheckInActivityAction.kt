/*
 * Lets handleCheckInActivity be passed as a plain () -> Unit callback value.
 */
package com.pelvirix.pelvirix.components.asset

/**
 * Forwards to handleCheckInActivity.
 */
internal class CheckInActivityAction(private val activity: AssetActivity) : () -> Unit {
    override fun invoke() {
        activity.handleCheckInActivity()
    }
}
