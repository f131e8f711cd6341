package com.pelvirix.pelvirix.utilities

import android.app.Activity
import android.content.Context
import android.content.Intent

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.parse.FunctionCallback
import com.parse.ParseCloud
import com.parse.ParseException
import com.parse.ParseUser
import com.pelvirix.pelvirix.AppDelegate
import com.pelvirix.pelvirix.R
import com.pelvirix.pelvirix.components.entry.LoginActivity

object AppUtilities {

    /**
     * Performs various necessary actions when about to log user out or otherwise
     * @param logout Marks logout or not
     */
    fun performLogoutActions(logout: Boolean) {
        // With logout false the Parse session is kept, but local configuration and user state are
        // still cleared.
        if(logout) ParseUser.logOut()
        AppDelegate.instance.run {
            destroyConfiguration()
            destroyUserParameters()
            setAnonymousState(state = true)
        }

        // A null token detaches this installation from push delivery for the user.
        NotificationUtilities.updateNotificationInstallation(token = null)
    }

    /**
     * Clears the activity stack of the application
     * @param context Activity context
     */
    fun clearApplicationStack(context: Context) {
        val intent = Intent()
        intent.action = "shouldFinishActiveActivity"
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent)
    }

    /**
     * Converts errors to logout actions
     * @param name The name of the API function
     * @param params Map params for the function
     * @param context Activity context if available
     * @param function Callback block
     *
     */
    fun callAPIFunction(name: String, params: Map<String, Any?>?, context: Activity?, function: (Any?, ParseException?) -> Unit) {
        // Null params are sent as an empty map.
        return ParseCloud.callFunctionInBackground(name, params ?: mapOf<String, Any?>(), FunctionCallback<Any?> { result, error ->
            handleAPIError(error, context) { err: ParseException? ->
                function(result, err)
            }
        })
    }

    /**
     * Handles known API issues that occur (e.g., sessionTokenExpired) before
     * error is surfaced to caller
     * @param error The error returned from the server call
     * @param context Parent Activity passed if it's present
     * @param completionHandler The completion handler
     */
    fun handleAPIError(error: ParseException?, context: Activity?, completionHandler: (error: ParseException?) -> Unit) {
        if(error != null) {
            // For an invalid session token the caller's completionHandler is never invoked. Only
            // the logout steps run.
            if (error.code == ParseException.INVALID_SESSION_TOKEN) {
                performLogoutActions(logout = true)
                // The broadcast finishes each registered BaseActivity. Without an Activity, the
                // stack is left as is and no login screen opens.
                if (context != null) clearApplicationStack(context)
                if (context != null) {
                    val intent = Intent(context, LoginActivity::class.java)
                    context.startActivity(intent)
                    context.overridePendingTransition(R.anim.slide_up, R.anim.no_animation)
                }
            } else {
                completionHandler(error)
            }
        } else {
            // On success the handler receives a null error.
            completionHandler(error)
        }
    }
}
