/*
 * Checks the sign-up round trip. LoginActivity's sign_up_button opens CreateAccountActivity for a
 * result, and the page in its WebView is driven with finishPage and browse from ClassLinkTest.kt.
 * The result fed back into LoginActivity must fill its email field. The page first finishes on
 * signup_url, before the form post, which is the order a real WebView would report them in.
 */
package com.pelvirix.pelvirix.entry

import android.webkit.WebView
import android.widget.TextView
import com.pelvirix.pelvirix.AppTest
import com.pelvirix.pelvirix.Backend
import com.pelvirix.pelvirix.R
import com.pelvirix.pelvirix.components.entry.CreateAccountActivity
import com.pelvirix.pelvirix.components.entry.LoginActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class SignUpTest : AppTest() {
    @Test
    fun signUpPageHandsTheNewEmailBackToLogin() {
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        login.findViewById<TextView>(R.id.sign_up_button).performClick()
        val started = startedForResult(login)
        // Sign-up uses request code 1113, distinct from the 1112 of the SSO button.
        assertEquals(1113, started.requestCode)
        val page = Robolectric.buildActivity(CreateAccountActivity::class.java, started.intent).setup().get()
        val signUpUrl = login.getString(R.string.signup_url)
        assertEquals(signUpUrl, shadowOf(page.findViewById<WebView>(R.id.web_view)).lastLoadedUrl)
        // This is the same progress check as on the SSO screen.
        assertTrue(progressStopsAfterLink(page, signUpUrl))

        // The user fills in the stand-in's sign-up form; its last page ends with status=complete&em=<email>.
        val email = Backend.unique("new") + "@example.com"
        // The form page finishes first, and then the last URL of the form's redirects.
        finishPage(page, signUpUrl)
        finishPage(page, browse(signUpUrl, mapOf("email" to email, "password" to "secret-12", "firstName" to "New", "lastName" to "User")))
        assertTrue(Backend.waitFor { page.isFinishing })
        // On that URL the page finishes with 1122, the same code the SSO screen uses for a
        // completed flow.
        assertEquals(1122, shadowOf(page).resultCode)
        shadowOf(login).receiveResult(started.intent, 1122, shadowOf(page).resultIntent)
        // LoginActivity takes the email from the result and puts it into its email field.
        assertEquals(email, login.findViewById<TextView>(R.id.email_field).text.toString())
    }
}
