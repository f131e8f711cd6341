/*
 * Runs handlePurchaseAsset on the activity whenever this no-argument action is invoked.
 */
package com.pelvirix.pelvirix.components.asset

internal class PurchaseAssetAction(private val activity: AssetActivity) : () -> Unit {
    override fun invoke() = activity.handlePurchaseAsset()
}
