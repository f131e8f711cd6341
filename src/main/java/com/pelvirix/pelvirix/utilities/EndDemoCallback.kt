/*
 * Turns the Parse reply into a success flag: true only when no error came, whatever the result is.
 */
package com.pelvirix.pelvirix.utilities

import com.parse.ParseException

internal class EndDemoCallback(
    private val completionHandler: (Boolean) -> Unit
) : (Any?, ParseException?) -> Unit {
    override fun invoke(result: Any?, error: ParseException?) {
        if(error == null)
            completionHandler(true)
        else
            completionHandler(false)
    }
}
