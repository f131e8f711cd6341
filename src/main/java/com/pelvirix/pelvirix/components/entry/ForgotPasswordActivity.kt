/*
 * Screen that takes an email address and asks for a password-reset email to be sent to it. The
 * send button or the keyboard's Done action runs beginForgotPassword, which checks the text
 * locally, then calls ValidationUtilities.validateEmail and, only if both flags it returns are
 * true, WebUtilities.beginPasswordResetWithEmail. On success it shows a message and closes the
 * screen two seconds later. showAlert and hideAlert share the errorIsPresented flag and slide
 * errorView by animating its bottom margin. Typing, a focus change or a background tap hides the
 * alert, and setupColorsForView colours every view from named colours.
 */
package com.pelvirix.pelvirix.components.entry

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
import android.os.Handler

import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout

import com.pelvirix.pelvirix.R
import com.pelvirix.pelvirix.getColorWithName
import com.pelvirix.pelvirix.hideKeyboard
import com.pelvirix.pelvirix.setColorFilter
import com.pelvirix.pelvirix.components.shared.BaseActivity
import com.pelvirix.pelvirix.utilities.ValidationUtilities
import com.pelvirix.pelvirix.utilities.WebUtilities

import java.util.regex.Pattern

class ForgotPasswordActivity : BaseActivity(), View.OnClickListener {
    /**
     * Lets showAlert and hideAlert animate only when the state really changes; a second showAlert
     * while one is shown keeps the earlier text.
     */
    private var errorIsPresented = false
    private var errorView: RelativeLayout? = null
    private var emailFieldContainer: CardView? = null
    private var errorInnerView: CardView? = null
    private var sendLinkButtonContainer: CardView? = null
    private var instructionLabel: TextView? = null
    private var errorLabel: TextView? = null
    private var emailField: EditText? = null
    private var logoHolder: LinearLayout? = null
    private var logoInnerHolder: ConstraintLayout? = null

