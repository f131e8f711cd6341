/*
 * A RecyclerView row holder that shows one form field, either as a free-text EditText or as a
 * Spinner, with optional up and down buttons that step a number. The mode is chosen once in init
 * from isSpinner, and init also wires the listeners that pass IME next/done actions, text edits
 * and spinner picks to callbacks the owner sets through the setters. Edits and picks reach those
 * callbacks only when the value differs from lastValue, which setViewValue seeds before writing
 * text, so a bound value is not echoed back as a change. The label works as a floating hint:
 * updateFieldLabel and animateHint move it between a large lowered place for an empty field and a
 * small raised place when a value is shown.
 */
package com.pelvirix.pelvirix.views

import android.animation.ObjectAnimator
import android.content.Context
import android.graphics.Typeface
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.animation.Animation
import android.view.animation.Transformation
import android.view.inputmethod.EditorInfo
import android.widget.AdapterView
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.RecyclerView

import com.pelvirix.pelvirix.R
import com.pelvirix.pelvirix.getColorWithName
import com.pelvirix.pelvirix.px
import com.pelvirix.pelvirix.setColorFilter

/**
 * isSpinner and showNumericControl are read in init to pick which views show and which listeners
 * are attached, so changing them later does not rewire the holder; numericIsDouble picks decimal
 * or whole-number stepping.
 */
class FieldViewHolder(view: View, ctx: Context, var isSpinner: Boolean, private var showNumericControl: Boolean, private var numericIsDouble: Boolean = false) : RecyclerView.ViewHolder(view) {
    val bgView: CardView = view.findViewById(R.id.bg_view)
    val numericControl: LinearLayout = view.findViewById(R.id.numeric_control)
    val controlDownIcon: View = view.findViewById(R.id.control_down_icon)
    val controlUpIcon: View = view.findViewById(R.id.control_up_icon)
    val controlDivider: View = view.findViewById(R.id.numeric_control_divider)
    val field: EditText = view.findViewById(R.id.field)
    var spinner: Spinner = view.findViewById(R.id.spinner)
    val label: TextView = view.findViewById(R.id.label)
    val numericControlDown: Button = view.findViewById(R.id.numeric_control_down)
    val numericControlUp: Button = view.findViewById(R.id.numeric_control_up)

    /**
     * Assigned from ctx in init and used for the fonts and named colors below.
     */
    val context: Context

    /**
     * Each callback stays null until its setter runs, and events that come before that are
     * dropped.
     */
    private var fieldActionListener: (() -> Unit)? = null
    private var textChangedListener: ((CharSequence) -> Unit)? = null
    private var spinnerChangedListener: ((AdapterView<*>, View, Int, Long) -> Unit)? = null

    fun setFieldActionListener(listener: () -> Unit) { fieldActionListener = listener }
    fun setTextChangedListener(listener: (CharSequence) -> Unit) { textChangedListener = listener }
    fun setSpinnerChangedListener(listener: (AdapterView<*>, View, Int, Long) -> Unit) { spinnerChangedListener = listener }

    /**
     * Set together with field.tag by setViewValue from the bound position.
     */
    var row: Int = 0
    /**
     * Shared by the text watcher, the spinner listener and setViewValue as the last value seen, so
     * a repeat of the same value triggers no callback.
     */
    var lastValue: String = ""

