/*
 * Shows and edits the signed-in user's notification settings, kept as a "contactPreferences" map
 * on the Parse user. The map holds four email and push booleans and a nested "stockLevelSettings"
 * map with an on/off flag, an "H:mm" time string and a list of three-letter day codes. onCreate
 * binds the views, attaches listeners, loads the map from the current user and draws it through
 * setCurrentPreferenceState. Each tap, switch change or time pick edits the in-memory map, redraws
 * the matching checkmark through handleCheckmarkDisplay and calls updateContactPreferences, which
 * writes the whole map back and then refetches the user. For the email and push rows, the icons'
 * visibility also serves as the current on/off value, so the display and the map must change
 * together.
 */
package com.pelvirix.pelvirix.components.settings

import android.app.TimePickerDialog
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.widget.SwitchCompat
import androidx.cardview.widget.CardView
import androidx.core.content.res.ResourcesCompat

import com.parse.GetCallback
import com.parse.ParseUser
import com.pelvirix.pelvirix.R
import com.pelvirix.pelvirix.components.shared.BaseActivity
import com.pelvirix.pelvirix.displayGeneralAlert
import com.pelvirix.pelvirix.getColorWithName
import com.pelvirix.pelvirix.setColorFilter
import com.pelvirix.pelvirix.utilities.WebUtilities

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** The screen that allows the user to control when and how they want to be notified */
class NotificationSettingsActivity : BaseActivity(), View.OnClickListener {

    /**
     * Navigation bar views. Of these, only the back button takes clicks; the rest are only
     * recolored in setupColorsForView.
     */
    private var backButton: Button? = null
    private var backButtonContainer: CardView? = null
    private var backIcon: View? = null
    private var navigationBar: LinearLayout? = null
    private var titleLabel: TextView? = null

    /**
     * Tappable containers, one per day and one per email or push option. onClick tells them apart
     * by id, and handleCheckmarkDisplay swaps their background between the filled and the outline
     * drawable.
     */
    private var sundayCheckmark: RelativeLayout? = null
    private var mondayCheckmark: RelativeLayout? = null
    private var tuesdayCheckmark: RelativeLayout? = null
    private var wednesdayCheckmark: RelativeLayout? = null
    private var thursdayCheckmark: RelativeLayout? = null
    private var fridayCheckmark: RelativeLayout? = null
    private var saturdayCheckmark: RelativeLayout? = null
    private var allEmailsCheckmark: RelativeLayout? = null
    private var stockLevelEmailsCheckmark: RelativeLayout? = null
    private var allPushCheckmark: RelativeLayout? = null
    private var stockLevelPushCheckmark: RelativeLayout? = null

    /**
     * Text views that setupColorsForView recolors. None of them has its text changed in this
     * class.
     */
    private var emailPreferencesLabel: TextView? = null
    private var emailPreferencesSublabel: TextView? = null
    private var allEmailsLabel: TextView? = null
    private var stockLevelEmailsLabel: TextView? = null
    private var pushPreferencesLabel: TextView? = null
    private var pushPreferencesSublabel: TextView? = null
    private var allPushLabel: TextView? = null
    private var stockLevelPushLabel: TextView? = null
    private var stockLevelPreferencesLabel: TextView? = null
    private var stockLevelPreferencesSublabel: TextView? = null
    private var timeFieldLabel: TextView? = null
    private var daysOfWeekLabel: TextView? = null
    private var sundayLabel: TextView? = null
    private var mondayLabel: TextView? = null
    private var tuesdayLabel: TextView? = null
    private var wednesdayLabel: TextView? = null
    private var thursdayLabel: TextView? = null
    private var fridayLabel: TextView? = null
    private var saturdayLabel: TextView? = null

    /**
     * Cards recolored in setupColorsForView. The stock-level card is visible only while
     * stockLevelSettings["isActive"] is true; otherwise it is set to GONE, so it takes no layout
     * space.
     */
    private var emailPreferencesBg: CardView? = null
    private var pushPreferencesBg: CardView? = null
    private var stockLevelPreferencesBg: CardView? = null

    /**
     * Mirrors stockLevelSettings["isActive"]. Its change listener stores the new value, saves it
     * and shows or hides the stock-level card.
     */
    private var stockLevelPreferencesSwitch: SwitchCompat? = null

