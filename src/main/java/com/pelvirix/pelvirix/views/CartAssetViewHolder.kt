/*
 * Binds one cart line, showing asset details plus a quantity editor made of an EditText with down
 * and up buttons, and reports quantity changes through one callback. setViewValue stores the value
 * and position first. After that, the text watcher, the keyboard Done/Next action and the step
 * buttons all compare against lastValue, the text last set or reported, so the callback fires only
 * when the text differs from it. setupColorsForView tints the card, labels, field border and
 * stepper from colors looked up by name.
 */
package com.pelvirix.pelvirix.views

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView

import com.pelvirix.pelvirix.R
import com.pelvirix.pelvirix.getColorWithName
import com.pelvirix.pelvirix.px
import com.pelvirix.pelvirix.setColorFilter

class CartAssetViewHolder(view: View): RecyclerView.ViewHolder(view) {
    val bgView = view.findViewById<CardView>(R.id.bg_view)
    val imageView = view.findViewById<ImageView>(R.id.image_view)
    val additionalContainer = view.findViewById<LinearLayout>(R.id.additional_container)
    val typeLabel = view.findViewById<TextView>(R.id.type_label)
    val primaryLabel = view.findViewById<TextView>(R.id.parameter_1_label)
    val secondaryLabel = view.findViewById<TextView>(R.id.parameter_2_label)
    val primaryField = view.findViewById<TextView>(R.id.parameter_1_field)
    val secondaryField = view.findViewById<TextView>(R.id.parameter_2_field)
    val quantityField = view.findViewById<EditText>(R.id.quantity_field)
    val numericControl = view.findViewById<LinearLayout>(R.id.numeric_control)
    val controlDownIcon = view.findViewById<View>(R.id.control_down_icon)
    val controlUpIcon = view.findViewById<View>(R.id.control_up_icon)
    val controlDivider = view.findViewById<View>(R.id.numeric_control_divider)
    private val numericControlDown = view.findViewById<Button>(R.id.numeric_control_down)
    private val numericControlUp = view.findViewById<Button>(R.id.numeric_control_up)

    /**
     * Position from the last setViewValue call, also copied to quantityField.tag; starts at 0.
     */
    var row = 0
    /**
     * Text last set or reported. It starts empty, so the first text that differs from it reaches
     * the listener.
     */
    var lastValue = ""

    private var textChangedListener: ((CharSequence) -> Unit)? = null

    fun setTextChangedListener(listener: (CharSequence) -> Unit) { textChangedListener = listener }

    /**
     * lastValue is updated before setText, so onTextChanged sees equal text and does not call the
     * listener: binding 5 shows "5" without reporting a change.
     */
    fun setViewValue(value: Int, position: Int) {
        lastValue = value.toString()
        row = position
        quantityField.tag = position
        quantityField.setText(lastValue)
    }

    init {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            imageView.clipToOutline = true
        }


        // Returns true for every action id, so the keyboard's default handling never runs; for
        // Done or Next it reports the text only if it differs from lastValue.
        quantityField.setOnEditorActionListener { v, actionId, event ->
            if(actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NEXT){
                if(quantityField.text.toString() != lastValue){
                    lastValue = quantityField.text.toString()
                    textChangedListener?.invoke(quantityField.text)
                }
            }
            true
        }

        quantityField.addTextChangedListener(object: TextWatcher {
            override fun afterTextChanged(editable: Editable) {

            }

            override fun beforeTextChanged(charSequence: CharSequence, start: Int, count: Int, after: Int) {

            }

            // Runs on every edit, setText calls included. For example, with lastValue "3", typing
            // to "31" sends "31" to the listener and stores it.
            override fun onTextChanged(charSequence: CharSequence, start: Int, before: Int, count: Int) {
                if(charSequence.toString() != lastValue){
                    lastValue = charSequence.toString()
                    textChangedListener?.invoke(charSequence)
                }
            }
        })

        numericControlDown.setOnClickListener {
            handleNumericControlChange(-1)
        }

        numericControlUp.setOnClickListener {
            handleNumericControlChange(1)
        }
    }

    /**
     * Steps the quantity by delta and writes it back with setText, which reaches the listener
     * through the watcher. Text that does not parse as an Int, such as "", "abc" or a number past
     * Int.MAX_VALUE, counts as 1, so up gives 2 and down gives 0.
     */
    private fun handleNumericControlChange(delta: Int){
        val currentText = quantityField.text.toString()
        var intValue: Int
        try{
            intValue = currentText.toInt()
        }
        catch(ex: Exception){
            intValue = 1
        }

        // The floor is 0: at "0", down keeps 0, and setText("0") equals lastValue, so no change is
        // reported; a delta other than ±1 leaves the parsed value unchanged.
        if(delta == -1 && intValue - 1 >= 0){
            intValue -= 1
        }
        else if(delta == 1){
            intValue += 1
        }

        quantityField.setText(intValue.toString())
    }

    fun setupColorsForView(context: Context){
        bgView.setCardBackgroundColor(context.getColorWithName("FieldBackground"))

        //assetBackgroundView
        val styleBackground = bgView.background
        styleBackground?.mutate().setColorFilter(context.getColorWithName("FieldBackground"), null)

        val typeLabelBackground = typeLabel.background
        typeLabelBackground?.mutate().setColorFilter(context.getColorWithName("BrandPrimary"), null)
        typeLabel.setTextColor(context.getColorWithName("PrimaryBackground"))

        primaryLabel.setTextColor(context.getColorWithName("SecondaryText"))
        primaryField.setTextColor(context.getColorWithName("PrimaryText"))

        secondaryLabel.setTextColor(context.getColorWithName("SecondaryText"))
        secondaryField.setTextColor(context.getColorWithName("PrimaryText"))

        // as? yields null when the background is not a GradientDrawable, and then both fill and
        // stroke are skipped.
        val editTextBackground = quantityField.background?.mutate() as? GradientDrawable
        editTextBackground?.setColor(context.getColorWithName("FieldBackground"))
        editTextBackground?.setStroke(1f.px, context.getColorWithName("TertiaryButton"))
        quantityField.setTextColor(context.getColorWithName("PrimaryText"))

        val controlBackground = numericControl.background
        // Each mutate keeps these tints from reaching other views that share the same background
        // resource.
        controlBackground?.mutate().setColorFilter(context.getColorWithName("FieldControl"), null)
        controlDownIcon.background?.mutate().setColorFilter(context.getColorWithName("PrimaryText"), null)
        controlUpIcon.background?.mutate().setColorFilter(context.getColorWithName("PrimaryText"), null)

        controlDivider.setBackgroundColor(context.getColorWithName("FieldControlDecoration"))
    }
}
