/*
 * Runs a change-password screen for the signed-in user, with three masked fields and a footer
 * shown in a RecyclerView. Each keystroke is copied into the activity's password strings through
 * textFieldDidChange, and rebinding rows reads those strings back. Pressing update validates the
 * strings, then logs in again with the current password via WebUtilities.loginStandardUser. Only
 * if that succeeds does it set the new password on the current user and save it in the background.
 * The buttons stay disabled while a request is running and are re-enabled on each failure path.
 */
package com.pelvirix.pelvirix.components.account

import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.text.InputType
import android.text.method.PasswordTransformationMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.pelvirix.pelvirix.R
import com.pelvirix.pelvirix.components.shared.BaseActivity
import com.pelvirix.pelvirix.components.shared.BaseRecyclerViewAdapter
import com.pelvirix.pelvirix.displayGeneralAlert
import com.pelvirix.pelvirix.getColorWithName
import com.pelvirix.pelvirix.hideKeyboard
import com.pelvirix.pelvirix.setColorFilter
import com.pelvirix.pelvirix.utilities.ValidationUtilities
import com.pelvirix.pelvirix.utilities.WebUtilities
import com.pelvirix.pelvirix.views.FieldViewHolder
import com.pelvirix.pelvirix.views.FooterViewHolder

/**
 * Handles clicks for the background, back button and update button itself, which is why it
 * implements View.OnClickListener.
 */
class ChangePasswordActivity : BaseActivity(), View.OnClickListener {

    private var navigationBar: LinearLayout? = null
    private var backButtonContainer: CardView? = null
    private var titleLabel: TextView? = null
    private var updateButton: Button? = null
    private var backButton: Button? = null
    private var backIcon: View? = null
    private var progressIndicator: ProgressBar? = null
    private var adapter: RecyclerViewAdapter? = null
    var recyclerView: RecyclerView? = null

