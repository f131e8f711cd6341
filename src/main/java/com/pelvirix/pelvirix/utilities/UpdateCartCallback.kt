/*
 * Turns a two-argument result-and-error callback into a call to a single-argument completion
 * handler.
 */
package com.pelvirix.pelvirix.utilities

import com.parse.ParseException

internal class UpdateCartCallback(
        private val completionHandler: (Boolean?) -> Unit
) : (Any?, ParseException?) -> Unit {
    override fun invoke(result: Any?, error: ParseException?) {
        // Any result that is not a Boolean, null included, reaches the handler as null; the error
        // argument is never read.
        val complete = result as? Boolean

        if (complete != null) {
            completionHandler.invoke(complete)
        } else {
            completionHandler.invoke(null)
        }
    }
}
