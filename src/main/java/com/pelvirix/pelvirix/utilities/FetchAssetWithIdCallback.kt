/*
 * Passes the API result to the completion handler when it is a map, otherwise null; the error
 * argument plays no part in the choice.
 */
package com.pelvirix.pelvirix.utilities

import com.parse.ParseException

internal class FetchAssetWithIdCallback(
    private val completionHandler: (Map<String,Any>?) -> Unit
) : (Any?, ParseException?) -> Unit {
    override fun invoke(result: Any?, error: ParseException?) {
        val response = result as? Map<String,Any>
        if(response != null)
            completionHandler(response)
        else
            completionHandler(null)
    }
}
