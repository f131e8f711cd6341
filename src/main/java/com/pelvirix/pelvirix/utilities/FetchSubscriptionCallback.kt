/*
 * Passes the subscription result on as a map only when there is a result and no error; anything
 * else, including a non-map result, gives null.
 */
package com.pelvirix.pelvirix.utilities

import com.parse.ParseException

internal class FetchSubscriptionCallback(
    private val completionHandler: (Map<String,Any>?) -> Unit
) : (Any?, ParseException?) -> Unit {
    override fun invoke(result: Any?, error: ParseException?) {
        if(result != null && error == null) {
            completionHandler(result as? Map<String,Any>)
        } else {
            completionHandler(null)
        }
    }
}
