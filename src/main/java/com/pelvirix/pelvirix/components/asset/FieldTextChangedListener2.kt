package com.pelvirix.pelvirix.components.asset

import com.pelvirix.pelvirix.views.FieldViewHolder

internal class FieldTextChangedListener2(
        private val activity: AssetActivity,
        private val holder: FieldViewHolder,
        private val position: Int
) : (CharSequence) -> Unit {
    /**
     * Text argument unused; reports the holder's current field with the position captured at
     * construction.
     */
    override fun invoke(text: CharSequence) {
        activity.textFieldDidChange(holder.field, position)
    }
}
