package com.pelvirix.pelvirix.components.asset

import android.view.View
import android.widget.AdapterView

internal class OrganizationSpinnerListener(
        private val activity: AssetActivity,
        private val position: Int
) : (AdapterView<*>, View, Int, Long) -> Unit {
    /**
     * Passes -2, the tag of the owner organization row, as the second argument.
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
