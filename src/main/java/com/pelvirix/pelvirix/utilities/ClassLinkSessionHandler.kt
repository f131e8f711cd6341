/*
 * Turns a cloud call's (result, error) reply into a signed-in Parse session and reports the
 * outcome through completionHandler as a success flag plus a "signin" or "signup" mode. The
 * session token is read from a map result and passed to ParseUser.becomeInBackground. Any error,
 * non-map result or missing token reports (false, "signin"). A user with neither "activated" nor
 * "onboardingComplete" set gets onboarding reset and (true, "signup"). Every other user goes
 * through WebUtilities.handleLoginActions, whose result is passed on.
 */
package com.pelvirix.pelvirix.utilities

import android.app.Activity

import com.parse.LogInCallback
import com.parse.ParseException
import com.parse.ParseUser

/**
 * Implements the two-argument function type, so an instance can be passed wherever a (result,
 * error) callback is expected.
 */
class ClassLinkSessionHandler(
    private val completionHandler: (Boolean, String) -> Unit,
    private val context: Activity
) : (Any?, ParseException?) -> Unit {

    override fun invoke(result: Any?, error: ParseException?) {

        if (error == null) {

            // Safe cast: a result that is not a map becomes null and takes the failure branch.
            val resultMap = result as? Map<*, *>

            if (resultMap != null) {

                val sessionToken = resultMap["sessionToken"] as? String

                if (sessionToken != null) {

                    // completionHandler is called inside this LogInCallback, so it runs only once
                    // becomeInBackground finishes, not when invoke returns.
                    ParseUser.becomeInBackground(sessionToken, LogInCallback{parseUser, parseException ->

                        // If this is a new user, they need to be redirected to
                        // the onboarding screens

                        if (parseException != null || parseUser == null) {
                            this.completionHandler(false, "signin")
                        } else if (!parseUser.getBoolean("activated") && !parseUser.getBoolean("onboardingComplete")) {
                            WebUtilities.handleResetOnboarding(this.context)
                            this.completionHandler(true, "signup")
                        } else {
                            // handleLoginActions' Boolean becomes the success flag, always paired
                            // with "signin".
                            WebUtilities.handleLoginActions(
                                this.context,
                                { result ->
                                    this.completionHandler(result, "signin")
                                })
                        }
                    })
                } else {
                    this.completionHandler(false, "signin")
                }
            } else {
                this.completionHandler(false, "signin")
            }
        } else {
            this.completionHandler(false, "signin")
        }
    }
}
