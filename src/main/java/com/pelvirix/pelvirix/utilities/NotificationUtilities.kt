package com.pelvirix.pelvirix.utilities

import com.parse.ParseInstallation
import com.parse.ParseUser

object NotificationUtilities {

    /**
     * Links this device's Parse installation to the signed-in user, or detaches it when nobody is
     * signed in, and stores the push token when one is given. The save runs in the background.
     * @param token The new push token, or null to keep the stored one
     */
    fun updateNotificationInstallation(token: String?) {
        val installation = ParseInstallation.getCurrentInstallation()
        val user = ParseUser.getCurrentUser()
        if (user != null) {
            installation.put("user", user)
        } else {
            installation.remove("user")
        }

        if (token != null) {
            installation.setDeviceToken(token)
            installation.setPushType("gcm")
        }

        installation.saveInBackground()
    }
}
