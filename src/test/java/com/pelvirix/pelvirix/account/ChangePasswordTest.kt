/*
 * Tests the change-password screen reached through the account's "Change Password" row. submit
 * fills the three fields in the order current, new and confirm, then presses the update button.
 * Success shows in the button text and in the screen finishing. Each refusal shows as the message
 * of the latest alert dialog.
 */
package com.pelvirix.pelvirix.account

import android.app.Activity
import android.widget.Button
import com.pelvirix.pelvirix.Backend
import com.pelvirix.pelvirix.R
import com.pelvirix.pelvirix.components.account.ChangePasswordActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowAlertDialog

class ChangePasswordTest : AccountScreens() {
    /**
     * Rows 0, 1 and 2 of the screen's list hold the current, new and confirmation fields.
     */
    private fun submit(screen: Activity, current: String, new: String, confirm: String) {
        listOf(current, new, confirm).forEachIndexed { row, value -> field(screen, row).setText(value) }
        screen.findViewById<Button>(R.id.update_button).performClick()
    }

    @Test
    fun newPasswordIsSavedAfterTheCurrentOneIsChecked() {
        val email = signedIn()
        val screen = open(account(), "Change Password", ChangePasswordActivity::class.java).get()
        submit(screen, PASSWORD, "Secret-22", "Secret-22")
        assertTrue(Backend.waitFor { screen.findViewById<Button>(R.id.update_button).text == "Successfully Updated" })
        assertTrue(Backend.waitFor { screen.isFinishing })
        // A login without the master key proves that the server now accepts the new password.
        // request throws on any status of 400 or above.
        val login = Backend.request("POST", "/login", mapOf("username" to email.lowercase(), "password" to "Secret-22"), master = false)
        assertEquals(email.lowercase(), login["email"])
    }

    @Test
    fun eachCheckShowsItsMessageAndAWrongCurrentPasswordIsRefused() {
        signedIn()
        val screen = open(account(), "Change Password", ChangePasswordActivity::class.java).get()
        // In order: an empty current password, an empty new password, a new password with no
        // uppercase letter, a mismatched confirmation, and finally a wrong current password, which
        // is refused after the checks above pass.
        for ((values, message) in listOf(
                listOf("", "Secret-22", "Secret-22") to "Please Enter Your Current Password.",
                listOf(PASSWORD, "", "") to "Please Enter a New Password.",
                listOf(PASSWORD, "secret-22", "secret-22") to "Your New Password Must Contain 8 Characters, a Number, and an Upper and Lowercase Letter.",
                listOf(PASSWORD, "Secret-22", "Secret-23") to "Please Confirm Your New Password.",
                listOf("wrong-1", "Secret-22", "Secret-22") to "Your Current Password Must Match the Password on Your Pelvirix Account.")) {
            submit(screen, values[0], values[1], values[2])
            assertTrue(message, Backend.waitFor { alertMessage() == message })
            // Each dialog is dismissed before the next submission.
            ShadowAlertDialog.getLatestAlertDialog().dismiss()
        }
        // The refused entry is cleared and the old password still signs in.
        assertEquals("", field(screen, 0).text.toString())
        // The old password still logs in, because request would throw on a refused login.
        Backend.request("POST", "/login", mapOf("username" to com.parse.ParseUser.getCurrentUser().username, "password" to PASSWORD), master = false)
    }
}
