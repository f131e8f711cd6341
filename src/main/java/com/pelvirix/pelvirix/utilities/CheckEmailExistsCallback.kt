/*
 * Reports whether the email exists from the Parse result read as a Boolean, passing the error on;
 * null counts as false.
 */
package com.pelvirix.pelvirix.utilities

import com.parse.ParseException

internal class CheckEmailExistsCallback(
    private val completionHandler: (Boolean,ParseException?) -> Unit
) : (Any?, ParseException?) -> Unit {
    override fun invoke(result: Any?, error: ParseException?) {
        val exists = result as Boolean? ?: false
        completionHandler(exists, error)
    }
}
