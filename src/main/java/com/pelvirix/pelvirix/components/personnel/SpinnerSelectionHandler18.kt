package com.pelvirix.pelvirix.components.personnel

import android.view.View
import android.widget.AdapterView

internal class SpinnerSelectionHandler18(
    private val activity: CreatePersonnelActivity,
    private val position: Int
) : (AdapterView<*>, View, Int, Long) -> Unit {
    override fun invoke(parent: AdapterView<*>, spinnerView: View, selectedPosition: Int, id: Long) {
        // Passes -2 where SpinnerOffsetHandler7 passes position minus offset.
        activity.spinnerSelectionDidChange(position, -2, parent, spinnerView, selectedPosition, id)
    }
}
