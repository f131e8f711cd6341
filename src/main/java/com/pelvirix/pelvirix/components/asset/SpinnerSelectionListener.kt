/*
 * Forwards spinner selections to spinnerSelectionDidChange with the raw position first and,
 * second, the position minus both offsets. OrganizationSpinnerListener instead always passes -2,
 * so here the second value shifts with the row.
 */
package com.pelvirix.pelvirix.components.asset

import android.view.View
import android.widget.AdapterView

internal class SpinnerSelectionListener(
        private val activity: AssetActivity,
        private val position: Int,
        private val offset: Int,
        private val checkInOffset: Int
) : (AdapterView<*>, View, Int, Long) -> Unit {
    /**
     * Example: position 7, offset 2 and checkInOffset 1 pass 4 as the second argument.
     */
    override fun invoke(
            parentView: AdapterView<*>,
            itemView: View,
            index: Int,
            rowId: Long
    )
            = activity.spinnerSelectionDidChange(
            position,
            position - offset - checkInOffset,
            parentView,
            itemView,
            index,
            rowId
    )
}
