package com.pelvirix.pelvirix.components.personnel

import android.view.View
import android.widget.AdapterView

internal class SpinnerSelectionHandler3(
    private val activity: CreatePersonnelActivity,
    private val position: Int
) : (AdapterView<*>, View, Int, Long) -> Unit {
    override fun invoke(
        parent: AdapterView<*>,
        spinnerView: View,
        selectedPosition: Int,
        id: Long
    ) {
        // Second argument is always -1 here, not derived from position.
        activity.spinnerSelectionDidChange(position, -1, parent, spinnerView, selectedPosition, id)
    }
}