    // Checkmark icons
    private var sundayCheckmarkIcon: View? = null
    private var mondayCheckmarkIcon: View? = null
    private var tuesdayCheckmarkIcon: View? = null
    private var wednesdayCheckmarkIcon: View? = null
    private var thursdayCheckmarkIcon: View? = null
    private var fridayCheckmarkIcon: View? = null
    private var saturdayCheckmarkIcon: View? = null
    /**
     * handlePreferenceCheckmark reads the visibility of these four email and push icons as the
     * current value of each option. They must change only through handleCheckmarkDisplay, together
     * with the map, or a tap will flip the wrong value.
     */
    private var allEmailsCheckmarkIcon: View? = null
    private var stockLevelEmailsCheckmarkIcon: View? = null
    private var allPushCheckmarkIcon: View? = null
    private var stockLevelPushCheckmarkIcon: View? = null

    /**
     * Shows the stored time in 12-hour form, so "14:30" appears as "2:30 PM". Tapping it opens the
     * time picker.
     */
    private var timeField: TextView? = null

    /**
     * Empty until setCurrentPreferenceState runs. After that it is the same list object stored
     * under stockLevelSettings["days"], not a copy, so adding or removing a code here also changes
     * the map.
     */
    private var daysOfWeek = ArrayList<String>()
    /**
     * Empty until onCreate replaces it with the user's map. Every handler reads keys from it with
     * unchecked casts, so allEmail, stockLevelEmail, allPush, stockLevelPush and
     * stockLevelSettings must all be present before any handler runs.
     */
    private var contactPreferences = HashMap<String, Any>()

