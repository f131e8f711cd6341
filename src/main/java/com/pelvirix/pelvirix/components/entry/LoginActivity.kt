/*
 * Drives the sign-in screen: it binds the layout's views, checks typed credentials or starts a
 * ClassLink single sign-on round trip, and on a successful sign-in runs one shared follow-up chain
 * before opening the main tab screen. Email/password, ClassLink and a pending impersonation
 * request all end in performLoginActions, which fetches the user's role and configuration and logs
 * the user out again if either step fails. Each sign-in path disables the fields and buttons while
 * a request is outstanding and re-enables them on its failure branches. Errors are shown through
 * showAlert and hideAlert, which slide a single error view by changing its bottom margin and share
 * the errorIsPresented flag. A local broadcast registered in onCreate and unregistered in
 * onDestroy can later reveal the sign-up and demo buttons.
 */
package com.pelvirix.pelvirix.components.entry

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.drawable.GradientDrawable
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
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.pelvirix.pelvirix.AppDelegate
import com.pelvirix.pelvirix.Environment
import com.pelvirix.pelvirix.R
import com.pelvirix.pelvirix.components.main.MainTabActivity
import com.pelvirix.pelvirix.components.shared.BaseActivity
import com.pelvirix.pelvirix.getColorWithName
import com.pelvirix.pelvirix.px
import com.pelvirix.pelvirix.getQueryStringParameter
import com.pelvirix.pelvirix.hideKeyboard
import com.pelvirix.pelvirix.setColorFilter
import com.pelvirix.pelvirix.utilities.AppUtilities
import com.pelvirix.pelvirix.utilities.NotificationUtilities
import com.pelvirix.pelvirix.utilities.WebUtilities

import java.net.URLEncoder
import java.security.SecureRandom
import java.util.Locale
import java.util.regex.Pattern

class LoginActivity : BaseActivity(), View.OnClickListener {
    /**
     * True while the error view is slid in; showAlert and hideAlert both check it first, so each
     * only animates when the state actually changes.
     */
    private var errorIsPresented: Boolean = false
    /**
     * Set on the first onResume so the impersonation check runs once per activity instance, not on
     * every return to the foreground.
     */
    private var viewDidAppear: Boolean = false
    /**
     * Eight-character random value sent as the OAuth "state" parameter; handleClasslinkLogin
     * accepts a callback only if its state equals this value, then sets it back to null.
     */
    private var classlinkStateParam: String? = null
    /**
     * Request code for the SSO screen; onActivityResult compares against it to route the result to
     * the ClassLink handling.
     */
    private val SSO_LOGIN_CODE: Int = 1112
    /**
     * Request code for the account creation screen; a returned email is copied into the email
     * field.
     */
    private val CREATE_ACCOUNT_CODE: Int = 1113
    private var errorLabel: TextView? = null
    private var errorView: RelativeLayout? = null
    private var emailButton: Button? = null
    private var emailField: EditText? = null
    private var emailProgressIndicator: ProgressBar? = null
    private var errorInnerView: CardView? = null
    private var emailFieldContainer: CardView? = null
    private var passwordFieldContainer: CardView? = null
    private var signInButtonContainer: CardView? = null
    private var classlinkButtonContainer: CardView? = null
    private var classlinkProgressIndicator: ProgressBar? = null
    private var dividerContainer: LinearLayout? = null
    private var logoHolder: LinearLayout? = null
    private var logoImage: ImageView? = null
    private var logoInnerHolder: ConstraintLayout? = null
    private var demoButton: Button? = null
    private var dividerDecorationLeft: View? = null
    private var dividerDecorationRight: View? = null
    private var dividerText: TextView? = null
    private var signUpButton: Button? = null
    private var forgotButton: Button? = null
    private var passwordField: EditText? = null
    private var classlinkButton: Button? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Every view lookup below depends on this layout being set first; findViewById would
        // return null before it.
        setContentView(R.layout.activity_login)

