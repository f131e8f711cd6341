/*
 * Decides where the app goes at launch, showing a splash screen while it checks the stored
 * session. An incoming deep link with this app's URL scheme, host "internal" and a non-blank
 * "imptoken" query value takes priority: the token is stored under the "impersonation" auth status
 * and the user is sent toward LoginActivity, after a sign-out confirmation if someone is already
 * signed in. Otherwise the signed-in user goes through three steps in a fixed order: a live user
 * fetch, a role fetch that fills AppDelegate.userRole, and a per-user configuration step. Only if
 * all three succeed does MainTabActivity open; any failure signs the user out and opens
 * LoginActivity.
 */
package com.pelvirix.pelvirix.components.entry

import android.app.AlertDialog
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.parse.ParseUser
import com.pelvirix.pelvirix.AppDelegate
import com.pelvirix.pelvirix.R
import com.pelvirix.pelvirix.components.main.MainTabActivity
import com.pelvirix.pelvirix.components.shared.BaseActivity
import com.pelvirix.pelvirix.getColorWithName
import com.pelvirix.pelvirix.utilities.WebUtilities

class RouterActivity : BaseActivity() {

    private var logoView: ImageView? = null
    private var copyrightLabel: TextView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_router)

        bgView = findViewById(R.id.bg_view)
        logoView = findViewById(R.id.pelvirix_logo)
        copyrightLabel = findViewById(R.id.copyright_label)

        // Cleared only by a usable impersonation link, so that link's flow and the session check
        // below never both run.
        var needsRouting = true

        //  Handle un-routed deep links here...
        val data = intent.data
        if (data != null && data.scheme == resources.getString(R.string.url_scheme)) {
            if (data.host == "internal") {
                val imptoken = data.getQueryParameter("imptoken")
                if (imptoken != null) {
                    // All whitespace is stripped before the empty check, so a value such as " "
                    // counts as blank and startup falls through to normal routing.
                    if (imptoken.replace(Regex("\\s"), "") != "") {
                        //  This is an impersonation login request.
                        needsRouting = false

                        // The token is stored before the dialog appears so it is already in place
                        // when LoginActivity opens after sign-out; the Cancel branch resets it to
                        // null.
                        AppDelegate.instance.setStatusForAuth("impersonation", imptoken)

                        //  A link from outside signs the current user out only once they confirm;
                        //  otherwise the request is dropped and the start routes as usual.
                        if (WebUtilities.getCurrentUser() != null) {
                            val appName = resources.getString(R.string.app_name)
                            AlertDialog.Builder(this).setCancelable(false)
                                .setTitle(appName)
                                .setMessage("Are You Sure You Want To Sign Out Of $appName?")
                                .setPositiveButton("Sign Out") { _, _ ->
                                    WebUtilities.logoutCurrentUser(this) {
                                        val intent = Intent(applicationContext, LoginActivity::class.java)
                                        startActivity(intent)
                                        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)
                                    }
                                }
                                .setNegativeButton("Cancel") { _, _ ->
                                    AppDelegate.instance.setStatusForAuth("impersonation", null)
                                    // The new Intent carries no deep-link data, so the restarted
                                    // RouterActivity runs the normal session routing; finish()
                                    // removes this copy from the back stack.
                                    startActivity(Intent(applicationContext, RouterActivity::class.java))
                                    finish()
                                }
                                .show()
                        }
                        else {
                            // No one is signed in, so nothing needs signing out and the login
                            // screen opens at once.
                            val intent = Intent(applicationContext, LoginActivity::class.java)
                            startActivity(intent)
                            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)
                        }
                    }
                }
            }
        }

        if (needsRouting) {
            val pUser = WebUtilities.getCurrentUser()
            if (pUser != null) {

                //  We can try to fetch the user to get a live session check.
                pUser.fetchInBackground<ParseUser> { _, error ->
                    if (error == null) {

                        //  Attempt to fetch the user's role.
                        WebUtilities.fetchRoleForCurrentUser(this) { role, error ->
                            if (error == null && role != null) {

                                AppDelegate.instance.userRole = role

                                WebUtilities.setConfigurationForUser(this) { success ->
                                    if (success) {
                                        // Cleared only once the role and the configuration have
                                        // both loaded.
                                        AppDelegate.instance.setAnonymousState(false)

                                        // The no-argument Handler posts to the looper of the
                                        // thread running this callback. Success waits 300 ms,
                                        // while every failure path waits 1500 ms, which keeps the
                                        // splash screen visible longer before the login screen.
                                        Handler().postDelayed({
                                            val intent = Intent(applicationContext, MainTabActivity::class.java)
                                            startActivity(intent)
                                            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)
                                        }, 300)
                                    }
                                    else {
                                        Handler().postDelayed({
                                            // Signing out comes before LoginActivity starts, so
                                            // the login screen never opens with the rejected
                                            // session still cached.
                                            WebUtilities.logoutCurrentUser(this) {
                                                val intent = Intent(applicationContext, LoginActivity::class.java)
                                                startActivity(intent)
                                                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)
                                            }
                                        }, 1500)
                                    }
                                }
                            }

                            //  The user didn't seem to pull down a role object.  The session is invalid.
                            else {
                                Handler().postDelayed({
                                    WebUtilities.logoutCurrentUser(this) {
                                        val intent = Intent(applicationContext, LoginActivity::class.java)
                                        startActivity(intent)
                                        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)
                                    }
                                }, 1500)
                            }
                        }
                    }

                    //  The user failed to update.  Session is invalid.
                    else {
                        Handler().postDelayed({
                            WebUtilities.logoutCurrentUser(this) {
                                val intent = Intent(applicationContext, LoginActivity::class.java)
                                startActivity(intent)
                                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)
                            }
                        }, 1500)
                    }
                }
            }

            //  The current user can't be found.
            else {
                Handler().postDelayed({
                    // No stored user means there is no session to clear, so this branch skips
                    // logoutCurrentUser. It uses the same 1500 ms splash delay as the failure
                    // paths.
                    val intent = Intent(this, LoginActivity::class.java)
                    startActivity(intent)
                    overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)
                }, 1500)
            }
        }
    }

    override fun setupColorsForView() {
        super.setupColorsForView()

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The status bar takes the same "AuthBackground" color as bgView, so the bar blends
            // into the splash background. Window.statusBarColor only exists from API 21, which is
            // why it is behind this check.
            window.statusBarColor = this.getColorWithName("AuthBackground")
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // inv() yields a mask with every bit set except LIGHT_STATUS_BAR. ANDing with it
            // clears just that flag and keeps any other visibility flags, so status bar icons draw
            // light over the auth background.
            val flags = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR.inv()
            window.decorView.systemUiVisibility = window.decorView.systemUiVisibility and flags
        }

        bgView?.setBackgroundColor(this.getColorWithName("AuthBackground"))
        copyrightLabel?.setTextColor(this.getColorWithName("White"))
    }
}
