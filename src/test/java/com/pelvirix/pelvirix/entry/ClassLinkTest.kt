/*
 * Runs the sign-in behind LoginActivity's classlink_button end to end under Robolectric, against
 * the server reached through Backend. The top-level helpers do what a real browser and WebView
 * would. browse performs the HTTP requests and follows their redirects, finishPage reports a
 * finished page to the screen's WebViewClient, and startedForResult takes the request
 * LoginActivity launched. Each test builds SSOLoginActivity from that request, feeds its result
 * back into LoginActivity with receiveResult, and checks where LoginActivity goes next. The order
 * matters: the SSO screen has a result only after finishPage gets the callback URL that browse
 * reached.
 */
package com.pelvirix.pelvirix.entry

import android.app.Activity
import android.content.Intent
import android.view.View
import android.webkit.WebView
import android.widget.ProgressBar
import android.widget.TextView
import com.parse.ParseUser
import com.pelvirix.pelvirix.AppTest
import com.pelvirix.pelvirix.Backend
import com.pelvirix.pelvirix.R
import com.pelvirix.pelvirix.components.entry.CreateAccountActivity
import com.pelvirix.pelvirix.components.entry.LoginActivity
import com.pelvirix.pelvirix.components.entry.SSOLoginActivity
import com.pelvirix.pelvirix.components.main.MainTabActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowActivity
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

/** Plays the browser: sends [url] (as a form POST when [form] is given), follows redirects by hand, answers the last URL. */
fun browse(url: String, form: Map<String, String>? = null): String {
    // Redirects are walked one hop at a time and the last URL is the result, not the body, because
    // the SSO and sign-up screens react to the URL their page finished on.
    var current = URL(url)
    var body = form
    while (true) {
        val connection = current.openConnection() as HttpURLConnection
        // Without this, HttpURLConnection would follow 3xx responses itself, and the loop could
        // never see the Location headers in between.
        connection.instanceFollowRedirects = false
        if (body != null) {
            connection.requestMethod = "POST"
            connection.doOutput = true
            // Keys go in raw and only values are URL-encoded as UTF-8, joined with & as a form
            // body; for example mapOf("email" to "a+b@x") is sent as email=a%2Bb%40x.
            connection.outputStream.use { out ->
                out.write(body!!.entries.joinToString("&") { it.key + "=" + URLEncoder.encode(it.value, "utf-8") }.toByteArray())
            }
        }
        // For a GET no output was written, so reading this header is what sends the request.
        val location = connection.getHeaderField("Location")
        // Any non-3xx response, or a 3xx without Location, ends the walk on the URL that produced
        // it.
        if (connection.responseCode !in 300..399 || location == null) return current.toString()
        current = URL(current, location)
        // Only the first request carries the form; every redirect after it is fetched as a GET.
        body = null
    }
}

/** The activity [from] started for a result (also taken off the plain started list). */
fun startedForResult(from: Activity): ShadowActivity.IntentForResult {
    // Robolectric records a startActivityForResult in both lists. Popping the plain list too keeps
    // a later read of started activities from returning this same intent.
    val started = shadowOf(from).nextStartedActivityForResult
    shadowOf(from).nextStartedActivity
    return started
}

/** The WebView page's end, handed to the screen's WebViewClient as the page would. */
fun finishPage(activity: Activity, url: String) {
    // Robolectric's WebView loads nothing, so the screen learns of a page end only through this
    // direct call on the client it registered.
    val webView = activity.findViewById<WebView>(R.id.web_view)
    shadowOf(webView).webViewClient.onPageFinished(webView, url)
}

/** Follows a link to [url] before the page finished and finishes it; answers whether no progress timer ticks on after. */
fun progressStopsAfterLink(activity: Activity, url: String): Boolean {
    val webView = activity.findViewById<WebView>(R.id.web_view)
    val bar = activity.findViewById<ProgressBar>(R.id.progress_bar)
    // The link is taken before any finish, so a second load begins while the first has not ended.
    shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, url)
    finishPage(activity, url)
    Backend.waitFor { bar.visibility == View.INVISIBLE }
    // Resetting to 0 makes any later tick show up as a non-zero value.
    bar.progress = 0
    // The condition is never true, so the call only lets time pass, during which a leftover timer
    // would advance the bar.
    Backend.waitFor(1) { false }
    return bar.progress == 0
}

class ClassLinkTest : AppTest() {
    private fun errorText(login: LoginActivity) = login.findViewById<TextView>(R.id.error_label).text.toString()

    /** Taps the ClassLink button, signs in as [email] on the stand-in's ClassLink page, answers the callback URL. */
    private fun startClassLink(login: LoginActivity, email: String): Pair<ShadowActivity.IntentForResult, SSOLoginActivity> {
        login.findViewById<TextView>(R.id.classlink_button).performClick()
        val started = startedForResult(login)
        // The result must later be delivered with this same intent, which carries request code
        // 1112.
        assertEquals(1112, started.requestCode)
        val sso = Robolectric.buildActivity(SSOLoginActivity::class.java, started.intent).setup().get()
        val requestUrl = shadowOf(sso.findViewById<WebView>(R.id.web_view)).lastLoadedUrl
        // The SSO screen must load exactly the request_url extra that LoginActivity put on the
        // intent.
        assertEquals(started.intent.getStringExtra("request_url"), requestUrl)
        // The email goes in as a login query parameter joined with &. Finishing the page on the
        // last URL of the redirects is what makes the SSO screen set its result.
        finishPage(sso, browse("$requestUrl&login=" + URLEncoder.encode(email, "utf-8")))
        return started to sso
    }

