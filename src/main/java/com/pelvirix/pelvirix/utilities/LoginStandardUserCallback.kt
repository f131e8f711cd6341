/*
 * Finishes a standard sign-in: takes sessionToken from the Parse result map and makes it the
 * current user. An error, a non-map result or a missing token each report false.
 */
package com.pelvirix.pelvirix.utilities

import android.app.Activity

import com.parse.LogInCallback
import com.parse.ParseException
import com.parse.ParseUser

class LoginStandardUserCallback(
    private val completionHandler: (Boolean) -> Unit,
    private val handleActions: Boolean,
    private val context: Activity
) : (Any?, ParseException?) -> Unit {

    override fun invoke(result: Any?, error: ParseException?) {

        if (error == null) {

            val resultMap = result as? Map<*, *>

            if (resultMap != null) {
                val sessionToken = resultMap["sessionToken"] as? String

                if (sessionToken != null) {

                    // Once the session is adopted, handleActions chooses between running
                    // handleLoginActions, which then settles the outcome, and reporting true at
                    // once; a failed adoption reports false.
                    ParseUser.becomeInBackground(sessionToken, LogInCallback{_, parseException ->
                        if (parseException != null) {
                            completionHandler(false)
                        } else if (handleActions) {
                            WebUtilities.handleLoginActions(context, completionHandler)
                        } else {
                            completionHandler(true)
                        }
                    })
                } else {
                    this.completionHandler(false)
                }
            } else {
                this.completionHandler(false)
            }
        } else {
            this.completionHandler(false)
        }
    }
}
