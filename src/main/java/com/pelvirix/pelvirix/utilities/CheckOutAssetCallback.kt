/*
 * Gives the check-out reply on when the result is a HashMap and null otherwise; since the error is
 * dropped, null is the only failure signal.
 */
package com.pelvirix.pelvirix.utilities

import com.parse.ParseException

internal class CheckOutAssetCallback(
    private val completionHandler: (HashMap<String,Any>?) -> Unit
) : (Any?, ParseException?) -> Unit {
    override fun invoke(result: Any?, error: ParseException?) {
        val response = result as? HashMap<String,Any>
        if(response != null)
            completionHandler(response)
        else
            completionHandler(null)
    }
}
