/*
 * Screen where the user either enters a demo code or picks guest mode, and then moves on to the
 * main tab screen. onCreate binds the views and sends clicks, focus changes, edits and the
 * keyboard's done action to either beginDemo or hideAlert. beginDemo checks the code, disables the
 * start button while a request runs and calls WebUtilities.startDemoWithCode. Its callback then
 * opens the demo, asks whether to continue as a guest, or shows a general alert. showAlert and
 * hideAlert share errorIsPresented, so each banner animation runs only when that state changes.
 */
package com.pelvirix.pelvirix.components.entry

import android.app.AlertDialog
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.animation.Animation
import android.view.animation.Transformation
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout

import com.pelvirix.pelvirix.AppDelegate
import com.pelvirix.pelvirix.R
import com.pelvirix.pelvirix.displayGeneralAlert
import com.pelvirix.pelvirix.getColorWithName
import com.pelvirix.pelvirix.hideKeyboard
import com.pelvirix.pelvirix.setColorFilter
import com.pelvirix.pelvirix.components.main.MainTabActivity
import com.pelvirix.pelvirix.components.shared.BaseActivity
import com.pelvirix.pelvirix.utilities.WebUtilities

/**
 * The activity is its own click listener, so a single onClick dispatches all four registered views
 * by their id.
 */
class DemoActivity : BaseActivity(), View.OnClickListener {

