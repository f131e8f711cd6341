/*
 * Drives the account screen under Robolectric against records created through Backend. Each test
 * signs a user in through the AppTest helpers and then builds AccountActivity, either directly or
 * from the intent a previous screen started. It then checks what the screen shows, the web pages
 * its rows open, or the sign-out flow. Screens follow one another by a click, then nextStarted to
 * read the started intent, then building that activity with it, so these steps must run in that
 * order. Asynchronous results are awaited with Backend.waitFor, which idles the main looper until
 * a condition holds.
 */
package com.pelvirix.pelvirix.account

import android.content.DialogInterface
import android.view.View
import android.webkit.WebView
import android.widget.ImageView
import android.widget.ProgressBar
import com.github.kittinunf.fuel.core.FileDataPart
import com.github.kittinunf.fuel.httpUpload
import com.parse.ParseUser
import com.pelvirix.pelvirix.Backend
import com.pelvirix.pelvirix.R
import com.pelvirix.pelvirix.components.account.AccountActivity
import com.pelvirix.pelvirix.components.main.MainTabActivity
import com.pelvirix.pelvirix.getCachedProfileImage
import com.pelvirix.pelvirix.AppDelegate
import com.pelvirix.pelvirix.components.entry.LoginActivity
import com.pelvirix.pelvirix.components.general.WebActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import java.net.HttpURLConnection
import java.net.URL

class AccountTest : AccountScreens() {
    @Test
    fun accountShowsUserOrganizationChainRoleDataAndAvatar() {
        // Three organizations form a chain: own's parent is middle, whose parent is top, and only
        // top gets an active subscription.
        val top = Backend.organization(active = true)
        val middle = Backend.organization(active = false, parent = top)
        // role_names maps the role id to the label shown, and user_schema lists the data fields
        // the screen prints: a choice field resolved through its choices, and a field of another
        // type printed as stored.
        val configuration = mapOf(
            "general" to mapOf("role_names" to mapOf("leader" to "Team Leader")),
            "display" to mapOf("user_schema" to mapOf("fields" to listOf(
                mapOf("type" to "choice", "id" to "dept", "choices" to listOf(mapOf("id" to "s", "value" to "Sales"))),
                mapOf("type" to "other", "id" to "region")))))
        val own = Backend.organization(configuration, active = false, parent = middle)
        val email = Backend.unique("ann") + "@example.com"
        // The user's data holds the choice id "s" and a plain value, which the schema turns into
        // the data label's first two lines.
        Backend.user(email, PASSWORD, own, "leader", mapOf("firstName" to "ann", "lastName" to "Lee",
            "data" to mapOf("dept" to "s", "region" to "North")))
        signInAs(email)
        // The avatar stored on the server, as an earlier profile edit left it.
        "http://127.0.0.1:1337/api/media/profile".httpUpload().add(FileDataPart(png(), "file", "a.png"))
            .header("x-parse-session-token", ParseUser.getCurrentUser().sessionToken).responseString()
        // Reloads the signed-in user from the server, so that fields changed there after sign-in
        // are present in the local user.
        ParseUser.getCurrentUser().fetch()

        val main = Robolectric.buildActivity(MainTabActivity::class.java).setup().get()
        main.findViewById<View>(R.id.profile_button).performClick()
        // The profile button starts AccountActivity, and that intent is used to build the screen,
        // as the app would.
        val intent = nextStarted(main)!!
        assertEquals(AccountActivity::class.java.name, intent.component?.className)
        val account = Robolectric.buildActivity(AccountActivity::class.java, intent).setup().get()
        assertEquals("ann Lee", text(account, R.id.name_label))
        // The stored first name is lowercase, but the expected initial is uppercase.
        assertEquals("A", text(account, R.id.initial_label))
        assertEquals(email.lowercase(), text(account, R.id.email_label))
        assertEquals(Backend.get("Organization", own)["name"], text(account, R.id.organization_label))
        // The data label is newline-joined: the choice value, then the plain field, then the names
        // of the ancestor organizations from nearest to farthest (middle, then top).
        assertEquals("Sales\nNorth\n" + Backend.get("Organization", middle)["name"] + "\n" + Backend.get("Organization", top)["name"],
            text(account, R.id.data_label))
        assertEquals("Team Leader", text(account, R.id.role_label))
        // Waits until the profile image is cached and the initial label is hidden in its favour.
        assertTrue(Backend.waitFor { getCachedProfileImage(account) != null && account.findViewById<View>(R.id.initial_label).visibility == View.INVISIBLE })
        assertNotNull(account.findViewById<ImageView>(R.id.profile_image_view).drawable)
    }

