/*
 * After the server logout call answers, logs the local Parse user out too and runs
 * performLogoutActions(false).
 */
package com.pelvirix.pelvirix.utilities

import com.parse.LogOutCallback
import com.parse.ParseException
import com.parse.ParseUser

class LogoutCallback(
    private val completionHandler: (Boolean) -> Unit
) : (Any?, ParseException?) -> Unit {
    override fun invoke(result: Any?, error: ParseException?) {

        ParseUser.logOutInBackground(LogOutCallback { logOutException ->
            AppUtilities.performLogoutActions(false)

            // The reported result comes from the server call's error; the local logout's exception
            // is ignored.
            if (error == null) {
                this.completionHandler(true)
            } else {
                this.completionHandler(false)
            }
        })
    }
}
