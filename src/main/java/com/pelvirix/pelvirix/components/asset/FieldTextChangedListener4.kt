package com.pelvirix.pelvirix.components.asset

import com.pelvirix.pelvirix.views.FieldViewHolder

internal class FieldTextChangedListener4(
        private val activity: AssetActivity,
        private val holder: FieldViewHolder,
        private val position: Int
) : (CharSequence) -> Unit {
    /**
     * The changed text is unused; only the field and the captured position reach the activity.
     */
    override fun invoke(text: CharSequence) {
        activity.textFieldDidChange(holder.field, position)
    }
}
