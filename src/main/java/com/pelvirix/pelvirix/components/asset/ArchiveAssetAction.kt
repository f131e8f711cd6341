/*
 * Calls archiveAsset on the given activity whenever this no-argument action runs.
 */
package com.pelvirix.pelvirix.components.asset

internal class ArchiveAssetAction(private val activity: AssetActivity) : () -> Unit {
    override fun invoke() {
        activity.archiveAsset()
    }
}