    private var errorView: RelativeLayout? = null
    private var errorInnerView: CardView? = null
    private var instructionLabel: TextView? = null
    private var errorLabel: TextView? = null
    private var codeField: EditText? = null
    private var codeFieldContainer: CardView? = null
    private var startDemoButtonContainer: CardView? = null
    private var tryGuestButton: Button? = null
    private var startDemoButton: Button? = null
    private var loginButton: Button? = null
    private var logoHolder: LinearLayout? = null
    private var logoInnerHolder: ConstraintLayout? = null
    private var progressIndicator: ProgressBar? = null
    /**
     * showAlert returns early when this is true and hideAlert returns early when it is false, so
     * repeated calls (one per keystroke, say) don't restart an animation.
     */
    private var errorIsPresented = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_demo)

        bgView = findViewById(R.id.bg_view)
        errorView = findViewById(R.id.error_view)
        errorInnerView = findViewById(R.id.error_inner_view)
        codeFieldContainer = findViewById(R.id.code_field_container)
        startDemoButtonContainer = findViewById(R.id.start_demo_button_container)
        instructionLabel = findViewById(R.id.instruction_label)
        errorLabel = findViewById(R.id.error_label)
        codeField = findViewById(R.id.code_field)
        tryGuestButton = findViewById(R.id.try_guest_button)
        startDemoButton = findViewById(R.id.start_demo_button)
        loginButton = findViewById(R.id.log_in_button)
        progressIndicator = findViewById(R.id.progress_indicator)

        // Set action listeners...
        bgView?.setOnClickListener(this)
        tryGuestButton?.setOnClickListener(this)
        startDemoButton?.setOnClickListener(this)
        loginButton?.setOnClickListener(this)

        // A focus change in either direction dismisses the error banner.
        codeField?.onFocusChangeListener = View.OnFocusChangeListener { _, _ ->  hideAlert() }
        codeField?.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(charSequence: CharSequence, start: Int, count: Int, after: Int) {
            }

            // Every edit clears a shown error, so the banner leaves as soon as the user starts
            // correcting the code.
            override fun onTextChanged(charSequence: CharSequence, start: Int, before: Int, count: Int) {
                hideAlert()
            }

            override fun afterTextChanged(editable: Editable) {
            }
        })

        // Start the demo when the keyboard's done action is used
        codeField?.setOnEditorActionListener { _, actionId, keyEvent ->
            if (keyEvent == null) {
                // A null keyEvent means the IME sent the action, not a hardware key event; only
                // IME_ACTION_DONE starts a non-guest demo.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    beginDemo(false)
                }
            }
            // Returning false leaves the action unconsumed, so the editor's default handling still
            // runs.
            false
        }
    }

    override fun onClick(v: View) {
        when(v.id) {
            R.id.bg_view -> areaTapped()
            R.id.try_guest_button -> beginDemo(true)
            R.id.start_demo_button -> beginDemo(false)
            // back() also plays the slide-right transition that mirrors the forward one in
            // setupDemo.
            R.id.log_in_button -> { this.back() }
        }
    }

    private fun beginDemo(isGuest: Boolean) {
        // The guest button and the keyboard's done action also come here, so a request already
        // running (start button disabled) is not started again.
        if (startDemoButton?.isEnabled == false) return

        this.hideKeyboard()
        this.currentFocus?.clearFocus()
        hideAlert()

        // The button is disabled before the code is checked, so every early return must enable it
        // again, as the empty-code branch does.
        startDemoButton?.isEnabled = false

        val code = codeField?.text.toString()

        // Guests skip this check. For example, "  \t" is not empty but is empty once all
        // whitespace is removed, so it still gets the prompt.
        if(!isGuest && (code.isEmpty() || code.replace("\\s".toRegex(), "").isEmpty())) {
            showAlert("Please Enter Your Demo Code")
            startDemoButton?.isEnabled = true

            return
        }

        progressIndicator?.visibility = View.VISIBLE
        // The label is blanked so the spinner shows over the button while the request runs.
        startDemoButton?.text = ""

        // Kept as the Context for the dialog built inside the callback.
        val activity = this

        // The callback first restores the spinner, the button state and the label whatever the
        // outcome, so every branch below leaves the button usable.
        WebUtilities.startDemoWithCode(this, code) {demo ->
            progressIndicator?.visibility = View.INVISIBLE
            startDemoButton?.isEnabled = true
            startDemoButton?.text = resources.getString(R.string.demo_start_demo_button)

            val appName = resources.getString(R.string.app_name)

            if(demo != null) {
                // A result with no "code" entry is treated as an unmatched code. A non-guest user
                // is asked whether to go on as a guest with the returned map, while a guest goes
                // straight on.
                if (demo["code"] == null) {
                    if (!isGuest) {
                        val alertBuilder = AlertDialog.Builder(activity)
                                .setCancelable(false)

                        alertBuilder.setTitle("$appName Demo")
                        alertBuilder.setMessage("We're Having Trouble Finding the Code You Entered. Do You Want To Continue as a Guest?")
                        // Continuing passes the same demo map that lacked a code.
                        alertBuilder.setPositiveButton("Continue") { _, _ ->
                            setupDemo(demo)
                        }
                        alertBuilder.setNegativeButton("Cancel") { dialog, _ ->
                            dialog.cancel()
                        }
                        val alert = alertBuilder.create()

                        alert.show()
                    } else {
                        setupDemo(demo)
                    }
                } else {
                    setupDemo(demo)
                }
            } else {
                // With no result there is no navigation, so the user stays here and can try again.
                displayGeneralAlert(activity, "$appName Demo", "We're Having Trouble Finding the Code You Entered. Please Try Again.")
            }
        }
    }

    /**
     * Stores any demo parameters on AppDelegate, empties the field and opens MainTabActivity. This
     * activity is not finished, so going back returns here with an empty field.
     */
    private fun setupDemo(demo: Map<String, Any>?) {
        if(demo != null) {
            AppDelegate.instance.setDemoParameters(demo)
        }

        codeField?.setText("")

        startActivity(Intent(this, MainTabActivity::class.java))
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)
    }

    /**
     * A background tap runs the base behaviour and then dismisses the error banner.
     */
    override fun areaTapped() {
        super.areaTapped()
        hideAlert()
    }

    private fun showAlert(text: String) {
        if(!errorIsPresented) {
            errorIsPresented = true

            errorLabel?.text = text
            errorLabel?.setTextColor(getColorWithName("Red"))

            val errorAnim = object : Animation() {
                // originalMargin is read once, when the animation object is created. After a hide
                // it holds the negative margin that hideAlert left.
                var params = errorView!!.layoutParams as ConstraintLayout.LayoutParams
                // Margin captured when the animation is created, animated down to zero
                var originalMargin = params.bottomMargin

                override fun applyTransformation(interpolatedTime: Float, t: Transformation) {
                    val container = errorView?.layoutParams as ConstraintLayout.LayoutParams
                    // Example: after a hide the margin is -80, so it is -40 at interpolatedTime
                    // 0.5 and 0 at 1.0, which slides the banner back into place.
                    container.bottomMargin = (originalMargin - (originalMargin * interpolatedTime)).toInt()

                    // The params are assigned back so the view lays itself out again with the new
                    // margin.
                    errorView!!.layoutParams = container
                }
            }
            // The animation takes 250 ms, and fillAfter keeps its final frame.
            errorAnim.duration = 250
            errorAnim.fillAfter = true

            errorView?.startAnimation(errorAnim)
        }
    }

    private fun hideAlert() {
        if(errorIsPresented) {
            errorIsPresented = false

            val errorHideAnim = object : Animation() {
                override fun applyTransformation(interpolatedTime: Float, t: Transformation) {
                    val container = errorView?.layoutParams as ConstraintLayout.LayoutParams
                    // The hide always starts from margin 0. Example: for a view 80 high the margin
                    // is -40 halfway and -80 at the end, which moves the banner out by its own
                    // height.
                    container.bottomMargin = (-errorView!!.height * interpolatedTime).toInt()

                    errorView!!.layoutParams = container
                }
            }
            errorHideAnim.duration = 250
            errorHideAnim.fillAfter = true

            errorView?.startAnimation(errorHideAnim)
        }
    }

    override fun back() {
        super.back()
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right)
    }

    /**
     * Every color is looked up by name, so the theme values live outside this class.
     */
    override fun setupColorsForView() {
        super.setupColorsForView()

        val window = this.window

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.statusBarColor = getColorWithName("AuthBackground")
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Clearing the light-status-bar flag stops the status bar icons from being drawn dark
            // over the AuthBackground color.
            window.decorView.systemUiVisibility = window.decorView.systemUiVisibility and
                    View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR.inv()
        }

        bgView?.setBackgroundColor(getColorWithName("AuthBackground"))
        errorInnerView?.setCardBackgroundColor(getColorWithName("PrimaryButtonBackground"))
        codeFieldContainer?.setCardBackgroundColor(getColorWithName("FieldBackground"))
        startDemoButtonContainer?.setCardBackgroundColor(getColorWithName("PrimaryButtonBackground"))
        // mutate() gives this view its own drawable state, so the filter doesn't change other
        // views that share the same drawable.
        errorInnerView?.background?.mutate().setColorFilter(getColorWithName("PrimaryButtonBackground"), null)

        logoHolder?.setBackgroundColor(getColorWithName("AuthBackground"))
        logoInnerHolder?.setBackgroundColor(getColorWithName("AuthBackground"))

        errorLabel?.setTextColor(getColorWithName("Red"))

        codeField?.background?.mutate().setColorFilter(getColorWithName("FieldBackground"), null)
        codeField?.setTextColor(getColorWithName("PrimaryText"))
        codeField?.setHintTextColor(getColorWithName("FieldPlaceholder"))

        startDemoButton?.background?.mutate().setColorFilter(getColorWithName("PrimaryButtonBackground"), null)
        loginButton?.setTextColor(getColorWithName("PrimaryButton"))
        tryGuestButton?.setTextColor(getColorWithName("PrimaryButton"))

        progressIndicator?.indeterminateDrawable?.mutate().setColorFilter(getColorWithName("BrandPrimary"), null)

        instructionLabel?.setTextColor(getColorWithName("AuthInstructionText"))
    }
}
