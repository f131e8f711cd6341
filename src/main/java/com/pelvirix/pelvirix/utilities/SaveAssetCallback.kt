/*
 * Reduces the asset save reply to a flag: true when Parse gave no error, false otherwise.
 */
package com.pelvirix.pelvirix.utilities

import com.parse.ParseException

class SaveAssetCallback(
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
