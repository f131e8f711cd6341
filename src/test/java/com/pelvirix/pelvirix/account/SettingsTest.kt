/*
 * Drives the settings screens under Robolectric and checks both what they show and what reaches
 * the stored user. Each test signs in first. The dark-mode test walks from the account screen
 * through Settings to Dark Mode and counts the darkModeDidChange local broadcasts. The
 * notification tests click switches, the time picker and day checkmarks, then poll Backend until
 * the user's contactPreferences map holds the expected entries.
 */
package com.pelvirix.pelvirix.account

import android.app.Activity
import android.app.TimePickerDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatDelegate
import androidx.appcompat.widget.SwitchCompat
import androidx.core.content.ContextCompat
import com.pelvirix.pelvirix.AppDelegate
import com.pelvirix.pelvirix.Backend
import com.pelvirix.pelvirix.R
import com.pelvirix.pelvirix.components.settings.DarkModeSettingsActivity
import com.pelvirix.pelvirix.components.settings.NotificationSettingsActivity
import com.pelvirix.pelvirix.components.settings.SettingsActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowDialog

class SettingsTest : AccountScreens() {
    /**
     * Color of the screen's bg_view; the cast fails if that background is not a plain
     * ColorDrawable.
     */
    private fun background(activity: Activity) = (activity.findViewById<View>(R.id.bg_view).background as ColorDrawable).color

    /**
     * The contactPreferences map inside the record that user answers for this email; it is read
     * anew on each call, so Backend.waitFor polls see later saves.
     */
    private fun preferences(email: String) = user(email)["contactPreferences"] as Map<*, *>

    @Test
    fun darkModeChoiceIsStoredAppliedAndRecoloursTheScreens() {
        signedIn()
        // A night-mode change recreates the screens: their controllers hold the new ones.
        val settings = open(account(), "Settings", SettingsActivity::class.java)
        val darkMode = open(settings.get(), "Dark Mode", DarkModeSettingsActivity::class.java)
        // Kept as a fixed context for the receiver and for resolving colors, since settings.get()
        // answers the recreated instance after a mode change.
        val before = settings.get()
        var announced = 0
        LocalBroadcastManager.getInstance(before).registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) { announced++ }
        }, IntentFilter("darkModeDidChange"))
        clickRow(darkMode.get(), "Dark Mode")
        assertEquals("dark", AppDelegate.instance.darkModeSetting())
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode())
        // The condition never holds, so this spends the whole wait and lets the recreation and the
        // broadcast run before the checks.
        Backend.waitFor(1) { false }
        assertEquals(1, announced)
        assertEquals(ContextCompat.getColor(before, R.color.black), background(settings.get()))
        // Row 1 of Settings is the dark-mode row; its detail label names the chosen mode.
        assertEquals("Always Dark", rows(settings.get())[1].findViewById<TextView>(R.id.detail_label).text)
        clickRow(darkMode.get(), "Light Mode")
        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode())
        Backend.waitFor(1) { false }
        assertEquals(ContextCompat.getColor(before, R.color.tableGrey), background(darkMode.get()))
        // Of the first three rows only the second, the one just chosen, shows its check icon.
        assertEquals(listOf(View.GONE, View.VISIBLE, View.GONE), rows(darkMode.get()).take(3).map { it.findViewById<View>(R.id.check_icon).visibility })
    }

    @Test
    fun stockLevelReportSwitchTimeAndDaysAreSaved() {
        val email = signedIn()
        val settings = open(account(), "Settings", SettingsActivity::class.java).get()
        val screen = open(settings, "Notification Options", NotificationSettingsActivity::class.java).get()
        // The stock-level panel stays hidden until the switch turns the report on.
        assertEquals(View.GONE, screen.findViewById<View>(R.id.stock_level_preferences_bg).visibility)
        screen.findViewById<SwitchCompat>(R.id.stock_level_preferences_checkmark).performClick()
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.stock_level_preferences_bg).visibility)
        screen.findViewById<View>(R.id.time_field).performClick()
        val picker = ShadowDialog.getLatestDialog() as TimePickerDialog
        picker.updateTime(14, 5)
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // 14:05 shows in 12-hour form on screen, while the expected map below stores it as 14:05.
        assertEquals("2:05 PM", screen.findViewById<TextView>(R.id.time_field).text)
        screen.findViewById<View>(R.id.monday_checkmark).performClick()
        screen.findViewById<View>(R.id.friday_checkmark).performClick()
        // A second tap on Monday clears it again, which leaves only Friday in days.
        screen.findViewById<View>(R.id.monday_checkmark).performClick()
        val expected = mapOf("isActive" to true, "time" to "14:05", "days" to listOf("fri"))
        assertTrue(Backend.waitFor { preferences(email)["stockLevelSettings"] == expected })
    }

    @Test
    fun emailAndPushTogglesKeepTheirStockLevelRule() {
        val email = signedIn()
        // Built directly, without the account and settings screens in front of it.
        val screen = org.robolectric.Robolectric.buildActivity(NotificationSettingsActivity::class.java).setup().get()
        // Clicks a control, then polls until every expected key of the preferences has its value.
        fun tap(id: Int, vararg expected: Pair<String, Boolean>) {
            screen.findViewById<View>(id).performClick()
            assertTrue(Backend.waitFor { preferences(email).let { p -> expected.all { p[it.first] == it.second } } })
        }
        // Turning all emails off also clears the stock-level email, and turning the stock-level
        // email on sets all emails on again. Push works the same way, but turning the stock-level
        // push off leaves allPush on.
        tap(R.id.all_emails_checkmark, "allEmail" to false, "stockLevelEmail" to false)
        tap(R.id.stock_level_emails_checkmark, "allEmail" to true, "stockLevelEmail" to true)
        tap(R.id.all_push_checkmark, "allPush" to false, "stockLevelPush" to false)
        tap(R.id.stock_level_push_checkmark, "allPush" to true, "stockLevelPush" to true)
        tap(R.id.stock_level_push_checkmark, "allPush" to true, "stockLevelPush" to false)
        assertEquals(View.GONE, screen.findViewById<View>(R.id.stock_level_push_checkmark_icon).visibility)
    }
}
