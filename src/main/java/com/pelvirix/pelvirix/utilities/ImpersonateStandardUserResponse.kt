/*
 * Takes the JSON reply of an impersonation request, adopts the token at result.sessionToken as the
 * current Parse user, then runs the login actions. A transport error, an empty body, a missing
 * token or a failed becomeInBackground each report false.
 */
package com.pelvirix.pelvirix.utilities

import android.app.Activity

import com.github.kittinunf.fuel.core.FuelError
import com.github.kittinunf.result.Result
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.parse.LogInCallback
import com.parse.ParseUser

class ImpersonateStandardUserResponse(
    private val completionHandler: (Boolean) -> Unit,
    private val context: Activity
) : (Result<ByteArray, FuelError>) -> Unit {

    override fun invoke(result: Result<ByteArray, FuelError>) {

        val (data, error) = result

        if (error == null && data != null) {

            val dataString = String(data)
            val objToken = object : TypeToken<Map<String, Any>>() {}.type
            // Gson parses the whole body into a map, so the reply must be a JSON object whose
            // "result" entry is itself an object holding sessionToken.
            val outerMap: Map<String, Any> = Gson().fromJson(dataString, objToken)
            val result = outerMap["result"] as? Map<*, *>
            val sessionToken = result?.get("sessionToken") as? String

            if (sessionToken != null) {
                // becomeInBackground loads the user for the token asynchronously; only after it
                // succeeds does handleLoginActions settle the final outcome.
                ParseUser.becomeInBackground(sessionToken, LogInCallback{_, parseException ->
                    if (parseException == null) {
                        WebUtilities.handleLoginActions(this.context, this.completionHandler)
                    } else {
                        this.completionHandler(false)
                    }
                })
            } else {
                this.completionHandler(false)
            }
        } else {
            this.completionHandler(false)
        }
    }
}