        this.bgView = this.findViewById(R.id.bg_view)
        this.errorView = this.findViewById(R.id.error_view)
        this.errorInnerView = this.findViewById(R.id.error_inner_view)
        this.emailFieldContainer = this.findViewById(R.id.email_field_container)
        this.passwordFieldContainer = this.findViewById(R.id.password_field_container)
        this.signInButtonContainer = this.findViewById(R.id.sign_in_button_container)
        this.classlinkButtonContainer = this.findViewById(R.id.classlink_button_container)
        this.dividerContainer = this.findViewById(R.id.or_seperator)
        this.dividerDecorationLeft = this.findViewById(R.id.divider_decoration_left)
        this.dividerDecorationRight = this.findViewById(R.id.divider_decoration_right)
        this.logoImage = this.findViewById(R.id.pelvirix_logo)
        this.errorLabel = this.findViewById(R.id.error_label)
        this.dividerText = this.findViewById(R.id.divider_text)
        this.emailField = this.findViewById(R.id.email_field)
        this.passwordField = this.findViewById(R.id.password_field)
        this.forgotButton = this.findViewById(R.id.forgot_button)
        this.emailButton = this.findViewById(R.id.sign_in_button)
        this.classlinkButton = this.findViewById(R.id.classlink_button)
        this.signUpButton = this.findViewById(R.id.sign_up_button)
        this.demoButton = this.findViewById(R.id.demo_button)
        this.emailProgressIndicator = this.findViewById(R.id.email_progress_indicator)
        this.classlinkProgressIndicator = this.findViewById(R.id.classlink_progress_indicator)

        // Attach Click Listeners To Prepare For Touch Events
        this.bgView?.setOnClickListener(this)
        // All tappable elements share this activity as listener, and onClick tells them apart by
        // view id.
        this.forgotButton?.setOnClickListener(this)
        this.emailButton?.setOnClickListener(this)
        this.classlinkButton?.setOnClickListener(this)
        this.signUpButton?.setOnClickListener(this)
        this.demoButton?.setOnClickListener(this)

        // Setup Demo & Signup Options
        this.signUpButton?.visibility = if (AppDelegate.displayPlatformSchemaOption1) View.VISIBLE else View.INVISIBLE
        // Each button is made INVISIBLE rather than GONE, so it keeps its space in the layout;
        // handlePlatformInitialize relies on the INVISIBLE state to decide whether to fade it in
        // later.
        this.demoButton?.visibility = if (AppDelegate.displayPlatformSchemaOption2) View.VISIBLE else View.INVISIBLE

        // Show / Hide Logo Based On Device Resolution
        val displayMetrics = resources.displayMetrics
        // Short screens lose the logo to make room for the form; for example a display 800 pixels
        // tall hides it, while one 1920 pixels tall shows it.
        val shouldHideLogo = displayMetrics.heightPixels <= 960
        if (shouldHideLogo) {
            this.logoImage?.visibility = View.INVISIBLE
        }
        else {
            this.logoImage?.visibility = View.VISIBLE
        }

        // Configure UI For Alternate URL Scheme Build
        val displayKeelerConfig = resources.getString(R.string.url_scheme) == "keelerqik"
        // When the string resource matches, the ClassLink option and its divider are hidden, and
        // the demo button's height and bottom margin are set to 0 so it takes no vertical space.
        if (displayKeelerConfig) {
            this.dividerContainer?.visibility = View.INVISIBLE
            this.classlinkButtonContainer?.visibility = View.INVISIBLE
            this.classlinkProgressIndicator?.visibility = View.INVISIBLE

            // The cast requires the demo button's parent to be a RelativeLayout; a different
            // parent type would throw here.
            val demoButtonParams = this.demoButton?.layoutParams as RelativeLayout.LayoutParams
            demoButtonParams.height = 0
            demoButtonParams.bottomMargin = 0
            this.demoButton?.layoutParams = demoButtonParams
        }

