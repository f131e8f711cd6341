/*
 * Handles the result of a scan lookup by copying any returned assets and checking whether one of
 * them lists the scanned string among its identifiers. If none does and the user isn't anonymous,
 * a second API call searches by hint, and its callback finishes the same list. Otherwise the list
 * goes straight to the completion handler.
 */
package com.pelvirix.pelvirix.utilities

import android.app.Activity

import com.parse.ParseException
import com.pelvirix.pelvirix.AppDelegate

internal class FetchAssetForScanCallback(
    private val assetString: String,
    private val appDelegate: AppDelegate,
    private val context: Activity,
    private val completionHandler: (ArrayList<HashMap<String,Any?>>) -> Unit
) : (Any?, ParseException?) -> Unit {
    override fun invoke(result: Any?, error: ParseException?) {
        val foundAssets = ArrayList<HashMap<String,Any?>>()
        val assets = result as? ArrayList<HashMap<String,Any?>>
        if(assets != null) {
            foundAssets.addAll(assets)
        }

        // Check to see if we found anything
        var assetFound = false
        for(assetMap in foundAssets) {
            val identifiers = assetMap["identifier"] as? String
            if(identifiers != null) {
                // Identifiers are stored as one string joined by comma and space, so "A1, B2"
                // matches a scan of "B2" but "A1,B2" does not.
                for(identifier in identifiers.split(", ")) {
                    if(identifier == assetString) {
                        assetFound = true
                        break
                    }
                }
            }
            if(assetFound)
                break
        }

        if(!(assetFound) && !(appDelegate.isAnonymous)) {
            val data = mapOf<String, String>(
                "hintContent" to assetString,
                "hintType" to "searchTag",
                "platform" to "android"
            )
            // The hint callback receives this same list, so its results are appended after the
            // scan results.
            AppUtilities.callAPIFunction("fetchAssetDataWithHint", data, context, FetchAssetDataWithHintCallback(foundAssets, assetString, completionHandler))
        } else {
            // With nothing found, the handler gets one entry holding only the scanned string as
            // its identifier.
            if(foundAssets.size == 0) {
                val item = HashMap<String,Any?>()
                item["identifier"] = assetString
                foundAssets.add(item)
            }

            completionHandler(foundAssets)
        }
    }
}
