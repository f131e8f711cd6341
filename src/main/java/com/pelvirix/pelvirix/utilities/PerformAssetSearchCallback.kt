/*
 * Hands on the search results when the Parse result is an ArrayList and an empty list otherwise,
 * so errors show as no matches.
 */
package com.pelvirix.pelvirix.utilities

import com.parse.ParseException

class PerformAssetSearchCallback(
    private val completionHandler: (ArrayList<HashMap<String, Any?>>) -> Unit
) : (Any?, ParseException?) -> Unit {

    override fun invoke(result: Any?, error: ParseException?) {

        val assets = result as? ArrayList<HashMap<String, Any?>>

        if (assets != null) {
            this.completionHandler(assets)
        } else {
            this.completionHandler(ArrayList())
        }
    }
}