        // Attach Unique Listeners To Textfield Elements
        this.emailField?.setOnFocusChangeListener { _, _ ->
            this.hideAlert()
        }
        // Any focus change on either field, gained or lost, dismisses a visible error.
        this.passwordField?.setOnFocusChangeListener { _, _ ->
            this.hideAlert()
        }
        // Every edit to the email field dismisses the current error, including deletions.
        this.emailField?.addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                hideAlert()
            }
            override fun afterTextChanged(s: Editable) {

            }
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

            }
        })
        this.passwordField?.addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                // Only a non-empty password dismisses the error, so clearing the password field
                // after a failed sign-in does not hide the "Invalid Email Or Password" message.
                if (s.isNotEmpty()) {
                    hideAlert()
                }
            }
            override fun afterTextChanged(s: Editable) {

            }
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

            }
        })
        // Pressing the keyboard's Done key submits the form the same way the sign-in button does.
        this.passwordField?.setOnEditorActionListener { _, actionId, event ->
            if (event == null && actionId == EditorInfo.IME_ACTION_DONE) {
                loginUser()
            }
            // Returning false leaves the action unconsumed, so the system still applies its
            // default handling for Done.
            false
        }

        // Setup Local Receiver For Notifications
        val localBroadcastManager = LocalBroadcastManager.getInstance(this)
        // The receiver is registered with the local broadcast manager, so only broadcasts sent
        // inside this app with this action string reach handlePlatformInitialize.
        localBroadcastManager.registerReceiver(this.platformInitializeReceiver, IntentFilter("updatePlatformPostInitializeNotification"))
    }

    // Handle any necessary configuration upon view display
    override fun onResume() {
        super.onResume()
        // The guard makes sure a stored impersonation request is attempted once, after the views
        // are bound and visible.
        if (!this.viewDidAppear) {
            this.viewDidAppear = true
            this.handleImpersonationRequest()
        }
    }

    override fun onDestroy() {
        super.onDestroy()

        // Unregistering is wrapped so that any exception thrown during teardown is only printed
        // and cannot interrupt destruction.
        try {
            val localBroadcastManager = LocalBroadcastManager.getInstance(this)
            localBroadcastManager.unregisterReceiver(this.platformInitializeReceiver)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    // Handle click/tap events on buttons & other tappable elements
    override fun onClick(v: View) {
        // Identify Selected Element
        when(v.id) {
            // Ids not listed here fall through the when without any action.
            R.id.bg_view -> {
                this.areaTapped()
            }
            R.id.sign_in_button -> {
                this.loginUser()
            }
            R.id.forgot_button -> {
                this.moveToForgotPassword()
            }
            R.id.demo_button -> {
                this.startDemo()
            }
            R.id.sign_up_button -> {
                this.moveToSignUp()
            }
            R.id.classlink_button -> {
                this.handleClassLinkAuthStart()
            }
        }
    }

    // Login user with provided credentials
    private fun loginUser() {
        // Dismiss Keyboard & Hide Any Existing Alerts
        hideKeyboard()
        // Clearing focus fires the fields' focus listeners, which also call hideAlert.
        this.currentFocus?.clearFocus()
        this.hideAlert()

        // Disable Ui On Auth Start
        this.emailButton?.isEnabled = false
        this.classlinkButton?.isEnabled = false
        this.emailField?.isEnabled = false
        this.passwordField?.isEnabled = false

        // Get String Entries & Prepare For Validation
        val email = this.emailField?.text.toString().lowercase(Locale.ROOT)
        val password = this.passwordField?.text.toString()
        // Quoting keeps the bracket, brace and other characters literal, so each one is just a
        // member of the character class built next.
        val forbiddenCharactersString = Pattern.quote("[]/&<>;':{}()=|")
        val pattern = Pattern.compile("[$forbiddenCharactersString]", Pattern.CASE_INSENSITIVE)
        // A value made only of whitespace counts as empty: "   " becomes "" once all whitespace is
        // removed and is rejected.
        val emailError = email == "" || email.replace("\\s".toRegex(), "") == "" || pattern.matcher(email).find()
        // The password is checked only for being empty or all whitespace; unlike the email, its
        // characters are not restricted.
        val passwordError = password == "" || password.replace("\\s".toRegex(), "") == ""

        // Validate Input Before Auth Initialization
        if (emailError) {
            this.showAlert("Please Enter Your Email")

            // Reset UI Upon Error
            this.emailButton?.isEnabled = true
            this.classlinkButton?.isEnabled = true
            this.emailField?.isEnabled = true
            this.passwordField?.isEnabled = true
        }
        else if (passwordError) {
            this.showAlert("Please Enter Your Password")

            // Reset UI Upon Error
            this.emailButton?.isEnabled = true
            this.classlinkButton?.isEnabled = true
            this.emailField?.isEnabled = true
            this.passwordField?.isEnabled = true
        }
        else {
            // Disable Ui & Display Progress Indicator
            this.emailButton?.text = ""
            // Blanking the button text and showing the spinner in its place marks the request as
            // in progress; both are restored on failure or in performLoginActions.
            this.emailProgressIndicator?.visibility = View.VISIBLE

            // Perform Login & Authentication
            WebUtilities.loginStandardUser(this, email, password, true) { success ->
                if (success) {
                    // Alert Is Not Necessary Here, As User Will Be Redirected
                    this.performLoginActions(this.emailButton!!, this.emailProgressIndicator!!, "standard")
                }
                else {
                    // Alert User Of Failure
                    this.showAlert("Invalid Email Or Password")

                    // Reset UI Upon Error
                    this.emailButton?.text = this.resources.getString(R.string.login_sign_in_button)
                    this.emailProgressIndicator?.visibility = View.INVISIBLE
                    // The password is wiped after a failed attempt, but the email is kept so the
                    // user only has to retype the password.
                    this.passwordField?.text = Editable.Factory.getInstance().newEditable("")
                    this.emailButton?.isEnabled = true
                    this.classlinkButton?.isEnabled = true
                    this.emailField?.isEnabled = true
                    this.passwordField?.isEnabled = true
                }
            }
        }
    }

    // Handle ClassLink Auth Initialization Screen Display
    private fun handleClassLinkAuthStart() {
        // Dismiss Keyboard & Hide Any Existing Alerts
        hideKeyboard()
        this.currentFocus?.clearFocus()
        this.hideAlert()

        // Disable UI On Auth Start
        this.emailButton?.isEnabled = false
        this.classlinkButton?.isEnabled = false
        this.emailField?.isEnabled = false
        this.passwordField?.isEnabled = false

        // Reset UI On Button Press
        this.classlinkButton?.text = ""
        // The ClassLink button gets its own spinner so that performLoginActions or
        // handleClassLinkError later reset that button rather than the email one.
        this.classlinkProgressIndicator?.visibility = View.VISIBLE

        // Create SSO Client State To Prevent Replay Attack
        this.createClientState()

        // Create URLS For SSO Authentication Request
        AppDelegate.instance.setStatusForAuth("classlink", "insession")
        // The callback URL is percent-encoded so that its own characters do not break the query
        // string it is embedded in.
        val redirectUrl = URLEncoder.encode(Environment.CLASSLINK_CALLBACK_URL(this), "utf-8") + "?method=signin-android"
        // The state from createClientState is embedded here, so createClientState must run before
        // this line or the literal "null" would be sent.
        val requestUrl = Environment.CLASSLINK_REQUEST_URL() + "?scope=profile&redirect_uri=" + redirectUrl + "&client_id=" + Environment.CLASSLINK_ID() + "&response_type=code&state=" + this.classlinkStateParam

        // Open SSO Authentication View
        val intent = Intent(this, SSOLoginActivity::class.java)
        intent.putExtra("request_url", requestUrl)
        // The result comes back to onActivityResult under SSO_LOGIN_CODE.
        this.startActivityForResult(intent, SSO_LOGIN_CODE)
        // The SSO screen slides up while this screen stays still, via the no-op exit animation.
        this.overridePendingTransition(R.anim.slide_up, R.anim.no_animation)
    }

    // Handle authorization request from ClassLink
    private fun handleClasslinkLogin(url: String?) {
        // A missing URL, an "error" parameter, an empty code or state, or a state that differs
        // from the stored one all lead to the same generic error.
        if (url != null) {
            // Parse URL For Code And State Params
            val code = url.getQueryStringParameter("code")
            val state = url.getQueryStringParameter("state")
            val error = url.getQueryStringParameter("error")

            // Comparing with the stored state rejects callbacks this activity did not start; the
            // stored value is only cleared once the check passes, so a mismatch leaves it
            // unchanged.
            if (error == null && code != null && code != "" && state != null && state != "" && state == this.classlinkStateParam) {
                // Reset ClientState To Prevent Replay Attack
                this.classlinkStateParam = null

                // Authenticate With Code From ClassLink
                WebUtilities.loginClassLinkUser(code, this) { success, responseType ->
                    if (success) {
                        // Any successful response type other than "signin" is treated as a user
                        // without an account: the ClassLink controls are reset, an error is shown
                        // and the sign-up screen opens with an entry marker in its query string.
                        if (responseType == "signin") {
                            // Alert Is Not Necessary Here, As User Will Be Redirected
                            this.performLoginActions(this.classlinkButton!!, this.classlinkProgressIndicator!!, "classlink")
                        }
                        else {
                            // Reset UI Upon SignUp Response
                            this.classlinkButton?.text = this.resources.getString(R.string.login_sign_in_classlink_button)
                            this.classlinkProgressIndicator?.visibility = View.INVISIBLE
                            this.emailButton?.isEnabled = true
                            this.classlinkButton?.isEnabled = true
                            this.emailField?.isEnabled = true
                            this.passwordField?.isEnabled = true

                            // Display Error
                            this.handleClassLinkError("Please Create A ClassLink Account")

                            // Move To Sign Up Page
                            val intent = Intent(this, CreateAccountActivity::class.java)
                            // The leading "&" indicates this text is appended to an existing query
                            // string by the sign-up screen.
                            intent.putExtra("query_string", "&entry=classlink")
                            this.startActivity(intent)
                            this.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)

                        }
                    }
                    else {
                        // Display Error For Unknown Authentication Failures
                        this.handleClassLinkError("We're Having Trouble Signing You In")
                    }
                }
            }
            else {
                // Display Error For Failures Relating To Replay Attacks Or Invalid Criteria
                this.handleClassLinkError("We're Having Trouble Signing You In")
            }
        }
        else {
            // Display Error If URL Is Invalid
            this.handleClassLinkError("We're Having Trouble Signing You In")
        }
    }

    // Handle completion actions for successful login
    private fun performLoginActions(button: Button, indicator: ProgressBar, type: String) {
        // Assign Appropriate Label For Signin Button
        val buttonTitle = if (type == "standard") "Sign In" else "Sign In with ClassLink"

        // Fetch current user role
        WebUtilities.fetchRoleForCurrentUser(this) { role, error ->
            if (error == null) {
                // Both a non-null role and a current user are required; either one missing is
                // handled like a failed role fetch.
                val currentUser = WebUtilities.getCurrentUser()
                if (role != null && currentUser != null) {
                    // Assign Role To AppDelegate
                    AppDelegate.instance.userRole = role

                    // Pull Configuration Data For User
                    WebUtilities.setConfigurationForUser(this) { success ->
                        if (success) {
                            // Set AppDelegate State
                            AppDelegate.instance.setAnonymousState(false)

                            // Update Notification Installation
                            NotificationUtilities.updateNotificationInstallation(null)

                            // Clear Application Stack
                            AppUtilities.clearApplicationStack(this)

                            // Move To Primary Entry Point
                            val intent = Intent(this, MainTabActivity::class.java)
                            // This runs only after the role, the configuration, the anonymous flag
                            // and the notification installation have all been updated, so the main
                            // screen starts with the signed-in state in place.
                            this.startActivity(intent)
                            this.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)
                        }
                        else {
                            // Display Error If User Configuration Fails
                            this.showAlert("We're Having Trouble Signing You In")

                            // Reset UI
                            button.text = buttonTitle
                            // Every failure branch here resets the button and spinner that were
                            // passed in, so the ClassLink or email control that started the
                            // request is the one restored.
                            indicator.visibility = View.INVISIBLE
                            this.passwordField?.text = Editable.Factory.getInstance().newEditable("")
                            this.emailButton?.isEnabled = true
                            this.classlinkButton?.isEnabled = true
                            this.emailField?.isEnabled = true
                            this.passwordField?.isEnabled = true

                            // Logout User
                            WebUtilities.logoutCurrentUser(this) { }
                        }
                    }
                }
                else {
                    // Display Error If Role Cannot Be Retrieved
                    this.showAlert("We're Having Trouble Signing You In")

                    // Reset UI
                    button.text = buttonTitle
                    indicator.visibility = View.INVISIBLE
                    this.passwordField?.text = Editable.Factory.getInstance().newEditable("")
                    this.emailButton?.isEnabled = true
                    this.classlinkButton?.isEnabled = true
                    this.emailField?.isEnabled = true
                    this.passwordField?.isEnabled = true

                    // Logout User Without Assigned Role
                    WebUtilities.logoutCurrentUser(this) { }
                }
            }
            else {
                // Display Error If Role Retrieval Fails
                this.showAlert("We're Having Trouble Signing You In")

                // Reset UI
                button.text = buttonTitle
                // The three failure branches differ only in which step failed; each shows the same
                // message, clears the password, re-enables the form and logs out.
                indicator.visibility = View.INVISIBLE
                this.passwordField?.text = Editable.Factory.getInstance().newEditable("")
                this.emailButton?.isEnabled = true
                this.classlinkButton?.isEnabled = true
                this.emailField?.isEnabled = true
                this.passwordField?.isEnabled = true

                // Logout In Potential Lax Security State
                WebUtilities.logoutCurrentUser(this) { }
            }
        }
    }

    // Handle error for ClassLink authentication
    private fun handleClassLinkError(text: String) {
        // Display Error Message
        this.showAlert(text)

        // Reset ClassLink Button UI
        this.classlinkButton?.text = this.resources.getString(R.string.login_sign_in_classlink_button)
        // Restoring the button label and hiding the spinner together reverses exactly what
        // handleClassLinkAuthStart changed.
        this.classlinkProgressIndicator?.visibility = View.INVISIBLE

        // Re-enable Buttons & Fields
        this.emailButton?.isEnabled = true
        this.classlinkButton?.isEnabled = true
        this.emailField?.isEnabled = true
        this.passwordField?.isEnabled = true
    }

    // Create Client State To Prevent Replay Attack
    private fun createClientState() {
        // The set has 62 characters, so eight picks give 62^8, about 2.2 × 10^14, possible states.
        val alphanumericSet = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789"
        // SecureRandom is used instead of Random so the state cannot be predicted from earlier
        // values.
        val secureRandom = SecureRandom()
        var state = ""
        // Each of the 8 iterations appends one character picked uniformly by an index in 0..61.
        for (i in 0 until 8) {
            state += alphanumericSet[secureRandom.nextInt(alphanumericSet.length)]
        }

        // Overwriting the field invalidates any state from an earlier, unfinished ClassLink
        // attempt.
        this.classlinkStateParam = state
    }

    // Handle any preparation necessary for impersonation request
    private fun handleImpersonationRequest() {
        // Entry To Impersonation Request In Current Session
        val impersonationRequest = AppDelegate.instance.getStatusForAuth("impersonation")

        // Check For Active Impersonation Request
        if (impersonationRequest != "complete") {
            // Disable UI On Auth Start
            this.emailButton?.isEnabled = false
            // The form is locked and the email spinner shown, because a successful impersonation
            // continues through performLoginActions with the email button and indicator.
            this.classlinkButton?.isEnabled = false
            this.emailField?.isEnabled = false
            this.passwordField?.isEnabled = false

            // Reset UI On Button Press
            this.emailButton?.text = ""
            // The status is cleared to null before the request goes out, so the stored
            // impersonation request is consumed even if the request then fails.
            this.emailProgressIndicator?.visibility = View.VISIBLE

            // Clear Current Impersonation Request
            AppDelegate.instance.setStatusForAuth("impersonation", null)

            // Perform Login & Authentication
            WebUtilities.impersonateStandardUser(this, impersonationRequest) { success ->
                if (success) {
                    // Alert Is Not Necessary Here, As User Will Be Redirected
                    this.performLoginActions(this.emailButton!!, this.emailProgressIndicator!!, "standard")
                }
                else {
                    // Alert User Of Failure
                    this.showAlert("We're Having Trouble Signing You In")

                    // Reset UI Upon Error
                    this.emailButton?.text = this.resources.getString(R.string.login_sign_in_button)
                    this.emailProgressIndicator?.visibility = View.INVISIBLE
                    this.passwordField?.text = Editable.Factory.getInstance().newEditable("")
                    this.emailButton?.isEnabled = true
                    this.classlinkButton?.isEnabled = true
                    this.emailField?.isEnabled = true
                    this.passwordField?.isEnabled = true
                }
            }
        }
    }

    // Handle any updates necessary for broadcast receiver with platform intitialize identifier
    private val platformInitializeReceiver = object : BroadcastReceiver() {
        // The context and intent are ignored; any broadcast delivered to this receiver triggers
        // the same update.
        override fun onReceive(context: Context?, intent: Intent?) {
            handlePlatformInitialize()
        }
    }

    // Handle updates upon platform initialize
    private fun handlePlatformInitialize() {
        // Display Signup Button If Appropriate
        if (this.signUpButton?.visibility == View.INVISIBLE && AppDelegate.displayPlatformSchemaOption1) {
            // The button is only faded in if it was hidden at startup and the flag has become true
            // since; a visible button is left alone.
            this.signUpButton?.alpha = 0.0F
            this.signUpButton?.visibility = View.VISIBLE
            // Alpha is set to 0 before the view becomes visible, so the 250 ms animation fades it
            // in from fully transparent to opaque without a flash.
            this.signUpButton!!.animate().alpha(1.0F).setDuration(250).start()
        }

        // Display Demo Button If Appropriate
        if (this.demoButton?.visibility == View.INVISIBLE && AppDelegate.displayPlatformSchemaOption2) {
            this.demoButton?.alpha = 0.0F
            this.demoButton?.visibility = View.VISIBLE
            this.demoButton!!.animate().alpha(1.0F).setDuration(250).start()
        }
    }

    // Open the authentication view for Sign Up
    private fun moveToSignUp() {
        // Create Intent & Access View Using CREATE_ACCOUNT_CODE
        val intent = Intent(this, CreateAccountActivity::class.java)
        // Started for a result so that the account's email can be copied back into the email field
        // in onActivityResult.
        this.startActivityForResult(intent, this.CREATE_ACCOUNT_CODE)
        this.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)
    }

    // Open demo content view
    private fun startDemo() {
        // Create Intent & Access View
        val intent = Intent(this, DemoActivity::class.java)
        // Unlike sign-up, the demo and forgot-password screens are started without a request code
        // and return nothing to this activity.
        this.startActivity(intent)
        this.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)
    }

    // Open the authentication view for Password Reset
    private fun moveToForgotPassword() {
        // Create Intent & Access View
        val intent = Intent(this, ForgotPasswordActivity::class.java)
        this.startActivity(intent)
        this.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)
    }

    // Handle interactivity on tappable inactive views
    override fun areaTapped() {
        // The base behaviour runs first, then any visible error is dismissed.
        super.areaTapped()
        this.hideAlert()
    }

    // Display Error
    fun showAlert(text: String) {
        // While an error is already shown, a second call changes nothing, including the text,
        // until hideAlert runs.
        if (!this.errorIsPresented) {
            this.errorIsPresented = true

            // The text is set before the animation starts so the view never slides in showing an
            // old message.
            this.errorLabel?.text = text
            this.errorLabel?.setTextColor(getColorWithName(this, "Red"))

            // Setup Translation Animation For Error Alert
            val animation = object : Animation() {
                // The margin is read once when the animation object is created, so it is the
                // resting margin before any animation step has changed it.
                var params = this@LoginActivity.errorView!!.layoutParams as ConstraintLayout.LayoutParams
                var originalMargin = this.params.bottomMargin

                // Each frame writes a new bottom margin into the layout params instead of applying
                // a matrix, which forces a layout pass per frame.
                override fun applyTransformation(interpolatedTime: Float, t: Transformation?) {
                    val alertParams = this@LoginActivity.errorView?.layoutParams as ConstraintLayout.LayoutParams
                    // The margin goes linearly from its starting value to 0; for example a start
                    // of 40 becomes 20 at interpolatedTime 0.5 and 0 at the end.
                    alertParams.bottomMargin = (this.originalMargin - (this.originalMargin * interpolatedTime)).toInt()
                    this@LoginActivity.errorView!!.layoutParams = alertParams
                }
            }
            animation.duration = 250
            // fillAfter keeps the final frame's state applied after the 250 ms run ends.
            animation.fillAfter = true

            // Translate Error Alert
            this.errorView?.startAnimation(animation)
        }
    }

    // Dismiss Error
    private fun hideAlert() {
        // Nothing is animated unless an error is currently presented, so the many hideAlert calls
        // from text and focus listeners are cheap.
        if (this.errorIsPresented) {
            this.errorIsPresented = false

            // Setup Translation Animation For Error Alert
            val animation = object : Animation() {
                override fun applyTransformation(interpolatedTime: Float, t: Transformation?) {
                    val alertParams = this@LoginActivity.errorView?.layoutParams as ConstraintLayout.LayoutParams
                    // The margin moves from 0 to minus the view's height, sliding it fully out; a
                    // view 120 pixels tall reaches -60 halfway and -120 at the end.
                    alertParams.bottomMargin = (-this@LoginActivity.errorView!!.height * interpolatedTime).toInt()
                    this@LoginActivity.errorView!!.layoutParams = alertParams
                }
            }
            // Both animations last 250 ms, so a hide followed by a show takes half a second in
            // total.
            animation.duration = 250
            animation.fillAfter = true

            // Translate Error Alert
            this.errorView?.startAnimation(animation)
        }
    }

    // Handle results from child activities opened with callback
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Only the SSO and create-account request codes are handled; results for any other code
        // are ignored here.
        super.onActivityResult(requestCode, resultCode, data)

        // Result codes other than 1122 and 1123 from the SSO screen fall through the when without
        // any change to the UI.
        if (requestCode == this.SSO_LOGIN_CODE) {
            when (resultCode) {
                // The in-session status is marked complete before the returned URL is checked, so
                // it is updated whether or not the URL is then accepted.
                1122 -> {
                    // Reset In-Session Auth Status
                    AppDelegate.instance.setStatusForAuth("classlink", "complete")

                    // Attempt To Authenticate From Returned URL
                    val url = data?.getStringExtra("url")
                    this.handleClasslinkLogin(url)
                }
                // The SSO screen's error result resets the ClassLink button and re-enables the
                // form through handleClassLinkError.
                1123 -> {
                    // Error Returned From Child Activity
                    this.handleClassLinkError("We're Having Trouble Signing You In")
                }
            }
        }
        else if (requestCode == this.CREATE_ACCOUNT_CODE) {
            // Account Creation Response Received
            if (resultCode == 1122) {
                // The email comes from the create-account screen's result intent, so the user can
                // sign in without typing it again.
                val email = data?.getStringExtra("email")
                this.emailField?.setText(email)
            }
        }
    }

    // Register colors for view elements
    override fun setupColorsForView() {
        // The base class's color setup runs first, and the assignments below then override it for
        // this screen.
        super.setupColorsForView()

        // Set Status Bar Color For Newer Android Versions
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Status bar coloring needs API 21 or newer, so older devices keep the default bar.
            val window = this.window
            window.statusBarColor = getColorWithName(this, "AuthBackground")
        }

        // Ensure Light Status Bar Icons
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val window = this.window
            var flags = window.decorView.systemUiVisibility
            // Clearing SYSTEM_UI_FLAG_LIGHT_STATUS_BAR while keeping the other flags makes the
            // status bar icons draw light over the AuthBackground color.
            flags = flags and View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR.inv()
            window.decorView.systemUiVisibility = flags
        }

        this.bgView?.setBackgroundColor(getColorWithName(this, "AuthBackground"))
        this.errorInnerView?.setCardBackgroundColor(getColorWithName(this, "PrimaryButtonBackground"))
        this.emailFieldContainer?.setCardBackgroundColor(getColorWithName(this, "FieldBackground"))
        this.passwordFieldContainer?.setCardBackgroundColor(getColorWithName(this, "FieldBackground"))
        this.signInButtonContainer?.setCardBackgroundColor(getColorWithName(this, "PrimaryButtonBackground"))
        this.classlinkButtonContainer?.setCardBackgroundColor(getColorWithName(this, "PrimaryButtonBackground"))
        // mutate() gives this view its own drawable copy, so tinting it does not recolor other
        // views that share the same drawable resource.
        setColorFilter(this.errorInnerView?.background?.mutate(), getColorWithName(this, "PrimaryButtonBackground"), null)
        this.logoHolder?.setBackgroundColor(getColorWithName(this, "AuthBackground"))
        this.logoInnerHolder?.setBackgroundColor(getColorWithName(this, "AuthBackground"))
        this.errorLabel?.setTextColor(getColorWithName(this, "Red"))
        // The field drawables are tinted to match their CardView containers, so field and
        // container show the same FieldBackground color.
        setColorFilter(this.emailField?.background?.mutate(), getColorWithName(this, "FieldBackground"), null)
        setColorFilter(this.passwordField?.background?.mutate(), getColorWithName(this, "FieldBackground"), null)
        this.emailField?.setTextColor(getColorWithName(this, "PrimaryText"))
        this.passwordField?.setTextColor(getColorWithName(this, "PrimaryText"))
        this.emailField?.setHintTextColor(getColorWithName(this, "FieldPlaceholder"))
        this.passwordField?.setHintTextColor(getColorWithName(this, "FieldPlaceholder"))
        setColorFilter(this.emailButton?.background?.mutate(), getColorWithName(this, "PrimaryButtonBackground"), null)
        setColorFilter(this.classlinkButton?.background?.mutate(), getColorWithName(this, "PrimaryButtonBackground"), null)
        (this.demoButton?.background?.mutate() as? GradientDrawable)?.setStroke(1.7f.px, getColorWithName(this, "PrimaryButton"))
        // The stroke is applied only when the demo button's background is a GradientDrawable; any
        // other background type is skipped by the safe cast.
        this.demoButton?.setTextColor(getColorWithName(this, "PrimaryButton"))
        this.signUpButton?.setTextColor(getColorWithName(this, "PrimaryButton"))
        this.forgotButton?.setTextColor(getColorWithName(this, "PrimaryButton"))
        // Both spinners use BrandPrimary on their indeterminate drawables, which are the drawables
        // shown while a request runs.
        setColorFilter(this.emailProgressIndicator?.indeterminateDrawable?.mutate(), getColorWithName(this, "BrandPrimary"), null)
        setColorFilter(this.classlinkProgressIndicator?.indeterminateDrawable?.mutate(), getColorWithName(this, "BrandPrimary"), null)
        setColorFilter(this.dividerDecorationLeft?.background?.mutate(), getColorWithName(this, "PrimaryButton"), null)
        setColorFilter(this.dividerDecorationRight?.background?.mutate(), getColorWithName(this, "PrimaryButton"), null)
        this.dividerText?.setTextColor(getColorWithName(this, "PrimaryButton"))
    }
}