    @Test
    fun accountWithoutUserSchemaShowsTheUser() {
        // A display section without user_schema: the name still shows from the "Test" and "User"
        // defaults that Backend.user stores.
        signedIn(mapOf("display" to mapOf<String, Any>()))
        assertEquals("Test User", text(account(), R.id.name_label))
    }

    @Test
    fun webPagesOpenTheirAddressWithWorkingControls() {
        signedIn()
        val account = account()
        var web: WebActivity? = null
        // Each row label is paired with the string resource holding the address it must load.
        for ((label, url) in listOf("About Example Organization" to R.string.home_url, "Support" to R.string.support_url,
                "Terms of Service" to R.string.terms_url, "Privacy Policy" to R.string.privacy_url)) {
            web = open(account, label, WebActivity::class.java).get()
            assertEquals(account.getString(url), shadowOf(web.findViewById<WebView>(R.id.web_view)).lastLoadedUrl)
            // Opens a real connection to check that the address answers 200.
            assertEquals(200, (URL(account.getString(url)).openConnection() as HttpURLConnection).responseCode)
        }
        val view = web!!.findViewById<WebView>(R.id.web_view)
        val (back, forward) = listOf(R.id.back_button, R.id.forward_button).map { web.findViewById<View>(it) }
        // A freshly loaded page has no history, so neither navigation button is enabled.
        assertFalse(back.isEnabled || forward.isEnabled)
        // The browser played: a link followed and its page finished, then back and its page finished.
        shadowOf(view).pushEntryToHistory(account.getString(R.string.privacy_url))
        // The app's client loads the followed link into the same view, as lastLoadedUrl then
        // shows.
        shadowOf(view).webViewClient.shouldOverrideUrlLoading(view, "http://127.0.0.1:1337/pages/b")
        assertEquals("http://127.0.0.1:1337/pages/b", shadowOf(view).lastLoadedUrl)
        shadowOf(view).pushEntryToHistory("http://127.0.0.1:1337/pages/b")
        shadowOf(view).webViewClient.onPageFinished(view, "http://127.0.0.1:1337/pages/b")
        back.performClick()
        shadowOf(view).webViewClient.onPageFinished(view, account.getString(R.string.privacy_url))
        forward.performClick()
        web.findViewById<View>(R.id.refresh_button).performClick()
        // Back, forward and refresh each reach the WebView exactly once.
        assertEquals(listOf(1, 1, 1), shadowOf(view).run { listOf(goBackInvocations, goForwardInvocations, reloadInvocations) })
        web.findViewById<View>(R.id.close_button).performClick()
        assertTrue(web.isFinishing)
        // Closed while its page still loads: the progress timer stops with the screen.
        val loading = open(account, "Support", WebActivity::class.java)
        val bar = loading.get().findViewById<ProgressBar>(R.id.progress_bar)
        // The screen is destroyed while its page is still loading.
        loading.pause().stop().destroy()
        // The progress is reset, and one second of looper time must leave it at 0, so nothing
        // still advances it.
        bar.progress = 0
        Backend.waitFor(1) { false }
        assertEquals(0, bar.progress)
    }

    @Test
    fun signOutAsksThenEndsTheSessionAndClearsLocalState() {
        val email = Backend.unique("bob") + "@example.com"
        // A three-level organization chain, so that getUserOrganizations has three entries to
        // clear.
        Backend.user(email, PASSWORD, Backend.organization(parent = Backend.organization(parent = Backend.organization())))
        signInAs(email)
        // The token is kept before sign-out so that its session record can be looked up
        // afterwards.
        val session = ParseUser.getCurrentUser().sessionToken
        val account = account()
        clickRow(account, "Sign Out")
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("Are You Sure You Want To Sign Out Of Pelvirix?", alertMessage())
        // The positive button confirms, and sign-out then starts LoginActivity and finishes the
        // account screen.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        assertEquals(LoginActivity::class.java.name, nextStarted(account)?.component?.className)
        assertTrue(account.isFinishing)
        assertNull(ParseUser.getCurrentUser())
        assertNull(AppDelegate.instance.configuration)
        assertTrue(AppDelegate.instance.isAnonymous)
        assertEquals(listOf(null, null, null), AppDelegate.instance.getUserOrganizations().values.toList())
        // No _Session record with the old token is left on the server.
        assertEquals(0, Backend.query("_Session", mapOf("sessionToken" to session)).size)
    }
}
