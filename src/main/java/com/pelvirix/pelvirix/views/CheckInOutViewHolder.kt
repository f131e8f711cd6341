/*
 * Binds one check-in/out list row held by a RecyclerView. The constructor looks up the card,
 * container, label and two buttons by id, then attaches a click handler to each button once. Each
 * handler calls whatever lambda is stored at that moment, and callers change that lambda through
 * setActionListener and setActivityListener. setupColorsForView applies named theme colours and
 * must be called separately, because the constructor sets no colours.
 */
package com.pelvirix.pelvirix.views

import android.content.Context
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView

import com.pelvirix.pelvirix.R
import com.pelvirix.pelvirix.getColorWithName
import com.pelvirix.pelvirix.setColorFilter

public class CheckInOutViewHolder : RecyclerView.ViewHolder {
    public val bgView: CardView
    private val containerView: LinearLayout
    private val actionLabel: TextView
    public val actionButton: Button
    public val assetActivityButton: Button
    /**
     * Both slots start as null, so a tap before a listener is set does nothing.
     */
    private var actionListener: (() -> Unit)? = null
    private var activityListener: (() -> Unit)? = null

    constructor(view: View) : super(view) {
        bgView = view.findViewById(R.id.bg_view)
        containerView = view.findViewById(R.id.container_view)

        actionLabel = view.findViewById(R.id.action_label)

        actionButton = view.findViewById(R.id.action_button)
        // Registered once here; a later setActionListener replaces the stored lambda without
        // re-registering.
        actionButton.setOnClickListener { this.actionListener?.invoke() }

        assetActivityButton = view.findViewById(R.id.asset_activity_button)
        assetActivityButton.setOnClickListener { this.activityListener?.invoke() }
    }

    public fun getContainerView(): LinearLayout = containerView
    public fun getActionLabel(): TextView = actionLabel

    public fun setActionListener(listener: () -> Unit) { actionListener = listener }
    public fun setActivityListener(listener: () -> Unit) { activityListener = listener }

    public fun setupColorsForView(context: Context) {
        bgView.setCardBackgroundColor(getColorWithName(context, "FieldBackground"))
        // mutate() lets this tint change only this view's drawable, not others that share its
        // state; with no background, null is passed on.
        setColorFilter(bgView.background?.mutate(), getColorWithName(context, "FieldBackground"), null)
        setColorFilter(actionButton.background?.mutate(), getColorWithName(context, "BrandPrimary"), null)

        actionLabel.setTextColor(getColorWithName(context, "White"))
        assetActivityButton.setTextColor(getColorWithName(context, "FieldPlaceholder"))
    }
}
