/*
 * Lowers the activity's stock level by one by passing -1 to incrementStockLevel.
 */
package com.pelvirix.pelvirix.components.asset

internal class DecrementStockAction(private val activity: AssetActivity) : () -> Unit {
    override fun invoke() = activity.incrementStockLevel(-1)
}