    var progressIndicator: ProgressBar? = null
    var sendLinkButton: Button? = null
    private var loginButton: Button? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_forgot_password)

        // Get views
        bgView = findViewById(R.id.bg_view)
        errorView = findViewById(R.id.error_view)
        errorInnerView = findViewById(R.id.error_inner_view)
        emailFieldContainer = findViewById(R.id.email_field_container)
        sendLinkButtonContainer = findViewById(R.id.send_link_button_container)
        instructionLabel = findViewById(R.id.instruction_label)
        errorLabel = findViewById(R.id.error_label)
        emailField = findViewById(R.id.email_field)
        sendLinkButton = findViewById(R.id.send_link_button)
        loginButton = findViewById(R.id.log_in_button)
        progressIndicator = findViewById(R.id.progress_indicator)

        bgView?.setOnClickListener(this)
        sendLinkButton?.setOnClickListener(this)
        loginButton?.setOnClickListener(this)

        // Fires on both gaining and losing focus, so clearing focus in beginForgotPassword also
        // hides the alert.
        emailField?.setOnFocusChangeListener(View.OnFocusChangeListener { v, hasFocus -> hideAlert() })
        emailField?.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            // Any edit to the email removes a shown message.
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                hideAlert()
            }
            override fun afterTextChanged(s: Editable) {}
        })
        // A null event means the action came from the soft keyboard and not a hardware key;
        // returning false leaves the default editor handling in place.
        emailField?.setOnEditorActionListener(TextView.OnEditorActionListener { v, actionId, event ->
            if (event == null) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    beginForgotPassword()
                }
            }
            false
        })
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.bg_view -> areaTapped()
            R.id.send_link_button -> beginForgotPassword()
            R.id.log_in_button -> back()
        }
    }

    /**
     * Disables the send button first so repeated taps cannot start a second request. Every failure
     * path turns it back on, but the success path leaves it off until the screen closes.
     */
    private fun beginForgotPassword() {
        // Resign first responder
        hideKeyboard()
        getCurrentFocus()?.clearFocus()
        // Clears any shown alert so the next showAlert is not ignored by the errorIsPresented
        // guard.
        hideAlert()
        sendLinkButton?.isEnabled = false

        // Setup variables
        val email = emailField?.getText().toString()
        val pattern = Pattern.compile(
                "[" + Pattern.quote("[]/&<>;\':{}()=|") + "]",
                Pattern.CASE_INSENSITIVE
        )

        // Validate email
        if (email != "" &&
                !email.replace(Regex("\\s"), "").isEmpty() &&
                !pattern.matcher(email).find()) {
            // Set button title
            sendLinkButton?.setText("")
            // The spinner takes the place of the cleared button label while the requests run.
            progressIndicator?.setVisibility(View.VISIBLE)

            // Check if email exists
            ValidationUtilities.validateEmail(email) { hasEmail, accountExists ->
                if (!hasEmail) {
                    // Failure branches put back the label, hide the spinner and re-enable the
                    // button, so the form can be sent again.
                    showAlert("Please Enter Your Email")
                    sendLinkButton?.setText(getResources().getString(R.string.forgot_password_send_button))
                    progressIndicator?.setVisibility(View.INVISIBLE)
                    sendLinkButton?.setEnabled(true)
                } else if (!accountExists) {
                    showAlert("We Can't Find An Account With Your Email")
                    sendLinkButton?.setText(getResources().getString(R.string.forgot_password_send_button))
                    progressIndicator?.setVisibility(View.INVISIBLE)
                    sendLinkButton?.setEnabled(true)

                } else {
                    // Send password reset email
                    WebUtilities.beginPasswordResetWithEmail(this, email) { success, error ->
                        if (success && error == null) {
                            // Present success alert
                            showAlert("Success! Check Your Email.")

                            // Reset button title
                            sendLinkButton?.setText(getResources().getString(R.string.forgot_password_send_button))
                            // The button stays disabled here because the screen is about to close.
                            progressIndicator?.setVisibility(View.INVISIBLE)

                            // Dismiss Reset Password Controller

                            val handler = Handler()
                            // Handler() binds to the calling thread's Looper, so back() runs on
                            // that thread 2000 ms after the success message appears.
                            handler.postDelayed({
                                this.back()
                            }, 2000)

                        } else {
                            // Present error
                            showAlert("An Error Occurred While Resetting Your Email")

                            // Reset button title
                            sendLinkButton?.setText(getResources().getString(R.string.forgot_password_send_button))
                            progressIndicator?.setVisibility(View.INVISIBLE)
                            // As on the other failure paths, the button is re-enabled so the user
                            // can retry.
                            sendLinkButton?.setEnabled(true)
                        }
                    }
                }
            }
        } else {
            // Incorrect email format
            showAlert("Please Enter Your Email")
            // The spinner was never shown on this path, so only the button needs restoring.
            sendLinkButton?.setEnabled(true)
        }
    }

    /**
     * A tap on the background also dismisses the message, after the base class has done its own
     * handling.
     */
    override fun areaTapped() {
        super.areaTapped()
        hideAlert()
    }

    /**
     * Sets the red text before the slide starts. Does nothing if an alert is already up, so
     * callers must hide first to change the text.
     */
    public fun showAlert(text: String) {
        if (!errorIsPresented) {
            errorIsPresented = true

            errorLabel?.setText(text)

            // Style error label
            errorLabel?.setTextColor(getColorWithName(this, "Red"))

            // Animate error view
            val errorViewAnimation = AlertAnimation(errorView)
            errorViewAnimation.duration = 250
            errorViewAnimation.fillAfter = true
            errorView?.startAnimation(errorViewAnimation)
        }
    }

    /**
     * Captures the bottom margin once, when the animation is built, and eases it to 0. After a
     * hide the margin is minus the view height, so for a 120 px view the margin goes -120 → -60 at
     * t=0.5 → 0 at the end.
     */
    inner class AlertAnimation(var view: RelativeLayout?) : Animation() {
        var originalMargin: Int
        var params: ConstraintLayout.LayoutParams

        init {
            // Fails with a cast exception if view is null or its parent does not give
            // ConstraintLayout params.
            params = view?.getLayoutParams() as ConstraintLayout.LayoutParams
            originalMargin = params.bottomMargin
        }

        override fun applyTransformation(interpolatedTime: Float, t: Transformation?) {
            // Params are read again on every frame so the change always applies to the view's
            // current layout params.
            params = view?.getLayoutParams() as ConstraintLayout.LayoutParams
            // originalMargin * (1 - t), written out; at t=0 it keeps the start margin.
            params.bottomMargin = (originalMargin - originalMargin * interpolatedTime).toInt()
            view?.setLayoutParams(params)
        }
    }

    private fun hideAlert() {
        if (errorIsPresented) {
            // The flag is cleared before the animation starts, so a showAlert called right after
            // will run.
            errorIsPresented = false

            // Animate view
            val errorViewAnimation = HideAlertAnimation(errorView)
            errorViewAnimation.duration = 250
            errorViewAnimation.fillAfter = true
            errorView?.startAnimation(errorViewAnimation)
        }
    }

    /**
     * Always animates from 0 down to minus the view's height, whatever the current margin is. A
     * hide that starts partway through a show therefore jumps to 0 first. For a height of 120 at
     * t=0.25 the margin is -30.
     */
    inner class HideAlertAnimation(var view: RelativeLayout?) : Animation() {
        override fun applyTransformation(interpolatedTime: Float, t: Transformation?) {
            val params = view?.getLayoutParams() as ConstraintLayout.LayoutParams
            // view!! throws if the view is null.
            params.bottomMargin = (-(view!!.height) * interpolatedTime).toInt()
            view?.setLayoutParams(params)
        }
    }

    /**
     * The slide-left/slide-right pair replaces the default exit transition and must be set right
     * after finishing.
     */
    override fun back() {
        super.back()

        // Custom dismiss
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right)
    }

    /**
     * Runs the base styling first, then overrides status bar, backgrounds, field, button, spinner
     * and label colours for this screen.
     */
    override fun setupColorsForView() {
        super.setupColorsForView()

        // Set status bar color
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(getColorWithName(this, "AuthBackground"))
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // The light-status-bar flag only exists from API 23, hence the separate version check.
            var flags: Int = getWindow().getDecorView().getSystemUiVisibility()
            // Clears just that one bit with an AND of its inverse, so dark status-bar icons are
            // turned off and other UI flags are kept.
            flags = flags and View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR.inv()
            getWindow().getDecorView().setSystemUiVisibility(flags)
        }

        // Style view
        bgView?.setBackgroundColor(getColorWithName(this, "AuthBackground"))

        // Style error view
        errorInnerView?.setCardBackgroundColor(
                getColorWithName(this, "PrimaryButtonBackground")
        )

        // Style email container
        emailFieldContainer?.setCardBackgroundColor(getColorWithName(this, "FieldBackground"))

        // Style send button container
        sendLinkButtonContainer?.setCardBackgroundColor(
                getColorWithName(this, "PrimaryButtonBackground")
        )

        // Style error view background
        setColorFilter(
                errorInnerView?.getBackground()?.mutate(),
                getColorWithName(this, "PrimaryButtonBackground"),
                null
        )

        // Style logo holder
        logoHolder?.setBackgroundColor(getColorWithName(this, "AuthBackground"))
        // Logo areas use the same background colour as bgView so they blend into it.
        logoInnerHolder?.setBackgroundColor(getColorWithName(this, "AuthBackground"))

        // Style error label
        errorLabel?.setTextColor(getColorWithName(this, "Red"))

        // Style email field
        setColorFilter(
                emailField?.getBackground()?.mutate(),
                getColorWithName(this, "FieldBackground"),
                null
        )
        // The field's background drawable is mutated before tinting above, so the tint does not
        // spread to other drawables that share its state.
        emailField?.setTextColor(getColorWithName(this, "PrimaryText"))
        emailField?.setHintTextColor(getColorWithName(this, "FieldPlaceholder"))

        // Style button
        setColorFilter(
                sendLinkButton?.getBackground()?.mutate(),
                getColorWithName(this, "PrimaryButtonBackground"),
                null
        )
        // Only the login button's text is coloured; its background keeps its layout styling.
        loginButton?.setTextColor(getColorWithName(this, "PrimaryButton"))

        // Style progress indicator
        setColorFilter(
                progressIndicator?.getIndeterminateDrawable()?.mutate(),
                getColorWithName(this, "BrandPrimary"),
                null
        )

        // Style text
        instructionLabel?.setTextColor(getColorWithName(this, "AuthInstructionText"))
    }
}
