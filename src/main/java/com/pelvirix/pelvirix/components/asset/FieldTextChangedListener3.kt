package com.pelvirix.pelvirix.components.asset

import com.pelvirix.pelvirix.views.FieldViewHolder

internal class FieldTextChangedListener3(
        private val activity: AssetActivity,
        private val holder: FieldViewHolder,
        private val position: Int
) : (CharSequence) -> Unit {
    /**
     * Ignores the text; sends the holder's current field and the construction-time position to the
     * activity.
     */
    override fun invoke(text: CharSequence) {
        activity.textFieldDidChange(holder.field, position)
    }
}
