/*
 * Second step of a ClassLink sign-in: takes authData from the Parse result map and sends it to the
 * loginUserWith API function, whose reply ClassLinkSessionHandler handles. An error, a non-map
 * result or missing authData each report false with "signin" before that call.
 */
package com.pelvirix.pelvirix.utilities

import android.app.Activity

import com.parse.ParseException
import com.pelvirix.pelvirix.R

class LoginClassLinkUserCallback(
    private val context: Activity,
    private val completionHandler: (Boolean, String) -> Unit
) : (Any?, ParseException?) -> Unit{

    override fun invoke(result: Any?, error: ParseException?) {

        if (error == null) {
            val resultMap = result as? Map<*, *>

            if (resultMap != null) {
                val authData = resultMap["authData"] as? Map<*, *>

                if (authData != null) {

                    // The entity is this app's url_scheme string resource, and platform is fixed
                    // to android.
                    val params = mapOf(
                        "method" to "classlink",
                        "authData" to authData,
                        "platform" to "android",
                        "entity" to this.context.resources.getString(R.string.url_scheme)
                    )

                    AppUtilities.callAPIFunction(
                        "loginUserWith",
                        params,
                        this.context,
                        ClassLinkSessionHandler(this.completionHandler, this.context))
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
