/*
 * Raises the activity's stock level by one by passing 1 to incrementStockLevel, the mirror of
 * DecrementStockAction.
 */
package com.pelvirix.pelvirix.components.asset

internal class IncrementStockAction(private val activity: AssetActivity) : () -> Unit {
    override fun invoke() = activity.incrementStockLevel(1)
}
