/*
 * Passes the cart checkout reply on when the result is a Map, else null; the Parse error itself
 * never reaches completionHandler.
 */
package com.pelvirix.pelvirix.utilities

import com.parse.ParseException

internal class CheckoutCartCallback(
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
