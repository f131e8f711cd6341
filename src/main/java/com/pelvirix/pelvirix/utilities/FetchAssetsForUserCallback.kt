/*
 * Turns the result of a user-assets API call into a list for the completion handler, which is
 * called exactly once.
 */
package com.pelvirix.pelvirix.utilities

import com.parse.ParseException

internal class FetchAssetsForUserCallback(
    private val completionHandler: (ArrayList<HashMap<String,Any?>>) -> Unit
) : (Any?, ParseException?) -> Unit {
    override fun invoke(result: Any?, error: ParseException?) {
        // An error, a null result or a result that is not a list all give an empty list rather
        // than null.
        if(error == null && result != null) {
            val response = result as? ArrayList<HashMap<String,Any?>>
            if(response != null) {
                completionHandler(response)
            } else {
                completionHandler(ArrayList<HashMap<String, Any?>>())
            }
        } else {
            completionHandler(ArrayList<HashMap<String, Any?>>())
        }
    }
}