    /**
     * Called when the activity is created. View and activity setup runs here.
     *
     * @param savedInstanceState The previously saved data.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The layout must be set before the findViewById calls below, which search this layout for
        // the views.
        setContentView(R.layout.activity_notification_settings)

        // Setup view references
        bgView = findViewById(R.id.bg_view)
        // Every reference is nullable and used with ?., so an id missing from the layout leaves
        // its view null and the updates to it are skipped.
        navigationBar = findViewById(R.id.navigation_bar)
        backButtonContainer = findViewById(R.id.back_button_container)
        titleLabel = findViewById(R.id.title_label)
        backButton = findViewById(R.id.back_button)
        backIcon = findViewById(R.id.back_icon)

        sundayCheckmark = findViewById(R.id.sunday_checkmark)
        mondayCheckmark = findViewById(R.id.monday_checkmark)
        tuesdayCheckmark = findViewById(R.id.tuesday_checkmark)
        wednesdayCheckmark = findViewById(R.id.wednesday_checkmark)
        thursdayCheckmark = findViewById(R.id.thursday_checkmark)
        fridayCheckmark = findViewById(R.id.friday_checkmark)
        saturdayCheckmark = findViewById(R.id.saturday_checkmark)
        allEmailsCheckmark = findViewById(R.id.all_emails_checkmark)
        stockLevelEmailsCheckmark = findViewById(R.id.stock_level_emails_checkmark)
        allPushCheckmark = findViewById(R.id.all_push_checkmark)
        stockLevelPushCheckmark = findViewById(R.id.stock_level_push_checkmark)

        emailPreferencesLabel = findViewById(R.id.email_preferences_label)
        emailPreferencesSublabel = findViewById(R.id.email_preferences_sublabel)
        allEmailsLabel = findViewById(R.id.all_emails_label)
        stockLevelEmailsLabel = findViewById(R.id.stock_level_emails_label)
        pushPreferencesLabel = findViewById(R.id.push_preferences_label)
        pushPreferencesSublabel = findViewById(R.id.push_preferences_sublabel)
        allPushLabel = findViewById(R.id.all_push_label)
        stockLevelPushLabel = findViewById(R.id.stock_level_push_label)
        stockLevelPreferencesLabel = findViewById(R.id.stock_level_preferences_label)
        stockLevelPreferencesSublabel = findViewById(R.id.stock_level_preferences_sublabel)
        timeFieldLabel = findViewById(R.id.time_field_label)
        daysOfWeekLabel = findViewById(R.id.days_of_week_label)
        sundayLabel = findViewById(R.id.sunday_label)
        mondayLabel = findViewById(R.id.monday_label)
        tuesdayLabel = findViewById(R.id.tuesday_label)
        wednesdayLabel = findViewById(R.id.wednesday_label)
        thursdayLabel = findViewById(R.id.thursday_label)
        fridayLabel = findViewById(R.id.friday_label)
        saturdayLabel = findViewById(R.id.saturday_label)

        emailPreferencesBg = findViewById(R.id.email_preferences_bg)
        pushPreferencesBg = findViewById(R.id.push_preferences_bg)
        stockLevelPreferencesBg = findViewById(R.id.stock_level_preferences_bg)

        stockLevelPreferencesSwitch = findViewById(R.id.stock_level_preferences_checkmark)

        sundayCheckmarkIcon = findViewById(R.id.sunday_checkmark_icon)
        mondayCheckmarkIcon = findViewById(R.id.monday_checkmark_icon)
        tuesdayCheckmarkIcon = findViewById(R.id.tuesday_checkmark_icon)
        wednesdayCheckmarkIcon = findViewById(R.id.wednesday_checkmark_icon)
        thursdayCheckmarkIcon = findViewById(R.id.thursday_checkmark_icon)
        fridayCheckmarkIcon = findViewById(R.id.friday_checkmark_icon)
        saturdayCheckmarkIcon = findViewById(R.id.saturday_checkmark_icon)
        allEmailsCheckmarkIcon = findViewById(R.id.all_emails_checkmark_icon)
        stockLevelEmailsCheckmarkIcon = findViewById(R.id.stock_level_emails_checkmark_icon)
        allPushCheckmarkIcon = findViewById(R.id.all_push_checkmark_icon)
        stockLevelPushCheckmarkIcon = findViewById(R.id.stock_level_push_checkmark_icon)

        timeField = findViewById(R.id.time_field)

        // One listener serves all of these views, and onClick routes each click by view id. The
        // click targets are the day and option containers, not their icons.
        backButton?.setOnClickListener(this)
        sundayCheckmark?.setOnClickListener(this)
        mondayCheckmark?.setOnClickListener(this)
        tuesdayCheckmark?.setOnClickListener(this)
        wednesdayCheckmark?.setOnClickListener(this)
        thursdayCheckmark?.setOnClickListener(this)
        fridayCheckmark?.setOnClickListener(this)
        saturdayCheckmark?.setOnClickListener(this)
        allEmailsCheckmark?.setOnClickListener(this)
        stockLevelEmailsCheckmark?.setOnClickListener(this)
        allPushCheckmark?.setOnClickListener(this)
        stockLevelPushCheckmark?.setOnClickListener(this)

        timeField?.setOnClickListener(this)

        // This listener is registered before the saved state is applied. When
        // setCurrentPreferenceState later sets isChecked to a value that differs from the switch's
        // current state, this listener fires during startup and saves the map back to the server.
        stockLevelPreferencesSwitch?.setOnCheckedChangeListener { _, isActive ->
            val stockLevelSettings = contactPreferences["stockLevelSettings"] as HashMap<String, Any>
            // The nested map is edited in place. Putting it back under the same key keeps the
            // top-level map pointing at it before the save.
            stockLevelSettings["isActive"] = isActive
            contactPreferences["stockLevelSettings"] = stockLevelSettings
            updateContactPreferences()

            // Applies the same visibility rule that setCurrentPreferenceState uses on load, so the
            // card follows the switch both on startup and on each change.
            if (isActive) stockLevelPreferencesBg?.visibility = View.VISIBLE
            else stockLevelPreferencesBg?.visibility = View.GONE
        }

        // The unchecked cast below requires a signed-in user whose "contactPreferences" value is a
        // HashMap. A null user or a missing value makes the cast throw.
        val user = WebUtilities.getCurrentUser()
        contactPreferences = user?.get("contactPreferences") as HashMap<String, Any>

        // Draws every checkmark, the time text and the switch from the map just loaded.
        setCurrentPreferenceState(contactPreferences)
    }

    /**
     * Listen for view actions.
     *
     * @param v The view that was clicked.
     */
    override fun onClick(v: View) {
        // Only the views registered in onCreate reach this point. An id with no branch does
        // nothing.
        when (v.id) {
            R.id.back_button -> back()
            // The keys passed here must exactly match the keys in contactPreferences and the cases
            // in handleCheckmarkDisplay, because the same strings select both the map entry and
            // the view to redraw.
            R.id.all_emails_checkmark -> handlePreferenceCheckmark("allEmail")
            R.id.stock_level_emails_checkmark -> handlePreferenceCheckmark("stockLevelEmail")
            R.id.all_push_checkmark -> handlePreferenceCheckmark("allPush")
            R.id.stock_level_push_checkmark -> handlePreferenceCheckmark("stockLevelPush")
            R.id.time_field -> handleTimeAction()
            R.id.sunday_checkmark -> handleDayCheckmark("sun")
            R.id.monday_checkmark -> handleDayCheckmark("mon")
            R.id.tuesday_checkmark -> handleDayCheckmark("tue")
            R.id.wednesday_checkmark -> handleDayCheckmark("wed")
            R.id.thursday_checkmark -> handleDayCheckmark("thu")
            R.id.friday_checkmark -> handleDayCheckmark("fri")
            R.id.saturday_checkmark -> handleDayCheckmark("sat")
        }
    }

