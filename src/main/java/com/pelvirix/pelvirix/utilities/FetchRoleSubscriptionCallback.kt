/*
 * Reports a role's name only while its subscription is active, passing on the error given at
 * construction either way.
 */
package com.pelvirix.pelvirix.utilities

import com.parse.ParseException

internal class FetchRoleSubscriptionCallback(
    private val completionHandler: (String?,ParseException?) -> Unit,
    private val role: Map<String,Any>,
    private val error: ParseException?
) : (Map<String, Any>?) -> Unit {
    override fun invoke(subscription: Map<String, Any>?) {
        // A missing subscription, a missing flag or a non-Boolean flag all count as inactive.
        val active = subscription?.get("isActive") as? Boolean == true
        if(active) {
            val foundRole = role["role"] as? String
            completionHandler(foundRole,error)
        } else {
            completionHandler(null,error)
        }
    }
}
