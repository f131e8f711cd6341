package com.pelvirix.pelvirix.components.asset

import android.view.View
import android.widget.AdapterView

internal class SpinnerSelectionListener2(
        private val activity: AssetActivity,
        private val position: Int
) : (AdapterView<*>, View, Int, Long) -> Unit {
    /**
     * Always passes -2 as the second argument instead of a value derived from offsets.
     */
    override fun invoke(
            parentView: AdapterView<*>,
            itemView: View,
            index: Int,
            rowId: Long
    ) = activity.spinnerSelectionDidChange(position,
            -2,
            parentView,
            itemView,
            index, rowId
    )
}
