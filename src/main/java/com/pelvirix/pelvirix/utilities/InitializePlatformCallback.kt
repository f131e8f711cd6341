/*
 * Reads platform preferences from a cloud call's map result and copies the two schema login-option
 * flags into AppDelegate's shared static fields. It then sends a local
 * "updatePlatformPostInitializeNotification" broadcast so listeners can refresh. On an error or a
 * non-map result, nothing is set or sent.
 */
package com.pelvirix.pelvirix.utilities

import android.content.Context
import android.content.Intent

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.parse.ParseException
import com.pelvirix.pelvirix.AppDelegate

class InitializePlatformCallback(
    private val context: Context
) : (Any?, ParseException?) -> Unit {

    override fun invoke(result: Any?, error: ParseException?) {

        if (error == null) {

            val allResults = result as? Map<*, *>

            if (allResults != null) {

                val platformPreferences = allResults["preferences"] as? Map<*, *>

                if (platformPreferences != null) {
                    // A missing or non-Boolean value casts to null, which leaves the current
                    // AppDelegate value unchanged.
                    val displayLoginOption1 = platformPreferences["schema_login_option_1"] as? Boolean
                    val displayLoginOption2 = platformPreferences["schema_login_option_2"] as? Boolean

                    if (displayLoginOption1 != null) {
                        AppDelegate.displayPlatformSchemaOption1 = displayLoginOption1
                    }

                    if (displayLoginOption2 != null) {
                        AppDelegate.displayPlatformSchemaOption2 = displayLoginOption2
                    }
                }

                // Sent whenever the result is a map, even without preferences, so receivers cannot
                // assume either flag changed.
                val notification = Intent("updatePlatformPostInitializeNotification")
                val broadcastManager = LocalBroadcastManager.getInstance(this.context)
                broadcastManager.sendBroadcast(notification)
            }
        }
    }
}
