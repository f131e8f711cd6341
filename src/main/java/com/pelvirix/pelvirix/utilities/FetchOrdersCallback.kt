/*
 * Delivers the orders when the result is an ArrayList and an empty list otherwise, so a failure
 * looks the same as having no orders.
 */
package com.pelvirix.pelvirix.utilities

import com.parse.ParseException

internal class FetchOrdersCallback(
    private val completionHandler: (ArrayList<Map<String,Any>>) -> Unit
) : (Any?, ParseException?) -> Unit {
    override fun invoke(result: Any?, error: ParseException?) {
        val response = result as? ArrayList<Map<String,Any>>
        if(response != null) {
            completionHandler(response)
        } else {
            completionHandler(ArrayList())
        }
    }
}
