/*
 * Checks the check-out, check-in and activity-history flows of an asset. Each test signs in, seeds
 * Personnel and Asset records through Backend, opens the asset screen from a scan, and drives the
 * card at row 2. The check-out screen is built by hand from the intent the card starts, and its
 * result is handed back with receiveResult, because Robolectric starts no activity on its own.
 * History and activity screens are built the same way and read through events.
 */
package com.pelvirix.pelvirix.asset

import android.app.Activity
import android.content.Intent
import android.text.format.DateFormat
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Spinner
import androidx.recyclerview.widget.RecyclerView
import com.pelvirix.pelvirix.AppDelegate
import com.pelvirix.pelvirix.Backend
import com.pelvirix.pelvirix.R
import com.pelvirix.pelvirix.components.asset.AssetActivity
import com.pelvirix.pelvirix.components.asset.AssetActivityActivity
import com.pelvirix.pelvirix.components.asset.AssetCheckOutActivity
import com.pelvirix.pelvirix.components.personnel.CreatePersonnelActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class AssetCheckInOutTest : AssetScreens() {
    /**
     * Row 2 of the asset screen holds the check-out card.
     */
    private fun card(asset: AssetActivity) = rows(asset)[2]
    /**
     * Each child of the card's container is one checked-out group, in container order.
     */
    private fun checkedOut(asset: AssetActivity) = card(asset).findViewById<LinearLayout>(R.id.container_view).let { c -> (0 until c.childCount).map { c.getChildAt(it) } }

    /** The check-out screen the card's button starts, with the intent it was started for. */
    private fun checkOutScreen(asset: AssetActivity): Pair<Intent, AssetCheckOutActivity> {
        // The asset screen keeps the people it fetched for the check-out screen.
        assertTrue(Backend.waitFor { !AppDelegate.instance.availablePersonnel.isNullOrEmpty() })
        card(asset).findViewById<View>(R.id.action_button).performClick()
        val started = shadowOf(asset).nextStartedActivityForResult
        assertEquals(1113, started.requestCode)
        // Builds the check-out screen from the very intent that was started, so it gets the same
        // extras the card put in.
        return started.intent to Robolectric.buildActivity(AssetCheckOutActivity::class.java, started.intent).setup().get()
    }

    /**
     * Only rows with an action field are events; each becomes its action, user and date texts, in
     * row order.
     */
    private fun events(screen: Activity) = rows(screen).filter { it.findViewById<View>(R.id.action_field) != null }
        .map { listOf(text(it, R.id.action_field), text(it, R.id.user_field), text(it, R.id.date_field)) }

    @Test
    fun checkingOutAddsTheGroupToTheAsset() {
        signIn()
        person("Ann", "Lee")
        val asset = open(scan(asset()).first())
        // Only the intent is kept; the screen is rebuilt below with the cache emptied.
        val request = checkOutScreen(asset).first
        // With no people cached, the screen fetches them and lists them once they arrive.
        AppDelegate.instance.availablePersonnel = null
        val checkOut = Robolectric.buildActivity(AssetCheckOutActivity::class.java, request).setup().get()
        // Three spinner entries: index 1 starts a new person, as the next test shows, and index 2
        // is Ann Lee.
        assertTrue(Backend.waitFor { row(checkOut, "Select a Person").findViewById<Spinner>(R.id.spinner).count == 3 })
        // 3 is the quantity asset() gives by default, with no group checked out yet.
        assertEquals("3 copies available to check out", text(rows(checkOut)[0], R.id.label))
        rows(checkOut)[1].findViewById<EditText>(R.id.field).setText("2")
        choose(checkOut, "Select a Person", 2)
        checkOut.findViewById<View>(R.id.check_out_button).performClick()
        assertTrue(Backend.waitFor { checkOut.isFinishing })
        // Result code 1122 and the result intent are passed on unchanged to the asset screen
        // below.
        assertEquals(1122, shadowOf(checkOut).resultCode)
        shadowOf(asset).receiveResult(request, 1122, shadowOf(checkOut).resultIntent)
        assertEquals(listOf("Ann Lee" to "2"), checkedOut(asset).map { text(it, R.id.title_label) to text(it, R.id.detail_label) })
    }

    @Test
    fun checkOutNeedsAQuantityAndAPersonAndOffersANewPerson() {
        signIn()
        person("Ann", "Lee")
        val asset = open(scan(asset()).first())
        val checkOut = checkOutScreen(asset).second
        checkOut.findViewById<View>(R.id.check_out_button).performClick()
        assertEquals("Please Enter The Quantity To Check Out.", alertText())
        rows(checkOut)[1].findViewById<EditText>(R.id.field).setText("5")
        checkOut.findViewById<View>(R.id.check_out_button).performClick()
        assertEquals("Please Select A Person To Check Out This Tool.", alertText())
        choose(checkOut, "Select a Person", 2)
        checkOut.findViewById<View>(R.id.check_out_button).performClick()
        // With 5 copies asked for against the 3 available and Ann chosen, the request ends in the
        // failure alert and the button is enabled again for a retry.
        assertTrue(Backend.waitFor { alertText() == "We're Having Trouble Checking Out Your Tool. Please Try Again." })
        assertTrue(checkOut.findViewById<View>(R.id.check_out_button).isEnabled)
        // Index 1 of the person spinner opens the new-person screen instead of selecting anyone,
        // also with request code 1113.
        choose(checkOut, "Select a Person", 1)
        val create = shadowOf(checkOut).nextStartedActivityForResult
        assertEquals(CreatePersonnelActivity::class.java.name, create.intent.component?.className)
        assertEquals(1113, create.requestCode)
        // The person made there comes back and is the one checked out to.
        shadowOf(checkOut).receiveResult(create.intent, 1122, Intent().putExtra("personnel", hashMapOf("id" to person("Bo", "Ng"), "name" to "Bo Ng")))
        // 1 copy, within the 3 available, lets the check-out finish with Bo Ng.
        rows(checkOut)[1].findViewById<EditText>(R.id.field).setText("1")
        checkOut.findViewById<View>(R.id.check_out_button).performClick()
        assertTrue(Backend.waitFor { checkOut.isFinishing })
        // The result extra groupToUpdate carries the personnel map of the new group.
        assertEquals("Bo Ng", ((shadowOf(checkOut).resultIntent.getSerializableExtra("groupToUpdate") as Map<*, *>)["personnel"] as Map<*, *>)["name"])
    }

    @Test
    fun checkingInRemovesTheGroup() {
        signIn()
        // Seeds one checked-out group so the card starts with one entry.
        val identifier = asset(extra = mapOf("groups" to listOf(mapOf("id" to "g1", "quantity" to 1,
            "createdAt" to Backend.date(java.util.Date()), "personnel" to mapOf("id" to person("Ann", "Lee"), "name" to "Ann Lee")))))
        val asset = open(scan(identifier).first())
        assertEquals(1, checkedOut(asset).size)
        checkedOut(asset)[0].findViewById<View>(R.id.check_in_button).performClick()
        assertEquals("Are You Ready To Check In Your Tool?", alertText())
        confirm()
        assertTrue(Backend.waitFor { checkedOut(asset).isEmpty() })
        // The stored asset keeps an empty groups list rather than losing the key.
        assertEquals(listOf<Any>(), stored(identifier)[0]["groups"])
    }

    @Test
    fun historyAndActivityListTheirEventsAndRefresh() {
        signIn()
        val identifier = asset(extra = mapOf("activity" to mapOf("events" to listOf(event("create", "Ann Lee", "android"),
            event("check_out", "Bob Day", "web", mapOf("name" to "Play")), event("stock_level_updated", "Cy", "ios", mapOf("pre_stock_level" to "2", "post_stock_level" to "5"))))))
        val asset = open(scan(identifier).first())
        // The same pattern and fixed instant as event(), formatted in the test's time zone, is the
        // date each row must show.
        val date = DateFormat.format("MMM d, yyyy 'at' h:mm a", java.util.Date(1_700_000_000_000L)).toString()
        card(asset).findViewById<View>(R.id.asset_activity_button).performClick()
        val activity = Robolectric.buildActivity(AssetActivityActivity::class.java, shadowOf(asset).nextStartedActivity).setup().get()
        assertEquals("Asset Activity", text(activity.window.decorView, R.id.title_label))
        // The activity mode lists only the check-out event, its platform capitalised in
        // parentheses.
        assertEquals(listOf(listOf("Checked Out - Play", "Bob Day (Web)", date)), events(activity))

        // History mode gets the same assetData extra the asset screen was opened with.
        val history = Robolectric.buildActivity(AssetActivityActivity::class.java, Intent(activity, AssetActivityActivity::class.java)
            .putExtra("mode", "history").putExtra("assetData", asset.intent.getSerializableExtra("assetData"))).setup().get()
        // Create, check-out and stock-level events map to readable titles, the last with its pre
        // and post levels (2 -> 5); Tool Scanned has no seeded event behind it.
        assertEquals(listOf("Tool Created", "Checked Out - Play", "Stock Level Updated (2 -> 5)", "Tool Scanned"), events(history).map { it[0] })
        assertEquals("Ann Lee (Android)", events(history)[0][1])
        // Pull to refresh reads the asset anew.
        Backend.update("Asset", Backend.query("Asset", mapOf("identifier" to identifier))[0]["objectId"] as String,
            mapOf("activity" to mapOf("events" to listOf(event("edit", "Dee", "android")))))
        pull(history.findViewById(R.id.swipe_refresh))
        // After the refresh only the replacement edit event is listed.
        assertTrue(Backend.waitFor { events(history) == listOf(listOf("Tool Edited", "Dee (Android)", date)) })
    }

    @Test
    fun anAssetWithoutEventsShowsTheEmptyTexts() {
        signIn()
        val id = Backend.query("Asset", mapOf("identifier" to asset()))[0]["objectId"]
        // assetData carries only the id and the type, so each mode waits for the screen's own load
        // before its empty text appears.
        fun screen(mode: String) = Robolectric.buildActivity(AssetActivityActivity::class.java, Intent().putExtra("mode", mode)
            .putExtra("assetData", hashMapOf("id" to id, "type" to "tool"))).setup().get()
        val activity = screen("activity")
        assertTrue(Backend.waitFor { text(activity.window.decorView, R.id.empty_label).startsWith("This Tool Hasn't Been Checked Out Yet.") })
        // With no events the list is hidden as INVISIBLE, not GONE.
        assertEquals(View.INVISIBLE, activity.findViewById<RecyclerView>(R.id.recycler_view).visibility)
        val history = screen("history")
        assertTrue(Backend.waitFor { text(history.window.decorView, R.id.empty_label) == "This Tool Hasn't Been Updated Yet. Begin The Edit Process To See Updates." })
    }
}
