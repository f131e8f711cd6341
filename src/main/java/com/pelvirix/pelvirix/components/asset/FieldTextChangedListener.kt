/*
 * Calls textFieldDidChange on each text change and ignores the new text. holder.field is read at
 * that moment, while the position is fixed at construction.
 */
package com.pelvirix.pelvirix.components.asset

import com.pelvirix.pelvirix.views.FieldViewHolder

internal class FieldTextChangedListener(
        private val activity: AssetActivity,
        private val holder: FieldViewHolder,
        private val position: Int
) : (CharSequence) -> Unit {
    override fun invoke(text: CharSequence) {
        activity.textFieldDidChange(holder.field, position)
    }
}
