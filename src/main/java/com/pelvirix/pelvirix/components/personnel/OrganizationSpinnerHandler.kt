/*
 * Forwards a selection in the owner organization spinner to the activity, tagged with the row
 * position fixed at construction.
 */
package com.pelvirix.pelvirix.components.personnel

import android.view.View
import android.widget.AdapterView

internal class OrganizationSpinnerHandler(
    private val activity: CreatePersonnelActivity,
    private val position: Int
) : (AdapterView<*>, View, Int, Long) -> Unit {
    override fun invoke(parent: AdapterView<*>, spinnerView: View, selectedPosition: Int, id: Long) {
        // Passes -2, the tag of the owner organization row.
        activity.spinnerSelectionDidChange(position, -2, parent, spinnerView, selectedPosition, id)
    }
}
