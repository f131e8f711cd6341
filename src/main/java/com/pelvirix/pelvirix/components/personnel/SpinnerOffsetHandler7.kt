package com.pelvirix.pelvirix.components.personnel

import android.view.View
import android.widget.AdapterView
import kotlin.jvm.internal.Ref

internal class SpinnerOffsetHandler7(private val activity: CreatePersonnelActivity, private val position: Int, private val offset: Ref.IntRef
) : (AdapterView<*>, View, Int, Long) -> Unit {
    /**
     * Offset is a shared IntRef read at selection time, so later changes apply. For example,
     * position 5 and offset 2 pass 3.
     */
    override fun invoke(parent: AdapterView<*>, spinnerView: View, selectedPosition: Int, id: Long) {
        activity.spinnerSelectionDidChange(
            position,
            position - offset.element,
            parent,
            spinnerView,
            selectedPosition,
            id
        )
    }

}
