/*
 * Runs handleCheckIn on the activity, passing the id fixed at construction.
 */
package com.pelvirix.pelvirix.components.asset

internal class CheckInAction(
        private val activity: AssetActivity,
        private val id: String) : () -> Unit {
    override fun invoke() {
        activity.handleCheckIn(id)
    }
}