    /**
     * Update the current state of the contact preferences.
     *
     * @param preferences The current state.
     */
    private fun setCurrentPreferenceState(preferences: HashMap<String, Any>) {
        // Get all settings from hashmap
        val allEmail = preferences["allEmail"] as Boolean
        // Each value is cast to a non-null Boolean, so a missing or non-Boolean value throws here,
        // before anything is drawn.
        val stockLevelEmail = preferences["stockLevelEmail"] as Boolean
        val allPush = preferences["allPush"] as Boolean
        val stockLevelPush = preferences["stockLevelPush"] as Boolean
        // Reads from the field rather than from the parameter. Every shown caller passes
        // contactPreferences, so both refer to the same map.
        val stockLevelSettings = contactPreferences["stockLevelSettings"] as HashMap<String, Any>
        val isActive = stockLevelSettings["isActive"] as Boolean
        val time = stockLevelSettings["time"] as String
        // Assigns the stored list itself, so later day toggles edit the map's list directly.
        daysOfWeek = stockLevelSettings["days"] as ArrayList<String>

        // Update checkmarks
        handleCheckmarkDisplay("allEmail", allEmail)
        handleCheckmarkDisplay("stockLevelEmail", stockLevelEmail)
        handleCheckmarkDisplay("allPush", allPush)
        handleCheckmarkDisplay("stockLevelPush", stockLevelPush)

        // A day is checked exactly when its code is in the list; for example, ["mon", "fri"]
        // checks only Monday and Friday.
        handleCheckmarkDisplay("sun", daysOfWeek.contains("sun"))
        handleCheckmarkDisplay("mon", daysOfWeek.contains("mon"))
        handleCheckmarkDisplay("tue", daysOfWeek.contains("tue"))
        handleCheckmarkDisplay("wed", daysOfWeek.contains("wed"))
        handleCheckmarkDisplay("thu", daysOfWeek.contains("thu"))
        handleCheckmarkDisplay("fri", daysOfWeek.contains("fri"))
        handleCheckmarkDisplay("sat", daysOfWeek.contains("sat"))

        // Converts the stored 24-hour string into the field's 12-hour text.
        formatTimeValue(time)
        // Because the listener is already attached, setting this fires it whenever the value
        // actually changes, which starts a save.
        stockLevelPreferencesSwitch?.isChecked = isActive

        if (isActive) stockLevelPreferencesBg?.visibility = View.VISIBLE
        else stockLevelPreferencesBg?.visibility = View.GONE
    }

    /**
     * Update the local contact preferences to the online database.
     */
    private fun updateContactPreferences() {
        // Sends the whole map, not only the key that changed, so every save carries all current
        // settings. Each handler calls this after every single change, so several quick taps start
        // several saves.
        val user = WebUtilities.getCurrentUser()
        user?.put("contactPreferences", contactPreferences)
        // The fetch starts only from the save callback, so it refreshes the user after the write
        // instead of alongside it. A failed save is told to the user while the screen is open;
        // the fetch ignores its result.
        user?.saveInBackground { e ->
            if (e != null && !isFinishing) displayGeneralAlert(this, resources.getString(R.string.app_name), "We're Having Trouble Saving Your Preferences. Please Try Again.")
            user.fetchInBackground(GetCallback<ParseUser> { _, _ ->
                // Do nothing
            })
        }
    }

