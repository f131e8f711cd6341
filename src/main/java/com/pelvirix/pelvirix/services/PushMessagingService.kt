/*
 * Hands each new push token to NotificationUtilities to update the installation, and leaves
 * incoming message handling entirely to the Parse Firebase superclass.
 */
package com.pelvirix.pelvirix.services

import com.google.firebase.messaging.RemoteMessage
import com.parse.fcm.ParseFirebaseMessagingService
import com.pelvirix.pelvirix.utilities.NotificationUtilities

class PushMessagingService : ParseFirebaseMessagingService() {

    override fun onNewToken(token: String) {
        NotificationUtilities.updateNotificationInstallation(token)
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        super.onMessageReceived(remoteMessage)
    }
}