    init {
        context = ctx

        // In spinner mode the EditText is disabled as well as hidden, so it cannot take focus or
        // bring up the keyboard.
        if (isSpinner) {
            field.isFocusableInTouchMode = false
            field.isFocusable = false
            field.isClickable = false
            field.isEnabled = false
            field.visibility = View.GONE
            spinner.visibility = View.VISIBLE
        } else {
            field.isFocusableInTouchMode = true
            field.isFocusable = true
            field.isClickable = true
            field.isEnabled = true
            field.visibility = View.VISIBLE
            spinner.visibility = View.GONE
        }

        if (showNumericControl) {
            numericControl.visibility = View.VISIBLE
        } else {
            numericControl.visibility = View.GONE
        }

        if (!isSpinner) {
            // The label moves only while the text is empty: gaining focus raises it and losing
            // focus lowers it, while a field with text keeps it raised.
            field.setOnFocusChangeListener { view: View, hasFocus: Boolean ->
                if (hasFocus) {
                    if (field.text.isEmpty()) {
                        animateHint(false)
                    }
                } else {
                    if (field.text.isEmpty()) {
                        animateHint(true)
                    }
                }
            }
        }

        if (!isSpinner) {
            // The lambda yields true for every action id, not only next and done, so each editor
            // action is reported as consumed.
            field.setOnEditorActionListener {v, actionId, event ->
                if ((actionId == EditorInfo.IME_ACTION_NEXT) || (actionId == EditorInfo.IME_ACTION_DONE)) {
                    fieldActionListener?.invoke()
                }
                // Return true if you have consumed the action, else false.
                true
            }
        }

        if (!isSpinner) {
            field.addTextChangedListener(object: TextWatcher {
                override fun afterTextChanged(editable: Editable) {
                }

                override fun beforeTextChanged(charSequence: CharSequence, start: Int, count: Int, after: Int) {
                }

                override fun onTextChanged(charSequence: CharSequence, start: Int, before: Int, count: Int) {
                    // For example, after setViewValue("5") the setText of "5" matches lastValue
                    // and fires nothing, while typing to "56" stores and reports "56".
                    if (charSequence.toString() != lastValue) {
                        lastValue = charSequence.toString()
                        textChangedListener?.invoke(charSequence)
                    }
                }
            })
        }

        if (isSpinner) {
            spinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(parent: AdapterView<*>, selectedView: View?, pos: Int, id: Long) {
                    // A call with no view (the spinner has not laid out the selected row) has
                    // no shown text to read and is skipped.
                    if (selectedView == null) return
                    // The selected row's layout must hold a TextView with the id label, because
                    // the cast fails when the lookup finds nothing.
                    val fieldValue = parent.findViewById<View>(R.id.label) as TextView
                    var value: String
                    if (spinner.selectedItem != null) {
                        value = fieldValue.text.toString()
                    } else {
                        value = ""
                    }

                    // With no selected item the shown text is made transparent, so the field looks
                    // empty.
                    if (spinner.selectedItem != null) {
                        fieldValue.setTextColor(getColorWithName(context, "PrimaryText"))
                    } else {
                        fieldValue.setTextColor(
                            ResourcesCompat.getColor(
                                context.resources,
                                android.R.color.transparent,
                                null
                            )
                        )
                    }

                    if (value != lastValue) {
                        // The label moves only when the value changes between empty and non-empty:
                        // "" to "Yes" raises it with animation, but "Yes" to "No" leaves it as it
                        // is.
                        if ((lastValue.isEmpty() && value.isNotEmpty()) || (lastValue.isNotEmpty() && value.isEmpty())) {
                            updateFieldLabel(true)
                        }
                        lastValue = value
                        // lastValue is updated before the callback, so a callback that reads this
                        // holder sees the new value.
                        spinnerChangedListener?.invoke(parent, selectedView, pos, id)
                    }
                }

                override fun onNothingSelected(parent: AdapterView<*>) {
                }
            }
        }

