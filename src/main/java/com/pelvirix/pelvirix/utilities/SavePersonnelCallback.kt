/*
 * Passes the saved personnel list when the result is an ArrayList and null otherwise; the Parse
 * error is not forwarded, so null signals failure.
 */
package com.pelvirix.pelvirix.utilities

import com.parse.ParseException

class SavePersonnelCallback(
    private val completionHandler: (ArrayList<Map<String, Any>>?) -> Unit
) : (Any?, ParseException?) -> Unit {

    override fun invoke(result: Any?, error: ParseException?) {

        val personnel = result as? ArrayList<Map<String, Any>>

        if (personnel != null) {
            this.completionHandler(personnel)
        } else {
            this.completionHandler(null)
        }
    }
}
