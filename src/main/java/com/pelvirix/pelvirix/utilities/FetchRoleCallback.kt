/*
 * Continues a role lookup into a subscription fetch when the result map has a non-null role;
 * otherwise reports a null role with the Parse error.
 */
package com.pelvirix.pelvirix.utilities

import android.app.Activity

import com.parse.ParseException

internal class FetchRoleCallback(
    private val context: Activity,
    private val completionHandler: (String?,ParseException?) -> Unit
) : (Any?, ParseException?) -> Unit {
    override fun invoke(result: Any?, parseException: ParseException?) {
        val role = result as? Map<String,Any>
        if(role != null && role["role"] != null)
            // The role map and this call's error are carried into FetchRoleSubscriptionCallback,
            // which answers completionHandler.
            WebUtilities.fetchSubscriptionForUser(context, FetchRoleSubscriptionCallback(completionHandler, role, parseException))
        else
            completionHandler(null, parseException)
    }
}
