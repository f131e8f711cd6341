/*
 * Reduces a Parse reply to a success flag: true when no error came, whatever the result holds, and
 * false otherwise.
 */
package com.pelvirix.pelvirix.utilities

import com.parse.ParseException

internal class ArchiveAssetsCallback(
    private val completionHandler: (Boolean) -> Unit
) : (Any?, ParseException?) -> Unit {
    override fun invoke(result: Any?, error: ParseException?) {
        if(error == null)
            completionHandler(true)
        else
            completionHandler(false)
    }
}
