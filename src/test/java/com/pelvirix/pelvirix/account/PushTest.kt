/*
 * Tests the push handling of PushMessagingService and the notification prompt. A new token must
 * end up on an _Installation linked to the signed-in user. A received message must post a
 * notification whose tap starts RouterActivity. The shadow class makes that tap observable. The
 * prompt test checks that MainTabActivity starts NotificationPromptActivity once, and not again
 * after the prompt is closed.
 */
package com.pelvirix.pelvirix.account

import android.app.Activity
import android.app.Instrumentation
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.IBinder
import android.os.Bundle
import android.view.View
import com.google.firebase.messaging.RemoteMessage
import com.parse.ParseUser
import com.pelvirix.pelvirix.Backend
import com.pelvirix.pelvirix.R
import com.pelvirix.pelvirix.components.entry.RouterActivity
import com.pelvirix.pelvirix.components.general.NotificationPromptActivity
import com.pelvirix.pelvirix.components.main.MainTabActivity
import com.pelvirix.pelvirix.services.PushMessagingService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowInstrumentation

/** A context's startActivities (the way Parse opens a tapped push) goes to execStartActivitiesAsUser, which Robolectric doesn't record: record it. */
@Implements(Instrumentation::class)
class ShadowStartActivitiesInstrumentation : ShadowInstrumentation() {
    /**
     * Hands the intents to ShadowInstrumentation's execStartActivities, which records them as
     * started activities, and answers 0.
     */
    @Implementation
    protected fun execStartActivitiesAsUser(who: Context, thread: IBinder, token: IBinder?, target: Activity?, intents: Array<Intent>, options: Bundle?, userId: Int): Int {
        execStartActivities(who, thread, token, target, intents, options)
        return 0
    }
}

class PushTest : AccountScreens() {
    @Test
    @Config(shadows = [ShadowStartActivitiesInstrumentation::class])
    fun newTokenIsStoredWithTheUserAndAPushShowsANotification() {
        signedIn()
        // create runs the service's onCreate, so that it can receive tokens and messages.
        val service = Robolectric.buildService(PushMessagingService::class.java).create().get()
        val token = Backend.unique("token")
        service.onNewToken(token)
        val userId = ParseUser.getCurrentUser().objectId
        // Waits for exactly one _Installation with the new device token that points at the
        // signed-in user.
        assertTrue(Backend.waitFor { Backend.query("_Installation", mapOf("deviceToken" to token)).singleOrNull()?.get("user") == Backend.pointer("_User", userId) })
        // The RemoteMessage is built from a Bundle, with the alert and title in a JSON "data"
        // string, plus push_id and time keys.
        service.onMessageReceived(RemoteMessage(Bundle().apply {
            putString("data", "{\"alert\":\"Stock is low\",\"title\":\"Pelvirix\"}")
            putString("push_id", Backend.unique("push"))
            putString("time", "2026-12-17T10:00:00.000Z")
        }))
        val manager = RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        assertTrue(Backend.waitFor(5) { shadowOf(manager).allNotifications.isNotEmpty() })
        val notification = shadowOf(manager).allNotifications.single()
        assertEquals("Stock is low", notification.extras.getString(Notification.EXTRA_TEXT))
        assertEquals("Pelvirix", notification.extras.getString(Notification.EXTRA_TITLE))

        // Tapping it opens the app at its launcher screen.
        notification.contentIntent.send()
        // The tapped notification's intent starts through the application, so its shadow records
        // the activity that opens.
        val application = shadowOf(RuntimeEnvironment.getApplication())
        assertTrue(Backend.waitFor(5) { application.peekNextStartedActivity() != null })
        assertEquals(RouterActivity::class.java.name, application.nextStartedActivity.component?.className)
    }

    @Test
    fun promptClosesByEitherButtonAndIsNotShownAgain() {
        signedIn()
        // The first MainTabActivity after sign-in starts the prompt within five seconds.
        val intent = nextStarted(Robolectric.buildActivity(MainTabActivity::class.java).setup().get(), 5)
        assertEquals(NotificationPromptActivity::class.java.name, intent?.component?.className)
        // Each button is tried on a fresh prompt built from the same intent, and both must finish
        // it.
        for (button in listOf(R.id.close_button, R.id.accept_button)) {
            val prompt = Robolectric.buildActivity(NotificationPromptActivity::class.java, intent).setup().get()
            prompt.findViewById<View>(button).performClick()
            assertTrue(prompt.isFinishing)
        }
        // After the prompt has closed, a new MainTabActivity starts nothing within five seconds.
        assertNull(nextStarted(Robolectric.buildActivity(MainTabActivity::class.java).setup().get(), 5))
    }
}
