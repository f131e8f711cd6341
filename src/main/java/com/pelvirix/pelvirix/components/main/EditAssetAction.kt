/*
 * A no-argument callback that makes fragment edit the asset at position.
 */
package com.pelvirix.pelvirix.components.main

internal class EditAssetAction(private val fragment: SearchFragment, private val position: Int) : () -> Unit {
    override fun invoke() {
        fragment.editAsset(position)
    }
}
