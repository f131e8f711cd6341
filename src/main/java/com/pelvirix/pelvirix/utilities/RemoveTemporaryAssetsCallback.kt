/*
 * Reports true when removing the temporary assets returned no error, and false otherwise; the
 * result is ignored.
 */
package com.pelvirix.pelvirix.utilities

import com.parse.ParseException

class RemoveTemporaryAssetsCallback(
    private val completionHandler: (Boolean) -> Unit
) : (Any?, ParseException?) -> Unit {

    override fun invoke(result: Any?, error: ParseException?) {

        if (error == null) {
            this.completionHandler(true)
        } else {
            this.completionHandler(false)
        }
    }
}