    /**
     * The user pointer is added only when userId is non-null. A null userId gives an account with
     * no linked user, which the last part of the second test needs.
     */
    private fun account(email: String, userId: String?, organizationId: String) = Backend.create("ClassLinkAccount", mapOf("email" to email,
        "firstName" to "Class", "lastName" to "Link", "organization" to Backend.pointer("Organization", organizationId)) +
        (if (userId != null) mapOf("user" to Backend.pointer("_User", userId)) else mapOf()))

    @Test
    fun classLinkSignInReachesMainTabs() {
        val email = Backend.unique("cl") + "@example.com"
        val organizationId = Backend.organization()
        account(email, Backend.user(email, "secret-1", organizationId), organizationId)
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        val (started, sso) = startClassLink(login, email)
        // The SSO screen has set 1122 once finishPage reported the callback URL; the test checks
        // it before passing the result on.
        assertEquals(1122, shadowOf(sso).resultCode)
        // receiveResult hands LoginActivity the original request intent, the result code and the
        // SSO screen's result intent, as the framework would.
        shadowOf(login).receiveResult(started.intent, 1122, shadowOf(sso).resultIntent)
        assertEquals(MainTabActivity::class.java.name, nextStarted(login)?.component?.className)
        assertEquals(email, ParseUser.getCurrentUser()?.email)
    }

    @Test
    fun foreignStateOrClosingIsRefusedAndNewUserGoesToSignUp() {
        val organizationId = Backend.organization()
        val email = Backend.unique("cl") + "@example.com"
        account(email, Backend.user(email, "secret-1", organizationId), organizationId)
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()

        // A valid code whose state is not the one this screen sent.
        val (started, sso) = startClassLink(login, email)
        // The SSO result carries the callback URL in its url extra. Every state=<word> in it is
        // replaced, so the code is still valid but the state no longer matches.
        val url = shadowOf(sso).resultIntent.getStringExtra("url")!!.replace(Regex("state=\\w+"), "state=other")
        // It is delivered in a fresh Intent holding the altered URL, under the same result code as
        // a completed sign-in.
        shadowOf(login).receiveResult(started.intent, 1122, Intent().putExtra("url", url))
        assertEquals("We're Having Trouble Signing You In", errorText(login))
        assertNull(nextStarted(login, 2))
        // After the refusal nothing may be started and no Parse user may be signed in.
        assertNull(ParseUser.getCurrentUser())

        // Closing the ClassLink screen puts the button back.
        val button = login.findViewById<TextView>(R.id.classlink_button)
        button.performClick()
        // This is the request from the second click; the first one was already removed by
        // startedForResult.
        val reopened = startedForResult(login)
        val closed = Robolectric.buildActivity(SSOLoginActivity::class.java, reopened.intent).setup().get()
        // The progress check runs on the request_url this screen was given.
        assertTrue(progressStopsAfterLink(closed, reopened.intent.getStringExtra("request_url")!!))
        closed.findViewById<TextView>(R.id.close_button).performClick()
        // The close button finishes with 1123, a code different from the 1122 of a completed
        // sign-in.
        assertEquals(1123, shadowOf(closed).resultCode)
        // A close comes with no result intent.
        shadowOf(login).receiveResult(reopened.intent, 1123, null)
        assertEquals(login.getString(R.string.login_sign_in_classlink_button), button.text.toString())
        assertTrue(button.isEnabled)

        // A ClassLink account with no user yet: a user awaiting onboarding is made, and sign-up opens.
        val newEmail = Backend.unique("new") + "@example.com"
        account(newEmail, null, organizationId)
        val (again, classLink) = startClassLink(login, newEmail)
        // This is the same success path as in the first test; what differs is how LoginActivity
        // handles an account that has no user.
        shadowOf(login).receiveResult(again.intent, 1122, shadowOf(classLink).resultIntent)
        val signUp = nextStarted(login)!!
        assertEquals(CreateAccountActivity::class.java.name, signUp.component?.className)
        // The query string handed to CreateAccountActivity is exactly &entry=classlink, with no
        // email or other field.
        assertEquals("&entry=classlink", signUp.getStringExtra("query_string"))
        val page = Robolectric.buildActivity(CreateAccountActivity::class.java, signUp).setup().get()
        // CreateAccountActivity appends that query string straight onto signup_url.
        assertEquals(login.getString(R.string.signup_url) + "&entry=classlink", shadowOf(page.findViewById<WebView>(R.id.web_view)).lastLoadedUrl)
        assertEquals("Please Create A ClassLink Account", errorText(login))
        // The user made for the new account has the email as username and activated set to false.
        // [0] throws if no such user was made.
        assertEquals(false, Backend.query("_User", mapOf("username" to newEmail))[0]["activated"])
    }
}
