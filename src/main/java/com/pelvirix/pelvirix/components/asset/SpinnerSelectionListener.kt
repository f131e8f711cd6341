package com.pelvirix.pelvirix.components.asset

import android.view.View
import android.widget.AdapterView

internal class SpinnerSelectionListener(
        private val activity: AssetActivity,
        private val position: Int,
        private val offset: () -> Int,
        private val checkInOffset: Int
) : (AdapterView<*>, View, Int, Long) -> Unit {
    /**
     * offset is called at selection time, not at construction. Example: position 7, offset() 2,
     * checkInOffset 1 passes 4 as the second argument.
     */
    override fun invoke(
            parentView: AdapterView<*>,
            itemView: View,
            index: Int,
            rowId: Long
    )
            = activity.spinnerSelectionDidChange(
            position,
            position - offset() - checkInOffset,
            parentView,
            itemView,
            index,
            rowId
    )
}
