package com.pelvirix.pelvirix.components.asset

import com.pelvirix.pelvirix.views.FieldViewHolder

internal class FieldTextChangedListener5(
        private val activity: AssetActivity,
        private val holder: FieldViewHolder,
        private val position: Int
) : (CharSequence) -> Unit {
    /**
     * Text is ignored; the activity gets the holder's field and the position fixed when built.
     */
    override fun invoke(text: CharSequence) {
        activity.textFieldDidChange(holder.field, position)
    }
}
