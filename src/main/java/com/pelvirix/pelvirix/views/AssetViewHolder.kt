/*
 * Caches the child views of one asset row so a RecyclerView adapter can fill them without repeated
 * lookups. Taps on the edit button go to a callback that can be replaced, and setupColorsForView
 * recolors the row from colors looked up by name. Until setEditActionListener has been called,
 * edit taps do nothing. Every child view is resolved once, when the holder is built from its
 * inflated layout.
 */
package com.pelvirix.pelvirix.views

import android.content.Context
import android.os.Build
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView

import com.pelvirix.pelvirix.R
import com.pelvirix.pelvirix.getColorWithName
import com.pelvirix.pelvirix.setColorFilter

class AssetViewHolder(view: View): RecyclerView.ViewHolder(view) {
    val bgView = view.findViewById<CardView>(R.id.bg_view)
    val imageView = view.findViewById<ImageView>(R.id.image_view)
    val additionalContainer = view.findViewById<LinearLayout>(R.id.additional_container)
    val editAssetIcon = view.findViewById<View>(R.id.edit_asset_icon)
    val typeLabel = view.findViewById<TextView>(R.id.type_label)
    val editAssetLabel = view.findViewById<TextView>(R.id.edit_asset_label)
    val editAssetButton = view.findViewById<Button>(R.id.edit_asset_button)
    val primaryLabel = view.findViewById<TextView>(R.id.parameter_1_label)
    val secondaryLabel = view.findViewById<TextView>(R.id.parameter_2_label)
    val primaryField = view.findViewById<TextView>(R.id.parameter_1_field)
    val secondaryField = view.findViewById<TextView>(R.id.parameter_2_field)
    val stockLevelDiffView = view.findViewById<RelativeLayout>(R.id.stock_level_diff_view)
    val stockLevelView = view.findViewById<LinearLayout>(R.id.stock_level_container)
    val stockLevelLabel = view.findViewById<TextView>(R.id.stock_level_label)
    val stockLevelDiffLabel = view.findViewById<TextView>(R.id.stock_level_diff_field)
    val stockLevelField = view.findViewById<TextView>(R.id.stock_level_field)
    val stockLevelProgressBar = view.findViewById<ProgressBar>(R.id.stock_level_progress_bar)
    val checkInOutView = view.findViewById<LinearLayout>(R.id.check_in_out_container)
    val checkInOutStatusView = view.findViewById<View>(R.id.check_in_out_status_view)
    val checkInOutLabel = view.findViewById<TextView>(R.id.check_in_out_label)
    val checkInOutStatusLabel = view.findViewById<TextView>(R.id.check_in_out_status_label)

    /**
     * Keeping the listener in a field lets the single click listener set in init work for whatever
     * action the holder was last given; null means taps are ignored.
     */
    private var editActionListener: (() -> Unit)? = null

    fun setEditActionListener(listener: () -> Unit) { editActionListener = listener }

    init {
        // clipToOutline exists only from API 21, so older devices skip it and draw the image
        // unclipped.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            imageView.clipToOutline = true
        }

        // The field is read at click time, so the listener current at the tap runs, not the one
        // present at construction.
        editAssetButton.setOnClickListener {
            editActionListener?.invoke()
        }
    }

    /**
     * Each call sets every color again, so calling it on each bind leaves nothing from an earlier
     * use of the holder.
     */
    fun setupColorsForView(context: Context){
        bgView.setCardBackgroundColor(context.getColorWithName("FieldBackground"))

        //assetBackgroundView
        val styleBackground = bgView.background
        // mutate() gives this row its own drawable state, so the filter does not spread to other
        // views whose backgrounds come from the same resource.
        styleBackground?.mutate().setColorFilter(context.getColorWithName("FieldBackground"), null)

        val typeLabelBackground = typeLabel.background
        // The type label is drawn as a badge: brand color behind it and the PrimaryBackground
        // color for its text.
        typeLabelBackground?.mutate().setColorFilter(context.getColorWithName("BrandPrimary"), null)
        typeLabel.setTextColor(context.getColorWithName("PrimaryBackground"))

        primaryLabel.setTextColor(context.getColorWithName("SecondaryText"))
        primaryField.setTextColor(context.getColorWithName("PrimaryText"))

        secondaryLabel.setTextColor(context.getColorWithName("SecondaryText"))
        secondaryField.setTextColor(context.getColorWithName("PrimaryText"))


        stockLevelLabel.setTextColor(context.getColorWithName("SecondaryText"))
        stockLevelField.setTextColor(context.getColorWithName("PrimaryText"))
        stockLevelDiffLabel.setTextColor(context.getColorWithName("White"))

        checkInOutLabel.setTextColor(context.getColorWithName("SecondaryText"))
        checkInOutStatusLabel.setTextColor(context.getColorWithName("PrimaryText"))
    }
}
