package com.pelvirix.pelvirix.components.asset

/**
 * Takes no id, unlike CheckInAction; it only forwards to handleCheckOut.
 */
internal class CheckOutAction(private val activity: AssetActivity) : () -> Unit {
    override fun invoke() {
        activity.handleCheckOut()
    }
}
