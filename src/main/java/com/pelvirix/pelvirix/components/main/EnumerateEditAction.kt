package com.pelvirix.pelvirix.components.main

/**
 * Calling this edits the asset at the stored position in the fragment.
 */
internal class EnumerateEditAction(private val fragment: SearchFragment, private val position: Int) : () -> Unit {
    override fun invoke() {
        this@EnumerateEditAction.fragment.editAsset(this@EnumerateEditAction.position)
    }
}