    /**
     * Handle any actions associated with the email and push checkmarks.
     *
     * @param preference The checkmark that was pressed.
     */
    private fun handlePreferenceCheckmark(preference: String) {
        // Each branch computes the new value from the current icon visibility rather than from the
        // map. A visible icon means "on", so a tap on a visible icon stores false and a tap on a
        // hidden icon stores true.
        when (preference) {
            // "All Push" checkmark
            "allPush" -> {
                contactPreferences[preference] = !(allPushCheckmarkIcon?.visibility == View.VISIBLE)

                // Update the local checkmark
                val checked = contactPreferences[preference] as Boolean
                handleCheckmarkDisplay(preference, checked)

                // If turning off "All Push", then logically, stock level should be turned off
                if (!(contactPreferences[preference] as Boolean)) {
                    contactPreferences["stockLevelPush"] = false
                    handleCheckmarkDisplay("stockLevelPush", false)
                }
            }
            // "Stock Level Push" checkmark
            "stockLevelPush" -> {
                contactPreferences[preference] = !(stockLevelPushCheckmarkIcon?.visibility == View.VISIBLE)

                // Update the local checkmark
                val checked = contactPreferences[preference] as Boolean
                handleCheckmarkDisplay(preference, checked)

                // If stock level push is turned on, then logically, "All Push" should be turned on
                if (contactPreferences[preference] as Boolean) {
                    contactPreferences["allPush"] = true
                    handleCheckmarkDisplay("allPush", true)
                }
            }
            // "All Emails" checkmark
            "allEmail" -> {
                contactPreferences[preference] = !(allEmailsCheckmarkIcon?.visibility == View.VISIBLE)

                // Update the local checkmark
                val checked = contactPreferences[preference] as Boolean
                handleCheckmarkDisplay(preference, checked)

                // If turning off "All Emails", then logically, stock level should be turned off
                if (!(contactPreferences[preference] as Boolean)) {
                    contactPreferences["stockLevelEmail"] = false
                    handleCheckmarkDisplay("stockLevelEmail", false)
                }
            }
            // "Stock Level Emails" checkmark
            "stockLevelEmail" -> {
                contactPreferences[preference] = !(stockLevelEmailsCheckmarkIcon?.visibility == View.VISIBLE)

                // Update the local checkmark
                val checked = contactPreferences[preference] as Boolean
                handleCheckmarkDisplay(preference, checked)

                // If stock level emails are turned on, then logically, "All Emails" should be turned on
                if (contactPreferences[preference] as Boolean) {
                    contactPreferences["allEmail"] = true
                    handleCheckmarkDisplay("allEmail", true)
                }
            }
        }

        // Runs after every branch. It also runs when the key matches no branch, in which case the
        // unchanged map is saved.
        updateContactPreferences()
    }

    /**
     * Handle which days of the week that the user wants to receive reports on.
     *
     * @param day The day that was changed.
     */
    private fun handleDayCheckmark(day: String) {
        // The contains check means this path adds each code at most once; remove drops the first
        // match.
        if (daysOfWeek.contains(day)) {
            daysOfWeek.remove(day)
        } else {
            // New codes go at the end, so the list order follows the order of taps. For example,
            // ["mon"] followed by a tap on Sunday gives ["mon", "sun"].
            daysOfWeek.add(day)
        }

        // After setCurrentPreferenceState, daysOfWeek is already the list inside this map, so this
        // assignment stores the same object again before the save.
        val stockLevelSettings = contactPreferences["stockLevelSettings"] as HashMap<String, Any>
        stockLevelSettings["days"] = daysOfWeek
        contactPreferences["stockLevelSettings"] = stockLevelSettings
        updateContactPreferences()

        // The checkmark is redrawn from list membership after the change, not from the tap itself,
        // so display and data agree.
        handleCheckmarkDisplay(day, daysOfWeek.contains(day))
    }