    /**
     * The typed values live here rather than in the views, so that recycled rows can be refilled
     * on rebind. Row 0 is current, row 1 is new and row 2 is confirm.
     */
    private var currentPassword: String = ""
    private var newPassword: String = ""
    private var confirmPassword: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_change_password)

        bgView = findViewById(R.id.bg_view)
        navigationBar = findViewById(R.id.navigation_bar)
        backButtonContainer = findViewById(R.id.back_button_container)
        titleLabel = findViewById(R.id.title_label)
        updateButton = findViewById(R.id.update_button)
        backButton = findViewById(R.id.back_button)
        backIcon = findViewById(R.id.back_icon)
        progressIndicator = findViewById(R.id.progress_indicator)
        recyclerView = findViewById(R.id.recycler_view)

        // Background taps go to areaTapped, the update button to savePassword and the back button
        // to back, all through onClick.
        bgView?.setOnClickListener(this)
        updateButton?.setOnClickListener(this)
        backButton?.setOnClickListener(this)

        // Vertical and not reversed, so row 0 (current password) is at the top.
        val layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        recyclerView?.setLayoutManager(layoutManager)

        adapter = RecyclerViewAdapter()
        recyclerView?.setAdapter(adapter)
    }

    /**
     * Dispatches by view id, and clicks from any other view are ignored.
     */
    override fun onClick(v: View) {
        when (v.id) {
            R.id.bg_view -> {
                areaTapped()
            }
            R.id.back_button -> {
                back()
            }
            R.id.update_button -> {
                savePassword()
            }
        }
    }

    //---------------------------------------------------------------------------------------------
    // Save Password Methods
    //---------------------------------------------------------------------------------------------
    private fun savePassword() {
        // The keyboard and focus are dropped before validation, so this happens whether an alert
        // follows or the request starts.
        hideKeyboard()
        currentFocus?.clearFocus()

        val appName = resources.getString(R.string.app_name)

        // Checks run in order and the first failure shows one alert and stops. For example,
        // current "a", new "abc" and confirm "" fails validatePassword before the confirm check is
        // reached. The confirm check is an exact string comparison, so an empty confirm with a
        // valid new password shows "Please Confirm".
        if (currentPassword.isEmpty()) {
            displayGeneralAlert(this, appName, "Please Enter Your Current Password.")
        } else if (newPassword.isEmpty()) {
            displayGeneralAlert(this, appName, "Please Enter a New Password.")
        } else if (!ValidationUtilities.validatePassword(newPassword)) {
            displayGeneralAlert(this, appName, "Your New Password Must Contain 8 Characters, a Number, and an Upper and Lowercase Letter.")
        } else if (confirmPassword != newPassword) {
            displayGeneralAlert(this, appName, "Please Confirm Your New Password.")
        } else {
            // Disabling both buttons blocks a second submit or leaving mid-request. The button
            // text is blanked so the spinner shows in its place.
            updateButton?.setEnabled(false)
            backButton?.setEnabled(false)
            updateButton?.text = ""
            progressIndicator?.visibility = View.VISIBLE

            val currentUser = WebUtilities.getCurrentUser()
            // username is force-unwrapped below, so a missing current user or username throws at
            // that point.
            val username = currentUser?.getString("username")

            // Re-authenticate with the current password before changing it
            WebUtilities.loginStandardUser(this, username!!, currentPassword, false, { result ->
                if (result == false) {
                    // On a failed login only the current-password field is cleared.
                    // notifyDataSetChanged rebinds row 0 so it shows empty, and the controls set
                    // at the disable step are restored.
                    displayGeneralAlert(this, appName, "Your Current Password Must Match the Password on Your $appName Account.")
                    currentPassword = ""
                    adapter?.notifyDataSetChanged()
                    updateButton?.setEnabled(true)
                    backButton?.setEnabled(true)
                    progressIndicator?.visibility = View.INVISIBLE
                    updateButton?.text = resources.getString(R.string.change_password_update_button)
                } else {
                    // The current user is force-unwrapped here, after the re-login has just
                    // reported success.
                    val user = WebUtilities.getCurrentUser()!!
                    user.setPassword(newPassword)
                    // The save callback passes a null exception on success.
                    user.saveInBackground { e ->
                        if (e == null) {
                            progressIndicator?.visibility = View.INVISIBLE
                            updateButton?.setText("Successfully Updated")
                            // After success the update button stays disabled, so the same change
                            // can't be resubmitted. Only back is re-enabled.
                            backButton?.setEnabled(true)

                            // Handler() posts to the calling thread's looper, so back() runs 2000
                            // ms later with its slide animation.
                            val handler = Handler()
                            val runnable = Runnable {
                                back()
                            }
                            handler.postDelayed(runnable, 2000)
                        } else {
                            displayGeneralAlert(this@ChangePasswordActivity, appName, "We're Having Trouble Updating Your Password. Please Try Again.")
                            updateButton?.isEnabled = true
                            backButton?.isEnabled = true
                            progressIndicator?.visibility = View.INVISIBLE
                            updateButton?.setText(resources.getString(R.string.change_password_update_button))
                        }
                    }
                }
            })
        }
    }

    //---------------------------------------------------------------------------------------------
    // Field Cell
    //---------------------------------------------------------------------------------------------
    fun textFieldDidChange(field: EditText, position: Int) {
        // Row positions map to the password strings. Any position other than 0 or 1 writes the
        // confirm value.
        when (position) {
            0 -> currentPassword = field.text.toString()
            1 -> newPassword = field.text.toString()
            else -> confirmPassword = field.text.toString()
        }
    }

    //---------------------------------------------------------------------------------------------
    // Navigation
    //---------------------------------------------------------------------------------------------
    override fun back() {
        // The slide-in-left and slide-out-right pair runs after the base class's back handling.
        super.back()
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right)
    }

    //---------------------------------------------------------------------------------------------
    // Setup Colors
    //---------------------------------------------------------------------------------------------
    override fun setupColorsForView() {
        super.setupColorsForView()

        //Window
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.statusBarColor = getColorWithName("TableBackground")
        }

        //Views
        bgView?.setBackgroundColor(getColorWithName("TableBackground"))
        recyclerView?.setBackgroundColor(getColorWithName("TableBackground"))
        titleLabel?.setTextColor(getColorWithName("PrimaryText"))
        backButtonContainer?.setCardBackgroundColor(getColorWithName("White"))
        // mutate() gives this view its own drawable state, so the tint does not spread to other
        // users of the same drawable resource.
        setColorFilter(backButtonContainer?.background?.mutate(), getColorWithName("White"), null)
        setColorFilter(backIcon?.background?.mutate(), getColorWithName("DarkGrey"), null)
        updateButton?.setBackgroundColor(getColorWithName("BrandPrimary"))
        updateButton?.setTextColor(getColorWithName("White"))
        setColorFilter(progressIndicator?.indeterminateDrawable?.mutate(), getColorWithName("White"), null)

        // Rebinding makes every row run FieldViewHolder.setupColorsForView with the current
        // colors.
        adapter?.notifyDataSetChanged()
    }

    //---------------------------------------------------------------------------------------------
    // Recycler View
    //---------------------------------------------------------------------------------------------
    inner class RecyclerViewAdapter : BaseRecyclerViewAdapter(this@ChangePasswordActivity) {

        private var FIELD_VIEW = 0
        private val FOOTER_VIEW = 1

        /**
         * Serves two roles. With enumerate true it only returns the view type: FIELD_VIEW for
         * positions 0–2 and FOOTER_VIEW otherwise. With enumerate false it binds field rows.
         * Position 3 is never bound, it only gets the footer type.
         */
        override fun setupEnumerateView(holder: RecyclerView.ViewHolder?, position: Int, enumerate: Boolean) : Int {

            if (position < 3) {

                //Enumerates
                if (enumerate) {
                    return FIELD_VIEW
                }

                //Field
                val fieldHolder = holder as FieldViewHolder
                // Colors are applied on each bind, because a recycled holder may have been styled
                // before a color change.
                fieldHolder.setupColorsForView(this@ChangePasswordActivity)
                when (position) {
                    0 -> {
                        fieldHolder.label.setText("Current Password")
                        fieldHolder.setViewValue(currentPassword, position)
                        fieldHolder.updateFieldLabel(false)
                        fieldHolder.field.isEnabled = true
                        // The password input variation sets the keyboard type, and the
                        // transformation method masks the characters shown. Both are reset on each
                        // bind because holders are reused.
                        fieldHolder.field.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
                        fieldHolder.field.transformationMethod = PasswordTransformationMethod.getInstance()
                    }
                    1 -> {
                        fieldHolder.label.setText("New Password")
                        fieldHolder.setViewValue(newPassword, position)
                        fieldHolder.updateFieldLabel(false)
                        fieldHolder.field.isEnabled = true
                        fieldHolder.field.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
                        fieldHolder.field.transformationMethod = PasswordTransformationMethod.getInstance()
                    }
                    2 -> {
                        fieldHolder.label.setText("Confirm New Password")
                        fieldHolder.setViewValue(confirmPassword, position)
                        fieldHolder.updateFieldLabel(false)
                        fieldHolder.field.isEnabled = true
                        fieldHolder.field.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
                        fieldHolder.field.transformationMethod = PasswordTransformationMethod.getInstance()
                    }
                }

                //Field Listeners
                fieldHolder.setTextChangedListener{
                    textFieldDidChange(fieldHolder.field, position)
                }
                fieldHolder.setFieldActionListener{
                    // The field's editor action is handed to focusNextField together with this
                    // row's position.
                    focusNextField(recyclerView, fieldHolder.field, position)
                }
            }

            return FOOTER_VIEW
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) : RecyclerView.ViewHolder {
            val layoutInflater = LayoutInflater.from(parent.context)
            val viewHolder: RecyclerView.ViewHolder
            // Any viewType other than FIELD_VIEW inflates the footer.
            if (viewType == FIELD_VIEW) {
                val fieldView = layoutInflater.inflate(R.layout.list_item_field, parent, false)
                viewHolder = FieldViewHolder(fieldView, this@ChangePasswordActivity, false, false)
            } else {
                val footerView = layoutInflater.inflate(R.layout.list_item_options_footer_medium, parent, false)
                viewHolder = FooterViewHolder(footerView)
            }
            return viewHolder
        }

        override fun getItemCount() : Int {
            // Three field rows plus one footer. This count must agree with the position < 3 test
            // in setupEnumerateView.
            return 4
        }
    }
}