        if (showNumericControl) {
            numericControlDown.setOnClickListener {
                handleNumericControlChange(-1)
            }

            numericControlUp.setOnClickListener {
                handleNumericControlChange(1)
            }
        }
    }

    /**
     * lastValue is set before setText, so the text watcher sees no change and textChangedListener
     * is not called for the bound value. In spinner mode the hidden EditText is cleared and
     * lastValue alone holds the value that later picks are compared against.
     */
    fun setViewValue(value: String, position: Int) {
        lastValue = value
        row = position
        field.tag = position

        if (!isSpinner) {
            field.setText(value)
        } else {
            field.setText("")
        }
    }

    /**
     * Text that is empty or does not parse counts as 0, and a step down is taken only when the
     * result stays at zero or above: "3" down gives 2, "0" down stays 0, and "" up gives 1. The
     * setText call passes through the text watcher, so textChangedListener is called whenever the
     * written text differs from lastValue.
     */
    private fun handleNumericControlChange(direction: Int) {
        var value = field.text.toString()
        // Decimal mode writes two places, so "2" stepped up is written as "3.00".
        if (numericIsDouble) {
            var number = 0.0
            try {
                number = value.toDouble()
            } catch (error: java.lang.Exception) {
            }

            // Values under 1 are not decremented. For example, 0.5 stepped down stays 0.5 and is
            // written back with two decimals, with a point whatever the locale, as toDouble reads
            // it.
            if (direction == -1 && (number - 1) >= 0) {
                number -= 1.0
            } else if  (direction == 1) {
                number += 1.0
            }

            // Read before setText: the label animates up only when the field was empty before the
            // step, and is otherwise placed directly.
            val animate = (field.text.toString().isEmpty())
            value = String.format(java.util.Locale.ROOT, "%.2f", number)
            field.setText(value)

            updateFieldLabel(animate)
        } else {
            // Whole-number mode: "abc" is read as 0, so stepping up writes "1".
            var number = 0
            try {
                number = value.toInt()
            } catch (error: java.lang.Exception) {
            }

            if (direction == -1 && (number - 1) >= 0) {
                number -= 1
            } else if  (direction == 1) {
                number += 1
            }

            val animate = (field.text.toString().isEmpty())
            value = number.toString()
            field.setText(value)

            updateFieldLabel(animate)
        }
    }

    /**
     * A value counts as present when text mode has non-empty text or spinner mode has a selected
     * item. With animate, the move is handed to animateHint; without it, the end state is set at
     * once (14.px margin, semibold bold at 13 for raised, and 24.px margin, medium normal at 19
     * for lowered), which matches the end points of animateHint.
     */
    fun updateFieldLabel(animate: Boolean) {
        // In spinner mode this is always false, whatever the hidden EditText holds.
        val hasText = (!isSpinner && field.text.isNotEmpty())
        if (hasText || (isSpinner && spinner.selectedItem != null)) {
            if (animate) {
                animateHint(false)
            } else {
                val labelLayout: ConstraintLayout.LayoutParams = label.layoutParams as ConstraintLayout.LayoutParams
                labelLayout.topMargin = 14.px
                label.layoutParams = labelLayout

                val typeface = ResourcesCompat.getFont(context, R.font.brand_font_semibold)
                label.typeface = Typeface.create(typeface, Typeface.BOLD)
                label.textSize = 13.0f
            }
        } else {
            if (animate) {
                animateHint(true)
            } else {
                val labelLayout: ConstraintLayout.LayoutParams = label.layoutParams as ConstraintLayout.LayoutParams
                labelLayout.topMargin = 24.px
                label.layoutParams = labelLayout

                val typeface = ResourcesCompat.getFont(context, R.font.brand_font_medium)
                label.typeface = Typeface.create(typeface, Typeface.NORMAL)
                label.textSize = 19.0f
            }
        }
    }

    /**
     * isEmpty true lowers the label, with its margin going from 14.px to 24.px and its size from
     * 13 to 19; false does the reverse. The typeface changes at once, and the size and margin each
     * change over 200 ms.
     */
    fun animateHint(isEmpty:Boolean) {
        if (isEmpty) {
            val typeface = ResourcesCompat.getFont(context, R.font.brand_font_medium)
            label.typeface = Typeface.create(typeface, Typeface.NORMAL)

            val startMargin = 14.px
            val endMargin = 24.px
            val textSize = 13.0f
            val endSize = 19.0f

            // Animate the text size
            val anim = ObjectAnimator.ofFloat(label, "textSize", textSize, endSize)
            anim.duration = 200
            anim.start()

            // Animate the label position
            val animation = object : Animation() {
                override fun applyTransformation(interpolatedTime: Float, t: Transformation?) {
                    val layoutParams: ConstraintLayout.LayoutParams = label.layoutParams as ConstraintLayout.LayoutParams

                    // The margin moves in a straight line by interpolatedTime: at 0.5 it is the
                    // midpoint of the start and end margins, cut to an Int by toInt.
                    val animationValue = startMargin + ((endMargin - startMargin) * interpolatedTime)
                    layoutParams.topMargin = animationValue.toInt()

                    label.layoutParams = layoutParams
                }
            }

            animation.duration = 200
            // The end margin stays in the layout params. A kept animation would set it again on
            // every draw, over a margin that updateFieldLabel sets later.
            animation.fillAfter = false
            label.startAnimation(animation)
        } else {
            // Mirror of the branch above, raising the label to the small bold style.
            val typeface = ResourcesCompat.getFont(context, R.font.brand_font_semibold)
            label.typeface = Typeface.create(typeface, Typeface.BOLD)

            val startMargin = 24.px
            val endMargin = 14.px
            val textSize = 19.0f
            val endSize = 13.0f

            // Animate the text size
            val anim = ObjectAnimator.ofFloat(label, "textSize", textSize, endSize)
            anim.duration = 200
            anim.start()

            // Animate the label position
            val animation = object : Animation() {
                override fun applyTransformation(interpolatedTime: Float, t: Transformation?) {
                    val layoutParams: ConstraintLayout.LayoutParams = label.layoutParams as ConstraintLayout.LayoutParams

                    val animationValue = startMargin + ((endMargin - startMargin) * interpolatedTime)
                    layoutParams.topMargin = animationValue.toInt()

                    label.layoutParams = layoutParams
                }
            }

            animation.duration = 200
            // The end margin stays in the layout params. A kept animation would set it again on
            // every draw, over a margin that updateFieldLabel sets later.
            animation.fillAfter = false
            label.startAnimation(animation)
        }
    }

    /**
     * Uses the context passed in, not the stored one. Each drawable is mutated before it is tinted
     * so the color filter does not spread to other views that share the same drawable state.
     */
    fun setupColorsForView(context: Context) {
        bgView.setCardBackgroundColor(getColorWithName(context, "FieldBackground"))
        setColorFilter(
            bgView.background?.mutate(),
            getColorWithName(context, "FieldBackground"),
            null
        )

        label.setTextColor(getColorWithName(context, "FieldPlaceholder"))
        field.setTextColor(getColorWithName(context, "PrimaryText"))

        setColorFilter(
            spinner.popupBackground?.mutate(),
            getColorWithName(context, "FieldBackground"),
            null
        )

        setColorFilter(
            numericControl.background?.mutate(),
            getColorWithName(context, "FieldControl"),
            null
        )

        setColorFilter(
            controlDownIcon.background?.mutate(),
            getColorWithName(context, "PrimaryText"),
            null
        )

        setColorFilter(
            controlUpIcon.background?.mutate(),
            getColorWithName(context, "PrimaryText"),
            null
        )

        controlDivider.setBackgroundColor(getColorWithName(context, "FieldControlDecoration"))
    }
}