    /**
     * Display the checkmark depending on the action that was done. On or off.
     *
     * @param id The action that was done.
     * @param checked Whether 'on' or 'off' the checkmark should be displayed.
     */
    private fun handleCheckmarkDisplay(id: String, checked: Boolean) {
        // Each branch sets the container background (filled when checked, outline when not) and
        // the icon visibility together. An id with no branch changes nothing.
        when (id) {
            "sun" -> {
                if (checked) {
                    sundayCheckmark?.background = ResourcesCompat.getDrawable(resources, R.drawable.blue_rounded_rectangle, null)
                    sundayCheckmarkIcon?.visibility = View.VISIBLE
                } else {
                    sundayCheckmark?.background = ResourcesCompat.getDrawable(resources, R.drawable.checkmark_outline_rectangle, null)
                    sundayCheckmarkIcon?.visibility = View.GONE
                }
            }
            "mon" -> {
                if (checked) {
                    mondayCheckmark?.background = ResourcesCompat.getDrawable(resources, R.drawable.blue_rounded_rectangle, null)
                    mondayCheckmarkIcon?.visibility = View.VISIBLE
                } else {
                    mondayCheckmark?.background = ResourcesCompat.getDrawable(resources, R.drawable.checkmark_outline_rectangle, null)
                    mondayCheckmarkIcon?.visibility = View.GONE
                }
            }
            "tue" -> {
                if (checked) {
                    tuesdayCheckmark?.background = ResourcesCompat.getDrawable(resources, R.drawable.blue_rounded_rectangle, null)
                    tuesdayCheckmarkIcon?.visibility = View.VISIBLE
                } else {
                    tuesdayCheckmark?.background = ResourcesCompat.getDrawable(resources, R.drawable.checkmark_outline_rectangle, null)
                    tuesdayCheckmarkIcon?.visibility = View.GONE
                }
            }
            "wed" -> {
                if (checked) {
                    wednesdayCheckmark?.background = ResourcesCompat.getDrawable(resources, R.drawable.blue_rounded_rectangle, null)
                    wednesdayCheckmarkIcon?.visibility = View.VISIBLE
                } else {
                    wednesdayCheckmark?.background = ResourcesCompat.getDrawable(resources, R.drawable.checkmark_outline_rectangle, null)
                    wednesdayCheckmarkIcon?.visibility = View.GONE
                }
            }
            "thu" -> {
                if (checked) {
                    thursdayCheckmark?.background = ResourcesCompat.getDrawable(resources, R.drawable.blue_rounded_rectangle, null)
                    thursdayCheckmarkIcon?.visibility = View.VISIBLE
                } else {
                    thursdayCheckmark?.background = ResourcesCompat.getDrawable(resources, R.drawable.checkmark_outline_rectangle, null)
                    thursdayCheckmarkIcon?.visibility = View.GONE
                }
            }
            "fri" -> {
                if (checked) {
                    fridayCheckmark?.background = ResourcesCompat.getDrawable(resources, R.drawable.blue_rounded_rectangle, null)
                    fridayCheckmarkIcon?.visibility = View.VISIBLE
                } else {
                    fridayCheckmark?.background = ResourcesCompat.getDrawable(resources, R.drawable.checkmark_outline_rectangle, null)
                    fridayCheckmarkIcon?.visibility = View.GONE
                }
            }
            "sat" -> {
                if (checked) {
                    saturdayCheckmark?.background = ResourcesCompat.getDrawable(resources, R.drawable.blue_rounded_rectangle, null)
                    saturdayCheckmarkIcon?.visibility = View.VISIBLE
                } else {
                    saturdayCheckmark?.background = ResourcesCompat.getDrawable(resources, R.drawable.checkmark_outline_rectangle, null)
                    saturdayCheckmarkIcon?.visibility = View.GONE
                }
            }
            "allEmail" -> {
                // For the four email and push rows, the icon visibility set here is what the next
                // tap reads as the current value.
                if (checked) {
                    allEmailsCheckmark?.background = ResourcesCompat.getDrawable(resources, R.drawable.blue_rounded_rectangle, null)
                    allEmailsCheckmarkIcon?.visibility = View.VISIBLE
                } else {
                    allEmailsCheckmark?.background = ResourcesCompat.getDrawable(resources, R.drawable.checkmark_outline_rectangle, null)
                    allEmailsCheckmarkIcon?.visibility = View.GONE
                }
            }
            "stockLevelEmail" -> {
                if (checked) {
                    stockLevelEmailsCheckmark?.background = ResourcesCompat.getDrawable(resources, R.drawable.blue_rounded_rectangle, null)
                    stockLevelEmailsCheckmarkIcon?.visibility = View.VISIBLE
                } else {
                    stockLevelEmailsCheckmark?.background = ResourcesCompat.getDrawable(resources, R.drawable.checkmark_outline_rectangle, null)
                    stockLevelEmailsCheckmarkIcon?.visibility = View.GONE
                }
            }
            "allPush" -> {
                if (checked) {
                    allPushCheckmark?.background = ResourcesCompat.getDrawable(resources, R.drawable.blue_rounded_rectangle, null)
                    allPushCheckmarkIcon?.visibility = View.VISIBLE
                } else {
                    allPushCheckmark?.background = ResourcesCompat.getDrawable(resources, R.drawable.checkmark_outline_rectangle, null)
                    allPushCheckmarkIcon?.visibility = View.GONE
                }
            }
            "stockLevelPush" -> {
                if (checked) {
                    stockLevelPushCheckmark?.background = ResourcesCompat.getDrawable(resources, R.drawable.blue_rounded_rectangle, null)
                    stockLevelPushCheckmarkIcon?.visibility = View.VISIBLE
                } else {
                    stockLevelPushCheckmark?.background = ResourcesCompat.getDrawable(resources, R.drawable.checkmark_outline_rectangle, null)
                    stockLevelPushCheckmarkIcon?.visibility = View.GONE
                }
            }
        }
    }

