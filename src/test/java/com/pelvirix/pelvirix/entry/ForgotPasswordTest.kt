/*
 * Tests ForgotPasswordActivity as reached from LoginActivity's forgot_button. send() fills
 * email_field and presses send_link_button, and message() reads error_label, which shows the
 * success text as well as the errors. Answers from the server are awaited with Backend.waitFor,
 * while input refused before any request is checked at once.
 */
package com.pelvirix.pelvirix.entry

import android.widget.TextView
import com.pelvirix.pelvirix.AppTest
import com.pelvirix.pelvirix.Backend
import com.pelvirix.pelvirix.R
import com.pelvirix.pelvirix.components.entry.ForgotPasswordActivity
import com.pelvirix.pelvirix.components.entry.LoginActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric

class ForgotPasswordTest : AppTest() {
    private fun screen(): ForgotPasswordActivity {
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        login.findViewById<TextView>(R.id.forgot_button).performClick()
        val next = nextStarted(login)!!
        assertEquals(ForgotPasswordActivity::class.java.name, next.component?.className)
        return Robolectric.buildActivity(ForgotPasswordActivity::class.java, next).setup().get()
    }

    private fun send(screen: ForgotPasswordActivity, email: String) {
        screen.findViewById<TextView>(R.id.email_field).text = email
        screen.findViewById<TextView>(R.id.send_link_button).performClick()
    }

    private fun message(screen: ForgotPasswordActivity) = screen.findViewById<TextView>(R.id.error_label).text.toString()

    @Test
    fun knownEmailGetsAResetLinkAndReturns() {
        val email = Backend.unique("reset") + "@example.com"
        Backend.user(email, "secret-1", Backend.organization())
        val screen = screen()
        send(screen, email)
        // The success text and the screen finishing both follow the server's answer, so both are
        // awaited.
        assertTrue(Backend.waitFor { message(screen) == "Success! Check Your Email." })
        // Exactly one PasswordReset record with this email must exist, so one press makes one
        // reset request.
        assertEquals(1, Backend.query("PasswordReset", mapOf("email" to email)).size)
        assertTrue(Backend.waitFor { screen.isFinishing })
    }

    @Test
    fun invalidUnknownOrEmptyEmailIsRefused() {
        val screen = screen()
        send(screen, "not-an-email")
        // A string that is not shaped like an address gets the same message as an empty field.
        assertEquals("Please Enter Your Email", message(screen))
        send(screen, Backend.unique("nobody") + "@example.com")
        // A well-formed address with no account is refused by the server, so this check waits.
        assertTrue(Backend.waitFor { message(screen) == "We Can't Find An Account With Your Email" })
        send(screen, " ")
        assertEquals("Please Enter Your Email", message(screen))
        // After each refusal the button is still enabled, so the user can try again.
        assertTrue(screen.findViewById<TextView>(R.id.send_link_button).isEnabled)
    }
}
