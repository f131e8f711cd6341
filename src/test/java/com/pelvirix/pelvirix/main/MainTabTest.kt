/*
 * Checks the main tab screen after sign-in. The cases cover which of the Scan and Search fragments
 * shows first, the notification prompt being started only until it is recorded, and personnel
 * being loaded into AppDelegate. They also check that both tabs' profile and cart buttons open
 * their screens. Finally, recreating the activity must neither duplicate fragments nor leave a
 * second accelerometer listener registered. Each test signs in through signInNewUser with an
 * organization configuration that sets the behaviour under test.
 */
package com.pelvirix.pelvirix.main

import android.hardware.Sensor
import android.hardware.SensorManager
import android.view.View
import com.pelvirix.pelvirix.AppDelegate
import com.pelvirix.pelvirix.AppTest
import com.pelvirix.pelvirix.Backend
import com.pelvirix.pelvirix.R
import com.pelvirix.pelvirix.components.account.AccountActivity
import com.pelvirix.pelvirix.components.general.NotificationPromptActivity
import com.pelvirix.pelvirix.components.main.ScanFragment
import com.pelvirix.pelvirix.components.main.SearchFragment
import com.pelvirix.pelvirix.components.purchase.CartActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowSensor

class MainTabTest : AppTest() {
    @Test
    fun opensTheConfiguredTabPromptsOnceAndLoadsPersonnel() {
        // initial_view "library" makes the Search tab show first, and prompted = false leaves the
        // notification prompt unrecorded, so the screen starts it.
        val organization = signInNewUser(mapOf("general" to mapOf("mobile" to mapOf("initial_view" to "library"))), prompted = false)
        Backend.create("Personnel", mapOf("identifier" to "P1", "type" to "person", "data" to mapOf("firstName" to "Ada", "lastName" to "Lane"),
            "organization" to Backend.pointer("Organization", organization)))
        val main = mainTabs()
        val scan = main.tab<ScanFragment>()
        val library = main.tab<SearchFragment>()
        assertTrue(scan.isHidden)
        assertFalse(library.isHidden)
        assertEquals(NotificationPromptActivity::class.java.name, nextStarted(main)?.component?.className)
        // Personnel load asynchronously; the expected name "Ada Lane" is built from the record's
        // firstName and lastName.
        assertTrue(Backend.waitFor { AppDelegate.instance.availablePersonnel?.map { it["name"] } == listOf("Ada Lane") })
        // Setting up the prompt activity is what records the prompt as shown, which the later
        // check on a fresh screen depends on.
        Robolectric.buildActivity(NotificationPromptActivity::class.java).setup()
        assertTrue(AppDelegate.instance.didRequestNotificationPermissions())

        main.findViewById<View>(R.id.scan_button).performClick()
        // The tab switch is applied through the main looper, so the looper is drained before
        // checking which fragment is hidden.
        ShadowLooper.idleMainLooper()
        assertFalse(scan.isHidden)
        assertTrue(library.isHidden)
        // Once shown, the prompt does not open again.
        assertNull(nextStarted(mainTabs(), 3))
    }

    @Test
    fun profileAndCartButtonsOpenAccountAndCart() {
        // show_purchase_option makes the cart buttons available, so both the profile and the cart
        // buttons can be tapped on each tab.
        signInNewUser(mapOf("features" to mapOf("show_purchase_option" to true)))
        val main = mainTabs()
        for (tab in listOf(main.tab<ScanFragment>(), main.tab<SearchFragment>())) {
            tab.requireView().findViewById<View>(R.id.profile_button).performClick()
            assertEquals(AccountActivity::class.java.name, nextStarted(main)?.component?.className)
            tab.requireView().findViewById<View>(R.id.cart_button).performClick()
            assertEquals(CartActivity::class.java.name, nextStarted(main)?.component?.className)
        }
    }

    @Test
    fun recreationKeepsOneFragmentPerTabAndOneOrientationListener() {
        signInNewUser()
        val sensors = RuntimeEnvironment.getApplication().getSystemService(SensorManager::class.java)
        // An accelerometer is registered so that the screen can attach its orientation listener;
        // with no sensor the listener count would not show a duplicate.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER))
        // A rotation or a dark-mode switch recreates the screen from its saved state.
        val main = mainTabsController().recreate().get()
        // Two fragments mean the restored ones were reused rather than added again, and exactly
        // one of them is visible.
        assertEquals(2, main.supportFragmentManager.fragments.size)
        assertEquals(1, main.supportFragmentManager.fragments.count { !it.isHidden })
        // After recreation only one listener remains registered with the sensor manager.
        assertEquals(1, shadowOf(sensors).listeners.size)
    }
}
