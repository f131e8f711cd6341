/*
 * Splits a Parse reply into cart and error: with no error, the result goes on when it is a Map and
 * as null otherwise, so (null, null) means no cart.
 */
package com.pelvirix.pelvirix.utilities

import com.parse.ParseException

internal class FetchActiveCartCallback(
    private val completionHandler: (Map<String,Any>?, ParseException?) -> Unit
) : (Any?, ParseException?) -> Unit {
    override fun invoke(result: Any?, error: ParseException?) {
        if(error == null) {
            val response = result as? Map<String,Any>
            if(response != null)
                completionHandler(response,null)
            else
                completionHandler(null,null)
        } else {
            completionHandler(null,error)
        }
    }
}
