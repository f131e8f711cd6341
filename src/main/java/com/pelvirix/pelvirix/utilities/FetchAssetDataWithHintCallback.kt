/*
 * Finishes the hint-based asset search by appending its results to the assets already gathered and
 * passing the combined list to the completion handler.
 */
package com.pelvirix.pelvirix.utilities

import com.parse.ParseException

internal class FetchAssetDataWithHintCallback(
    private val foundAssets: ArrayList<HashMap<String,Any?>>,
    private val assetString: String,
    private val completionHandler: (ArrayList<HashMap<String,Any?>>) -> Unit
) : (Any?, ParseException?) -> Unit {
    override fun invoke(result: Any?, error: ParseException?) {
        val callbackFoundAssets = result as? ArrayList<HashMap<String,Any?>>
        if(callbackFoundAssets != null)
            foundAssets.addAll(callbackFoundAssets)
        // The handler never receives an empty list: with no matches it gets one entry whose
        // identifier is the scanned string.
        if(foundAssets.size == 0) {
            val item = HashMap<String,Any?>()
            item["identifier"] = assetString
            foundAssets.add(item)
        }
        completionHandler(foundAssets)
    }
}
