/*
 * A RelativeLayout row for a checked-out item. Each constructor inflates view_checked_out_row into
 * itself, looks up the title, subtitle and detail labels, the divider and the check-in button,
 * applies named colours, and then wires the button to a replaceable listener slot. Callers fill
 * the labels through the getters and supply the check-in action through setCheckInActionListener.
 * setupColorsForView can be called again to repaint with another Context.
 */
package com.pelvirix.pelvirix.views

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.RelativeLayout
import android.widget.TextView

import com.pelvirix.pelvirix.R
import com.pelvirix.pelvirix.getColorWithName
import com.pelvirix.pelvirix.setColorFilter

public class CheckedOutRow : RelativeLayout {
    /**
     * Assigned in both constructors before setupColorsForView runs; reading one earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var titleLabel: TextView
    private lateinit var subtitleLabel: TextView
    private lateinit var detailLabel: TextView

    private lateinit var dividerView: View
    private lateinit var checkInButton: Button

    /**
     * Starts as null, so a tap before setCheckInActionListener does nothing.
     */
    private var checkInActionListener: (() -> Unit)? = null

    /**
     * The four-argument RelativeLayout constructor needs API level 21 or higher.
     */
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) : super(context, attrs, defStyleAttr, defStyleRes) {
        // With attachToRoot true, the layout's views become children of this row, so
        // this.findViewById below finds them.
        LayoutInflater.from(this.getContext()).inflate(R.layout.view_checked_out_row, this, true)
        this.titleLabel = this.findViewById(R.id.title_label)
        this.subtitleLabel = this.findViewById(R.id.subtitle_label)
        this.detailLabel = this.findViewById(R.id.detail_label)
        this.dividerView = this.findViewById(R.id.divider_view)
        this.checkInButton = this.findViewById(R.id.check_in_button)

        // This must follow every findViewById above, because setupColorsForView reads all five
        // lateinit fields.
        this.setupColorsForView(context)

        this.checkInButton.setOnClickListener { this.checkInActionListener?.invoke() }
    }

    /**
     * Delegates to the three-argument super constructor with no attributes, then repeats the same
     * setup steps in the same order.
     */
    constructor(context: Context) : super(context, null, 0) {
        LayoutInflater.from(this.getContext()).inflate(R.layout.view_checked_out_row, this, true)
        this.titleLabel = this.findViewById(R.id.title_label)
        this.subtitleLabel = this.findViewById(R.id.subtitle_label)
        this.detailLabel = this.findViewById(R.id.detail_label)
        this.dividerView = this.findViewById(R.id.divider_view)
        this.checkInButton = this.findViewById(R.id.check_in_button)

        this.setupColorsForView(context)

        this.checkInButton.setOnClickListener { this.checkInActionListener?.invoke() }
    }

    public fun getTitleLabel(): TextView = titleLabel
    public fun getSubtitleLabel(): TextView = subtitleLabel
    public fun getDetailLabel(): TextView = detailLabel

    public fun setCheckInActionListener(listener: () -> Unit) { checkInActionListener = listener }

    public fun setupColorsForView(context: Context) {
        this.setBackgroundColor(getColorWithName(context, "FieldBackground"))

        this.titleLabel.setTextColor(getColorWithName(context, "PrimaryText"))
        this.subtitleLabel.setTextColor(getColorWithName(context, "SecondaryText"))

        this.detailLabel.setTextColor(getColorWithName(context, "White"))
        // mutate() limits the tint to this label's own drawable, so the badge colour does not
        // spread to other views that share the resource.
        setColorFilter(detailLabel.background?.mutate(), getColorWithName(context, "BrandPrimary"), null)

        this.dividerView.setBackgroundColor(getColorWithName(context, "FieldPlaceholder"))

        this.checkInButton.setTextColor(getColorWithName(context, "White"))
        setColorFilter(this.checkInButton.background?.mutate(), getColorWithName(context, "BrandPrimary"), null)
    }
}