    /**
     * Handle any actions associated with the time field.
     */
    private fun handleTimeAction() {
        // The stored time must be in "hour:minute" digits. Splitting on ":" and taking the first
        // and last pieces turns "7:05" into hour 7 and minute 5; a non-numeric piece makes toInt
        // throw.
        val stockLevelSettings = contactPreferences["stockLevelSettings"] as HashMap<String, Any>
        val time = stockLevelSettings["time"] as String

        val hourMinute = time.split(":")
        val hour = hourMinute.first().toInt()
        val minute = hourMinute.last().toInt()

        // Opens at the stored time in 12-hour mode, because the last argument is false. Nothing is
        // stored or saved unless the user confirms a time.
        val timePicker = TimePickerDialog(this,
                TimePickerDialog.OnTimeSetListener { _, hour, minute ->
                    val hourValue = if (hour >= 10) hour.toString() else "0" + hour.toString()
                    // Pads each part to two digits, so the stored form is always "HH:mm"; for
                    // example, hour 9 and minute 5 give "09:05".
                    val minuteValue = if (minute >= 10) minute.toString() else "0" + minute.toString()
                    val selectedTime = "$hourValue:$minuteValue"

                    formatTimeValue(selectedTime)

                    // Reads the nested map again when the time is confirmed and edits it in place,
                    // then puts it back and saves.
                    val settings = contactPreferences["stockLevelSettings"] as HashMap<String, Any>
                    settings["time"] = selectedTime

                    contactPreferences["stockLevelSettings"] = settings
                    updateContactPreferences()
                }, hour, minute, false)
        timePicker.show()
    }

    /**
     * Use `SimpleDateFormat` to format the time nicely.
     *
     * @param timeString The time to format.
     */
    private fun formatTimeValue(timeString: String) {
        // "H" accepts one or two hour digits, so both "9:05" and "09:05" parse. Locale.US fixes
        // the "AM"/"PM" text whatever the device language.
        val fd = SimpleDateFormat("H:mm", Locale.US)
        // parse throws ParseException when the string does not match the pattern; the !! only
        // covers the nullable return type.
        val dd: Date = fd.parse(timeString)!!
        // Produces 12-hour output without a leading zero: "14:30" becomes "2:30 PM" and "00:15"
        // becomes "12:15 AM".
        val df = SimpleDateFormat("h:mm a", Locale.US)
        val formattedTime = df.format(dd)
        timeField?.text = formattedTime
    }

