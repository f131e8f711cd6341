/*
 * Adapts a spinner selection event into a function call that forwards it to the owning
 * AssetActivity, tagged with the position fixed at construction.
 */
package com.pelvirix.pelvirix.components.asset

import android.view.View
import android.widget.AdapterView

internal class TypeSpinnerListener(
    private val activity: AssetActivity,
    private val position: Int
) : (AdapterView<*>, View, Int, Long) -> Unit {
    override fun invoke(parent: AdapterView<*>, view: View, pos: Int, id: Long) {
        // The second argument is always -1 here; the selection details pass through unchanged.
        activity.spinnerSelectionDidChange(
            position,
            -1,
            parent,
            view,
            pos,
            id
        )
    }
}
