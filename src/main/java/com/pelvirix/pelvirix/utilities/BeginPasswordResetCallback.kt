/*
 * Forwards the Parse result, read as a Boolean, together with the error; a null result is reported
 * as false.
 */
package com.pelvirix.pelvirix.utilities

import com.parse.ParseException

internal class BeginPasswordResetCallback(
    private val completionHandler: (Boolean,ParseException?) -> Unit
) : (Any?, ParseException?) -> Unit {
    override fun invoke(result: Any?, error: ParseException?) {
        val successful = result as Boolean? ?: false
        completionHandler(successful, error)
    }
}
