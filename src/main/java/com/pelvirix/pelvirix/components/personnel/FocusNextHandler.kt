/*
 * Wraps the adapter's focusNextField as a no-argument function that passes the activity's
 * recyclerView, the holder's field and the fixed position.
 */
package com.pelvirix.pelvirix.components.personnel

import com.pelvirix.pelvirix.views.FieldViewHolder

internal class FocusNextHandler(
    private val adapter: CreatePersonnelActivity.RecyclerViewAdapter,
    private val activity: CreatePersonnelActivity,
    private val viewHolder: FieldViewHolder,
    private val position: Int
) : () -> Unit {
    override fun invoke() {
        adapter.focusNextField(activity.recyclerView, viewHolder.field, position)
    }
}
