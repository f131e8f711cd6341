/*
 * Turns text-change events into calls to the activity's textFieldDidChange with the bound field
 * and position; the new text itself is not passed on.
 */
package com.pelvirix.pelvirix.components.personnel

import com.pelvirix.pelvirix.views.FieldViewHolder

internal class TextChangeHandler(private val activity: CreatePersonnelActivity, private val viewHolder: FieldViewHolder, private val position: Int) : (CharSequence) -> Unit {
    override fun invoke(it: CharSequence) {
        activity.textFieldDidChange(viewHolder.field, position)
    }
}