    /** Navigate back to the previous screen. */
    override fun back() {
        super.back()
        // Sets the transition for leaving this screen: the previous screen slides in from the left
        // while this one slides out to the right.
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right)
    }

    /** Setup all the colors for all the views in the class. */
    override fun setupColorsForView() {
        super.setupColorsForView()
        // Status bar
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            window.statusBarColor = getColorWithName(this, "TableBackground")
        }

        bgView?.setBackgroundColor(getColorWithName(this, "TableBackground"))
        navigationBar?.setBackgroundColor(getColorWithName(this, "TableBackground"))

        emailPreferencesBg?.setCardBackgroundColor(getColorWithName(this, "FieldBackground"))
        // mutate() gives this view its own drawable state, so the color filter does not spread to
        // other views that share the same drawable resource.
        var drawable = emailPreferencesBg?.background?.mutate()
        setColorFilter(drawable, getColorWithName(this, "FieldBackground"), null)

        pushPreferencesBg?.setCardBackgroundColor(getColorWithName(this, "FieldBackground"))
        drawable = pushPreferencesBg?.background?.mutate()
        setColorFilter(drawable, getColorWithName(this, "FieldBackground"), null)

        stockLevelPreferencesBg?.setCardBackgroundColor(getColorWithName(this, "FieldBackground"))
        drawable = stockLevelPreferencesBg?.background?.mutate()
        setColorFilter(drawable, getColorWithName(this, "FieldBackground"), null)

        titleLabel?.setTextColor(getColorWithName(this, "PrimaryText"))

        emailPreferencesLabel?.setTextColor(getColorWithName(this, "PrimaryText"))
        emailPreferencesSublabel?.setTextColor(getColorWithName(this, "SecondaryText"))
        allEmailsLabel?.setTextColor(getColorWithName(this, "PrimaryText"))
        stockLevelEmailsLabel?.setTextColor(getColorWithName(this, "PrimaryText"))

        pushPreferencesLabel?.setTextColor(getColorWithName(this, "PrimaryText"))
        pushPreferencesSublabel?.setTextColor(getColorWithName(this, "SecondaryText"))
        allPushLabel?.setTextColor(getColorWithName(this, "PrimaryText"))
        stockLevelPushLabel?.setTextColor(getColorWithName(this, "PrimaryText"))

        stockLevelPreferencesLabel?.setTextColor(getColorWithName(this, "PrimaryText"))
        stockLevelPreferencesSublabel?.setTextColor(getColorWithName(this, "SecondaryText"))
        timeFieldLabel?.setTextColor(getColorWithName(this, "SecondaryText"))
        daysOfWeekLabel?.setTextColor(getColorWithName(this, "SecondaryText"))
        sundayLabel?.setTextColor(getColorWithName(this, "PrimaryText"))
        mondayLabel?.setTextColor(getColorWithName(this, "PrimaryText"))
        tuesdayLabel?.setTextColor(getColorWithName(this, "PrimaryText"))
        wednesdayLabel?.setTextColor(getColorWithName(this, "PrimaryText"))
        thursdayLabel?.setTextColor(getColorWithName(this, "PrimaryText"))
        fridayLabel?.setTextColor(getColorWithName(this, "PrimaryText"))
        saturdayLabel?.setTextColor(getColorWithName(this, "PrimaryText"))
        timeField?.setTextColor(getColorWithName(this, "PrimaryText"))

        // The back button sits on a white card, and its icon is tinted dark grey below, using the
        // same mutate-then-filter steps.
        backButtonContainer?.setCardBackgroundColor(getColorWithName(this, "White"))
        drawable = backButtonContainer?.background?.mutate()
        setColorFilter(drawable, getColorWithName(this, "White"), null)

        drawable = backIcon?.background?.mutate()
        setColorFilter(drawable, getColorWithName(this, "DarkGrey"), null)

        // After recoloring, redraws the checkmarks, time and switch from contactPreferences. This
        // requires the map to be loaded already with all its keys, since setCurrentPreferenceState
        // casts each one.
        setCurrentPreferenceState(contactPreferences)
    }
}
