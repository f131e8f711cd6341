/*
 * Checks where RouterActivity sends the app at launch. It goes to LoginActivity with no user, a
 * revoked session or an inactive organization, and to MainTabActivity for a signed-in user of an
 * active organization. An impersonation deep link also goes through LoginActivity. signedInUser()
 * signs a user in before the router is built, and impersonationLink() writes an ImpersonationToken
 * and wraps it in a VIEW intent. For links the router only hands over to LoginActivity; the test
 * then builds LoginActivity from that intent, and that screen completes the sign-in as the token's
 * user.
 */
package com.pelvirix.pelvirix.entry

import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.widget.TextView
import com.parse.ParseUser
import com.pelvirix.pelvirix.AppDelegate
import com.pelvirix.pelvirix.AppTest
import com.pelvirix.pelvirix.Backend
import com.pelvirix.pelvirix.R
import com.pelvirix.pelvirix.components.entry.LoginActivity
import com.pelvirix.pelvirix.components.entry.RouterActivity
import com.pelvirix.pelvirix.components.main.MainTabActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowAlertDialog
import java.util.Date

class RouterTest : AppTest() {
    /**
     * A null intent builds the router as a plain launch.
     */
    private fun route(intent: Intent? = null) = Robolectric.buildActivity(RouterActivity::class.java, intent).setup().get()

    /**
     * The leader role is what the main-tabs test reads back through userRole, and the organization
     * id is returned so its stored name can be compared.
     */
    private fun signedInUser(active: Boolean = true, configuration: Map<String, Any?> = mapOf()): String {
        val email = Backend.unique("user") + "@example.com"
        val organizationId = Backend.organization(configuration, active)
        Backend.user(email, "secret-1", organizationId, role = "leader")
        Backend.signIn(email, "secret-1")
        return organizationId
    }

    /** A deep link `<url_scheme>://internal?imptoken=...` for a fresh token of a new user (used when [used]). */
    private fun impersonationLink(email: String, used: Boolean = false): Intent {
        val userId = Backend.user(email, "secret-1", Backend.organization())
        val token = Backend.unique("imp")
        // 3_600_000 ms is one hour, so the token stays unexpired for the whole test; the used flag
        // decides whether it must be refused.
        Backend.create("ImpersonationToken", mapOf("token" to token, "user" to Backend.pointer("_User", userId), "used" to used,
            "expiresAt" to Backend.date(Date(System.currentTimeMillis() + 3_600_000L))))
        return Intent(Intent.ACTION_VIEW, Uri.parse("pelvirix://internal?imptoken=$token"))
    }

    @Test
    fun launcherWithNoUserHandsOverToLogin() {
        val router = Robolectric.buildActivity(RouterActivity::class.java).setup().get()
        assertEquals(LoginActivity::class.java.name, nextStarted(router)?.component?.className)
    }

    @Test
    fun signedInUserWithActiveSubscriptionGoesToMainTabs() {
        val organizationId = signedInUser(configuration = mapOf("general" to mapOf("role_names" to mapOf("leader" to "Team Lead"))))
        val router = route()
        assertEquals(MainTabActivity::class.java.name, nextStarted(router)?.component?.className)
        val delegate = AppDelegate.instance
        assertEquals("leader", delegate.userRole)
        assertFalse(delegate.isAnonymous)
        // role_names reaches delegate.configuration from the organization's configuration, and the
        // delegate's organizations map carries the same name as the stored Organization.
        assertEquals(mapOf("leader" to "Team Lead"), delegate.configuration!!["general"]!!["role_names"])
        assertEquals(Backend.get("Organization", organizationId)["name"], delegate.getUserOrganizations()["organization"]!!["name"])
    }

    @Test
    fun invalidSessionOrNoActiveSubscriptionSignsOutToLogin() {
        // No active subscription: no role, so the start routes to sign-in and the user is signed out.
        signedInUser(active = false)
        // The router hands over to LoginActivity, and the sign-out is awaited separately from the
        // routing.
        assertEquals(LoginActivity::class.java.name, nextStarted(route())?.component?.className)
        assertTrue(Backend.waitFor { ParseUser.getCurrentUser() == null })

        // A session revoked on the server.
        signedInUser()
        val token = ParseUser.getCurrentUser().sessionToken
        // The current session's _Session record, found by its token, is deleted on the server, so
        // the token the app holds is no longer accepted.
        Backend.request("DELETE", "/classes/_Session/" + Backend.query("_Session", mapOf("sessionToken" to token))[0]["objectId"])
        assertEquals(LoginActivity::class.java.name, nextStarted(route())?.component?.className)
        assertTrue(Backend.waitFor { ParseUser.getCurrentUser() == null })
    }

    @Test
    fun impersonationLinkSignsInAsTheTokensUser() {
        val email = Backend.unique("imp") + "@example.com"
        // Even with no user signed in, the link goes through LoginActivity first.
        val next = nextStarted(route(impersonationLink(email)))!!
        assertEquals(LoginActivity::class.java.name, next.component?.className)
        // Building LoginActivity from the router's intent carries the token over, and that screen
        // then signs in and opens the tabs.
        val login = Robolectric.buildActivity(LoginActivity::class.java, next).setup().get()
        assertEquals(MainTabActivity::class.java.name, nextStarted(login)?.component?.className)
        assertEquals(email, ParseUser.getCurrentUser()?.username)
    }

    @Test
    fun impersonationLinkAsksASignedInUserBeforeSigningOut() {
        signedInUser()
        val signedIn = ParseUser.getCurrentUser().username
        val email = Backend.unique("imp") + "@example.com"
        val link = impersonationLink(email)
        // Cancelled: the user stays signed in and the start routes as usual.
        val kept = route(link)
        // With a user signed in, the router starts nothing and shows a dialog instead.
        assertNull(nextStarted(kept, 2))
        // The negative button keeps the user, and the router then starts RouterActivity again to
        // route as usual.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        assertEquals(RouterActivity::class.java.name, nextStarted(kept)?.component?.className)
        assertEquals(signedIn, ParseUser.getCurrentUser()?.username)
        // Confirmed: signed out, then signed in as the token's user.
        val router = route(link)
        // Confirming signs the current user out and hands over to LoginActivity, as in the
        // signed-out case.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        val next = nextStarted(router)!!
        assertEquals(LoginActivity::class.java.name, next.component?.className)
        assertEquals(MainTabActivity::class.java.name, nextStarted(Robolectric.buildActivity(LoginActivity::class.java, next).setup().get())?.component?.className)
        assertEquals(email, ParseUser.getCurrentUser()?.username)
    }

    @Test
    fun usedImpersonationTokenIsRefused() {
        // used = true gives a token that is otherwise valid and unexpired.
        val next = nextStarted(route(impersonationLink(Backend.unique("imp") + "@example.com", used = true)))!!
        val login = Robolectric.buildActivity(LoginActivity::class.java, next).setup().get()
        assertTrue(Backend.waitFor { login.findViewById<TextView>(R.id.error_label).text.toString() == "We're Having Trouble Signing You In" })
        assertNull(ParseUser.getCurrentUser())
        // The sign-in button is usable again: label back, button and fields enabled.
        val button = login.findViewById<TextView>(R.id.sign_in_button)
        assertTrue(Backend.waitFor(5) { button.isEnabled })
        assertEquals(login.getString(R.string.login_sign_in_button), button.text.toString())
        assertTrue(login.findViewById<TextView>(R.id.email_field).isEnabled && login.findViewById<TextView>(R.id.password_field).isEnabled)
        assertNull(nextStarted(login, 1))
    }
}
