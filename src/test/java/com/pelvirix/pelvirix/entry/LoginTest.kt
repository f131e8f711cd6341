package com.pelvirix.pelvirix.entry

import android.widget.EditText
import android.widget.TextView
import com.parse.ParseUser
import com.pelvirix.pelvirix.AppTest
import com.pelvirix.pelvirix.Backend
import com.pelvirix.pelvirix.R
import com.pelvirix.pelvirix.components.entry.LoginActivity
import com.pelvirix.pelvirix.components.main.MainTabActivity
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
        Backend.user(email, "secret-1", Backend.organization(), role = "admin")
        // The email is lowercased before it is sent.
        val login = signIn(email.uppercase(), "secret-1")
        assertEquals(MainTabActivity::class.java.name, nextStarted(login)?.component?.className)
        assertEquals("admin", com.pelvirix.pelvirix.AppDelegate.getInstance().userRole)
    }

    @Test
    fun userWithoutActiveSubscriptionIsRefusedAndSignedOut() {
        val email = Backend.unique("user") + "@example.com"
        Backend.user(email, "secret-1", Backend.organization(active = false))
        val login = signIn(email, "secret-1")
        assertTrue(Backend.waitFor { errorText(login) == "We're Having Trouble Signing You In" && ParseUser.getCurrentUser() == null })
        assertNull(nextStarted(login, 1))
    }

    @Test
    fun wrongPasswordAndEmptyFieldsShowTheirMessages() {
        val email = Backend.unique("user") + "@example.com"
        Backend.user(email, "secret-1", Backend.organization())
        val login = signIn(email, "wrong")
        assertTrue(Backend.waitFor { errorText(login) == "Invalid Email Or Password" })
        assertEquals("Please Enter Your Email", errorText(signIn(" ", "secret-1")))
        assertEquals("Please Enter Your Email", errorText(signIn("a<b@example.com", "secret-1")))
        assertEquals("Please Enter Your Password", errorText(signIn(email, "  ")))
    }
}
