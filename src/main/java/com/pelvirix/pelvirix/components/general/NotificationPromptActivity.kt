/*
 * Shows a full-screen prompt about notifications that either of its two buttons dismisses with a
 * slide-down exit. onCreate binds the layout views and sends both button clicks to onClick, which
 * picks the action by view id. Both the close path and the accept path end in back(). onStart
 * records through AppDelegate that the notification permission prompt has been requested, so the
 * flag is set once the screen is shown, whichever button is tapped afterwards. setupColorsForView
 * tints the background, the buttons and the labels from named colours.
 */
package com.pelvirix.pelvirix.components.general

import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.core.content.res.ResourcesCompat
import com.pelvirix.pelvirix.AppDelegate
import com.pelvirix.pelvirix.R
import com.pelvirix.pelvirix.components.shared.BaseActivity
import com.pelvirix.pelvirix.getColorWithName
import com.pelvirix.pelvirix.setColorFilter

class NotificationPromptActivity : BaseActivity(), View.OnClickListener {

    private var illustration: ImageView? = null
    private var closeButton: Button? = null
    private var acceptButton: Button? = null
    private var titleLabel: TextView? = null
    private var descriptionLabel: TextView? = null
    private var closeButtonContainer: CardView? = null
    private var acceptButtonContainer: CardView? = null
    private var closeIcon: View? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_notification_prompt)
        // bgView is a field of BaseActivity. It is bound here so that setupColorsForView can paint
        // it.
        bgView = findViewById(R.id.bg_view)

        illustration = findViewById(R.id.illustration)
        closeButton = findViewById(R.id.close_button)
        acceptButton = findViewById(R.id.accept_button)
        titleLabel = findViewById(R.id.title_label)
        descriptionLabel = findViewById(R.id.description_label)
        closeButtonContainer = findViewById(R.id.close_button_container)
        acceptButtonContainer = findViewById(R.id.accept_button_container)
        closeIcon = findViewById(R.id.close_icon)

        closeButton?.setOnClickListener(this)
        acceptButton?.setOnClickListener(this)
    }

    override fun onStart() {
        super.onStart()
        // This runs on every start, including a return from the background, so the flag is written
        // each time the prompt becomes visible.
        AppDelegate.instance.setDidRequestNotificationPermissions(true)
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.close_button -> back()
            // The accept button goes through requestNotifications, which leads to the same exit as
            // the close button.
            R.id.accept_button -> requestNotifications()
        }
    }

    private fun requestNotifications() {
        back()
    }

    /**
     * Replaces the default exit animation, so the screen underneath does not animate and this
     * screen slides down.
     */
    override fun back() {
        super.back()
        overridePendingTransition(R.anim.no_animation, R.anim.slide_down)
    }

    override fun setupColorsForView() {
        super.setupColorsForView()

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.statusBarColor = getColorWithName(this, "AuthBackground")
        }

        // Use light status bar icons on the dark background
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Clearing only the light-status-bar bit with and/inv keeps every other system UI flag
            // already set on the decor view.
            window.decorView.systemUiVisibility = window.decorView.systemUiVisibility and View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR.inv()
        }

        bgView?.setBackgroundColor(getColorWithName(this, "AuthBackground"))
        // mutate() gives this view its own drawable state, so the tint does not spread to other
        // views that share the same background resource.
        setColorFilter(closeIcon?.background?.mutate(), ResourcesCompat.getColor(resources, R.color.darkGrey, null), null)

        closeButtonContainer?.setCardBackgroundColor(getColorWithName(this, "White"))
        acceptButtonContainer?.setCardBackgroundColor(getColorWithName(this, "PrimaryButtonBackground"))
        setColorFilter(closeButtonContainer?.background?.mutate(), getColorWithName(this, "White"), null)
        setColorFilter(acceptButton?.background?.mutate(), getColorWithName(this, "PrimaryButtonBackground"), null)

        titleLabel?.setTextColor(getColorWithName(this, "PrimaryButton"))
        descriptionLabel?.setTextColor(getColorWithName(this, "PrimaryButton"))
    }
}
