package com.pelvirix.pelvirix.components.personnel

import com.pelvirix.pelvirix.views.FieldViewHolder

/**
 * Reports edits to the activity with this row's position fixed at construction.
 */
class EnumerateTextChanged(private val activity: CreatePersonnelActivity, private val holder: FieldViewHolder, private val position: Int ): Function1<CharSequence, Unit> {
    override fun invoke(text: CharSequence) {
        activity.textFieldDidChange(holder.field, position)
    }

}
