/*
 * Forwards a spinner selection to the activity with the row position and a second index, the
 * position less a fixed offset.
 */
package com.pelvirix.pelvirix.components.personnel

import android.view.View
import android.widget.AdapterView

internal class SpinnerOffsetHandler(private val activity: CreatePersonnelActivity, private val position: Int, private val offset: Int
) : (AdapterView<*>, View, Int, Long) -> Unit {
    /**
     * For example, position 5 and offset 2 pass 3.
     */
    override fun invoke(parent: AdapterView<*>, spinnerView: View, selectedPosition: Int, id: Long) {
        // Both inputs are fixed at construction, so this index is the same on every call.
        activity.spinnerSelectionDidChange(
            position,
            position - offset,
            parent,
            spinnerView,
            selectedPosition,
            id
        )
    }

}
