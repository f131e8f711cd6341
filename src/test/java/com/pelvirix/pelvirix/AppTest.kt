package com.pelvirix.pelvirix

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.EditText
import androidx.appcompat.app.AppCompatDelegate
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.parse.Parse
import com.parse.ParseUser
import com.pelvirix.pelvirix.components.entry.LoginActivity
import com.pelvirix.pelvirix.components.main.MainTabActivity
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

/**
 * Base of the tests: each runs the app under Robolectric against the backend stand-in, and leaves
 * the Parse SDK signed out and unconfigured so that the next test's AppDelegate configures it anew.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    companion object {
        const val PASSWORD = "secret-1"
    }

    /** Robolectric grants no permission by itself: these are the manifest's, which a device grants at install. */
    @Before
    fun grantInstallPermissions() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE)
    }

    @After
    fun resetParse() {
        try {
            ParseUser.logOut()
        } catch (ignored: Exception) {
        }
        ShadowLooper.idleMainLooper()
        // Robolectric destroys no activity a test built: AppCompat would recreate them all on the
        // next test's night-mode change, and the local broadcasts would reach them, so both forget
        // this test's screens.
        (AppCompatDelegate::class.java.getDeclaredField("sActivityDelegates").apply { isAccessible = true }.get(null) as MutableCollection<*>).clear()
        LocalBroadcastManager::class.java.getDeclaredField("mInstance").apply { isAccessible = true }.set(null, null)
        // Its offline queue is dropped first: its onDestroy fails when no connectivity listener was set.
        Parse::class.java.getDeclaredField("eventuallyQueue").apply { isAccessible = true }.set(null, null)
        Parse::class.java.getDeclaredMethod("destroy").apply { isAccessible = true }.invoke(null)
    }

    /**
     * Signs a new user (of a new organization with an active subscription and [configuration]) in
     * through LoginActivity, as a person would, and waits until MainTabActivity is started; answers
     * the user's email. The password is [PASSWORD].
     */
    fun signedIn(configuration: Map<String, Any?> = mapOf(), role: String = "admin"): String {
        val email = Backend.unique("user") + "@example.com"
        Backend.user(email, PASSWORD, Backend.organization(configuration), role)
        signInAs(email)
        return email
    }

    /** Signs [email] (password [PASSWORD]) in through LoginActivity and waits for MainTabActivity. */
    fun signInAs(email: String) {
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        login.findViewById<EditText>(R.id.email_field).setText(email)
        login.findViewById<EditText>(R.id.password_field).setText(PASSWORD)
        login.findViewById<View>(R.id.sign_in_button).performClick()
        check(nextStarted(login)?.component?.className == MainTabActivity::class.java.name) { "sign-in failed" }
    }

    /** Pulls [refresh] down as a person would: the indicator shows and the gesture ends in the layout's refresh listener. */
    fun pull(refresh: SwipeRefreshLayout): SwipeRefreshLayout {
        refresh.isRefreshing = true
        (SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }.get(refresh) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        return refresh
    }

    /** The next activity the app started after [from], waiting for it to be started. */
    fun nextStarted(from: Activity, seconds: Int = 20): Intent? {
        var intent: Intent? = null
        Backend.waitFor(seconds) { intent = shadowOf(from).nextStartedActivity; intent != null }
        return intent
    }
}
