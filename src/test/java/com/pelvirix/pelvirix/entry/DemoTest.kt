/*
 * Checks the demo entry reached from LoginActivity's demo_button, asserting on what
 * AppDelegate.instance holds after DemoActivity acts on a code. demo() writes a Configuration
 * record and a Demo record pointing at it. screen() reaches DemoActivity through the login screen
 * rather than building it bare, and start() types a code and presses start_demo_button. A guest
 * demo has no code and guest set to true; it is where an unknown code or try_guest_button leads.
 */
package com.pelvirix.pelvirix.entry

import android.content.DialogInterface
import android.widget.TextView
import com.pelvirix.pelvirix.AppDelegate
import com.pelvirix.pelvirix.AppTest
import com.pelvirix.pelvirix.Backend
import com.pelvirix.pelvirix.R
import com.pelvirix.pelvirix.components.entry.DemoActivity
import com.pelvirix.pelvirix.components.entry.LoginActivity
import com.pelvirix.pelvirix.components.main.MainTabActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowAlertDialog

class DemoTest : AppTest() {
    /**
     * Returns the new Demo's id. The code may be null, and each Demo gets its own Configuration
     * record holding the given map.
     */
    private fun demo(code: String?, guest: Boolean, configuration: Map<String, Any?>): String = Backend.create("Demo", mapOf(
        "name" to Backend.unique("Demo "), "code" to code, "guest" to guest, "active" to true,
        "configuration" to Backend.pointer("Configuration", Backend.create("Configuration", configuration))))

    private fun screen(): DemoActivity {
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        login.findViewById<TextView>(R.id.demo_button).performClick()
        // The demo button must start DemoActivity. Its intent then builds that screen, so the
        // screen gets whatever extras the login screen passed.
        val next = nextStarted(login)!!
        assertEquals(DemoActivity::class.java.name, next.component?.className)
        return Robolectric.buildActivity(DemoActivity::class.java, next).setup().get()
    }

    private fun start(screen: DemoActivity, code: String) {
        screen.findViewById<TextView>(R.id.code_field).text = code
        screen.findViewById<TextView>(R.id.start_demo_button).performClick()
    }

    @Test
    fun demoCodeStartsTheDemo() {
        val code = Backend.unique("demo")
        demo(code, false, mapOf("general" to mapOf("role_names" to mapOf("standard" to "Visitor"))))
        val screen = screen()
        start(screen, code)
        assertEquals(MainTabActivity::class.java.name, nextStarted(screen)?.component?.className)
        val delegate = AppDelegate.instance
        // The entered code is kept in demoParameters, and the Demo's configuration map reaches
        // delegate.configuration unchanged.
        assertEquals(code, delegate.demoParameters!!["code"])
        assertTrue(delegate.isAnonymous)
        assertEquals(mapOf("standard" to "Visitor"), delegate.configuration!!["general"]!!["role_names"])
    }

    @Test
    fun emptyCodeIsRefusedAndUnknownCodeOffersTheGuestDemo() {
        val guestId = demo(null, true, mapOf())
        try {
            val screen = screen()
            // A whitespace-only code counts as empty. The message is checked with no wait, so it
            // is set during the click itself.
            start(screen, "  ")
            assertEquals("Please Enter Your Demo Code", screen.findViewById<TextView>(R.id.error_label).text.toString())

            start(screen, Backend.unique("unknown"))
            // An unknown code brings up a dialog once the lookup answers, and its positive button
            // starts the guest demo.
            assertTrue(Backend.waitFor { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true })
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            assertEquals(MainTabActivity::class.java.name, nextStarted(screen)?.component?.className)
            // The guest demo runs with no code in demoParameters.
            assertNull(AppDelegate.instance.demoParameters!!["code"])

            // The guest button goes straight to a guest demo.
            AppDelegate.instance.destroyDemoParameters()
            screen.findViewById<TextView>(R.id.try_guest_button).performClick()
            assertEquals(MainTabActivity::class.java.name, nextStarted(screen)?.component?.className)
            assertTrue(AppDelegate.instance.demoParameters!!["identifier"] is String)
        } finally {
            // Hidden rather than deleted: demo sessions started from it elsewhere keep working.
            Backend.update("Demo", guestId, mapOf("active" to false))
        }
    }
}
