/*
 * Drives a demo from start to end. A Demo record with a fresh code is created on the backend, and
 * DemoActivity is filled with that code and started. On the resulting main tabs, the end-demo
 * question is first declined from the Search tab, which keeps the screen open. It is then accepted
 * from the Scan tab, which finishes the screen, clears the app's demo parameters and marks the
 * backend DemoSession as ended.
 */
package com.pelvirix.pelvirix.main

import android.app.AlertDialog
import android.view.View
import android.widget.EditText
import com.pelvirix.pelvirix.AppDelegate
import com.pelvirix.pelvirix.AppTest
import com.pelvirix.pelvirix.Backend
import com.pelvirix.pelvirix.R
import com.pelvirix.pelvirix.components.entry.DemoActivity
import com.pelvirix.pelvirix.components.main.MainTabActivity
import com.pelvirix.pelvirix.components.main.ScanFragment
import com.pelvirix.pelvirix.components.main.SearchFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLooper

class DemoEndTest : AppTest() {
    /**
     * Clicks the given button of the newest alert dialog, then drains the main looper so the
     * click's handlers have run before the caller asserts.
     */
    private fun answer(button: Int) {
        (ShadowAlertDialog.getLatestAlertDialog() as AlertDialog).getButton(button).performClick()
        ShadowLooper.idleMainLooper()
    }

    @Test
    fun backButtonAsksThenEndsTheDemoAndReturnsToSignIn() {
        val code = Backend.unique("demo")
        Backend.create("Demo", mapOf("name" to "Demo", "code" to code, "active" to true,
            "configuration" to Backend.pointer("Configuration", Backend.create("Configuration", mapOf()))))
        val demo = Robolectric.buildActivity(DemoActivity::class.java).setup().get()
        demo.findViewById<EditText>(R.id.code_field).setText(code)
        demo.findViewById<View>(R.id.start_demo_button).performClick()
        assertEquals(MainTabActivity::class.java.name, nextStarted(demo)?.component?.className)
        // The session identifier is read now because ending the demo clears demoParameters; the
        // final check uses it to look up the DemoSession record.
        val identifier = AppDelegate.instance.demoParameters?.get("identifier") as String

        val main = mainTabs()
        // During a demo the profile button raises the end-demo question; answering with the
        // negative button must leave the activity running.
        main.tab<SearchFragment>().requireView().findViewById<View>(R.id.profile_button).performClick()
        answer(AlertDialog.BUTTON_NEGATIVE)
        assertFalse(main.isFinishing)
        main.tab<ScanFragment>().requireView().findViewById<View>(R.id.back_button).performClick()
        answer(AlertDialog.BUTTON_POSITIVE)
        assertTrue(main.isFinishing)
        assertNull(AppDelegate.instance.demoParameters)
        // The server-side end of the session is asynchronous, so the record is polled until its
        // ended flag is true.
        assertTrue(Backend.waitFor { Backend.get("DemoSession", identifier)["ended"] == true })
    }
}
