package com.pelvirix.pelvirix.components.asset

/**
 * Calls handleCheckInActivity, not handleCheckIn, and carries no id of its own.
 */
internal class CheckInActivityAction(private val activity: AssetActivity) : () -> Unit {
    override fun invoke() {
        activity.handleCheckInActivity()
    }
}
