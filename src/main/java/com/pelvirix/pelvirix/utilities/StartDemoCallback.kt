/*
 * Passes the validation result map on when the call succeeded with a non-null result, and null
 * otherwise; the error itself is not forwarded.
 */
package com.pelvirix.pelvirix.utilities

import com.parse.ParseException

internal class StartDemoCallback(
        private val completionHandler: (Map<String, Any>?) -> Unit
) : (Any?, ParseException?) -> Unit {
    override fun invoke(result: Any?, error: ParseException?) {
        if (error == null && result != null) {
            val validationResults = result as Map<String, Any>?
            completionHandler.invoke(validationResults)
        } else {
            completionHandler.invoke(null)
        }
    }
}
