/*
 * Forwards a selection in the type spinner to the activity with the row position fixed at
 * construction, alongside the spinner's own index and row id.
 */
package com.pelvirix.pelvirix.components.personnel

import android.view.View
import android.widget.AdapterView

internal class TypeSpinnerHandler(
    private val activity: CreatePersonnelActivity,
    private val position: Int
) : (AdapterView<*>, View, Int, Long) -> Unit {
    override fun invoke(
        parent: AdapterView<*>,
        spinnerView: View,
        selectedPosition: Int,
        id: Long
    ) {
        // Passes -1, the tag of the type row.
        activity.spinnerSelectionDidChange(position, -1, parent, spinnerView, selectedPosition, id)
    }
}
