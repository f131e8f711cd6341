/*
 * Tests LoginActivity's email and password sign-in, a direct call of LoginStandardUserCallback,
 * and the platform preferences that show the sign-up and demo buttons. signIn() builds a fresh
 * LoginActivity for every attempt, so a message from one attempt never carries over to the next.
 * Results that depend on the server are awaited with Backend.waitFor, while checks on empty or
 * malformed fields are read right after the click. The last test changes a Platform record and
 * AppDelegate's static displayPlatformSchemaOption flags, and resets both in finally so later
 * tests start from the defaults.
 */
package com.pelvirix.pelvirix.entry

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.parse.ParseUser
import com.pelvirix.pelvirix.AppDelegate
import com.pelvirix.pelvirix.AppTest
import com.pelvirix.pelvirix.Backend
import com.pelvirix.pelvirix.R
import com.pelvirix.pelvirix.components.entry.LoginActivity
import com.pelvirix.pelvirix.components.main.MainTabActivity
import com.pelvirix.pelvirix.utilities.LoginStandardUserCallback
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric

class LoginTest : AppTest() {
    private fun signIn(email: String, password: String): LoginActivity {
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        login.findViewById<EditText>(R.id.email_field).setText(email)
        login.findViewById<EditText>(R.id.password_field).setText(password)
        login.findViewById<TextView>(R.id.sign_in_button).performClick()
        return login
    }

    private fun errorText(login: LoginActivity) = login.findViewById<TextView>(R.id.error_label).text.toString()

    @Test
    fun userWithActiveSubscriptionReachesMainTabs() {
        val email = Backend.unique("User") + "@example.com"
        // The admin role given to the user must end up as AppDelegate.userRole after the sign-in.
        Backend.user(email, "secret-1", Backend.organization(), role = "admin")
        // The email is lowercased before it is sent.
        val login = signIn(email.uppercase(), "secret-1")
        assertEquals(MainTabActivity::class.java.name, nextStarted(login)?.component?.className)
        assertEquals("admin", com.pelvirix.pelvirix.AppDelegate.instance.userRole)
    }

    @Test
    fun userWithoutActiveSubscriptionIsRefusedAndSignedOut() {
        val email = Backend.unique("user") + "@example.com"
        Backend.user(email, "secret-1", Backend.organization(active = false))
        val login = signIn(email, "secret-1")
        // Both must hold together: the refusal message is shown and no Parse user is current.
        assertTrue(Backend.waitFor { errorText(login) == "We're Having Trouble Signing You In" && ParseUser.getCurrentUser() == null })
        assertNull(nextStarted(login, 1))
    }

    @Test
    fun wrongPasswordAndEmptyFieldsShowTheirMessages() {
        val email = Backend.unique("user") + "@example.com"
        Backend.user(email, "secret-1", Backend.organization())
        val login = signIn(email, "wrong")
        // A wrong password is refused by the server, so only this message is awaited.
        assertTrue(Backend.waitFor { errorText(login) == "Invalid Email Or Password" })
        assertEquals("Please Enter Your Email", errorText(signIn(" ", "secret-1")))
        // An address containing < counts as not entered and gets the email message rather than a
        // server error.
        assertEquals("Please Enter Your Email", errorText(signIn("a<b@example.com", "secret-1")))
        // With a valid email, a whitespace-only password gets its own message; the lines above
        // show the email is checked first.
        assertEquals("Please Enter Your Password", errorText(signIn(email, "  ")))
        // Done on the password field signs in as the button does.
        val done = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        // With both fields empty, IME_ACTION_DONE must run the same checks and give the email
        // message.
        done.findViewById<EditText>(R.id.password_field).onEditorAction(EditorInfo.IME_ACTION_DONE)
        assertEquals("Please Enter Your Email", errorText(done))
    }

    @Test
    fun sessionTokenTheServerRejectsSignsNobodyIn() {
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        var success: Boolean? = null
        // The callback is invoked directly with a server result holding a sessionToken the server
        // does not know and a null error. The lambda records the success flag the callback
        // reports.
        LoginStandardUserCallback({ success = it }, false, login)(mapOf("sessionToken" to "r:unknown"), null)
        // A null value means the callback has not answered yet.
        assertTrue(Backend.waitFor { success != null })
        assertEquals(false, success)
        assertNull(ParseUser.getCurrentUser())
    }

    @Test
    fun platformPreferencesRevealSignUpAndDemo() {
        // The launch's own platform answer comes first, while no Platform record exists.
        var answered = false
        LocalBroadcastManager.getInstance(AppDelegate.instance).registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) { answered = true }
        }, IntentFilter("updatePlatformPostInitializeNotification"))
        // The result is not asserted: if the broadcast went out before the receiver was
        // registered, the wait simply runs out.
        Backend.waitFor(10) { answered }
        // Both preferences are set true, and with them the test expects the sign-up and demo
        // buttons to show.
        val platformId = Backend.create("Platform", mapOf("name" to "android",
            "preferences" to mapOf("schema_login_option_1" to true, "schema_login_option_2" to true)))
        try {
            val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
            val signUp = login.findViewById<View>(R.id.sign_up_button)
            val demo = login.findViewById<View>(R.id.demo_button)
            // Until start-up runs again, the screen uses the flags from the launch, which found no
            // record.
            assertEquals(View.INVISIBLE, signUp.visibility)
            // The platform start-up, as at the next launch, now finds the record.
            AppDelegate.instance.onCreate()
            // The buttons change only after start-up's platform request answers, so their
            // visibility is awaited.
            assertTrue(Backend.waitFor { signUp.visibility == View.VISIBLE && demo.visibility == View.VISIBLE })
        } finally {
            // The record is deleted and the static flags are reset because both outlive this
            // LoginActivity and would reach other tests.
            Backend.request("DELETE", "/classes/Platform/$platformId")
            AppDelegate.displayPlatformSchemaOption1 = false
            AppDelegate.displayPlatformSchemaOption2 = false
        }
    }
}
