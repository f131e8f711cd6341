/*
 * Covers the edit screen of a single asset: which rows a type and a role show, how edited values
 * are saved under their refs, new and temporary assets, the options menu, deletion, the stock
 * widget, the cart and demo mode. Most tests sign in, seed an asset, scan it and open the first
 * match, then drive rows by their labels and poll Backend for the stored result. Spinner indices
 * follow the configuration from AssetScreens, so a change to its types or choices shifts them.
 */
package com.pelvirix.pelvirix.asset

import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import com.pelvirix.pelvirix.AppDelegate
import com.pelvirix.pelvirix.Backend
import com.pelvirix.pelvirix.R
import com.pelvirix.pelvirix.components.asset.AssetActivityActivity
import com.pelvirix.pelvirix.components.entry.DemoActivity
import com.pelvirix.pelvirix.components.main.MainTabActivity
import com.pelvirix.pelvirix.components.purchase.CartActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import java.util.Locale

class AssetTest : AssetScreens() {
    @Test
    fun openingAnAssetShowsTheRowsOfItsType() {
        signIn()
        val asset = open(scan(asset()).first())
        assertEquals("Edit Tool", text(asset.window.decorView, R.id.title_label))
        assertEquals("Drill", field(asset, "Name").text.toString())
        assertEquals("2", field(asset, "Quantity").text.toString())
        assertEquals("Test User", field(asset, "Scanned by").text.toString())
        // Index 1 of the type spinner is the tool, as choosing it on a new asset also shows.
        assertEquals(1, row(asset, "Type").findViewById<Spinner>(R.id.spinner).selectedItemPosition)
        // The organization spinner stays disabled until its list arrives.
        assertTrue(Backend.waitFor { row(asset, "Owner Organization").findViewById<Spinner>(R.id.spinner).isEnabled })
        // Each row is named by the first of these five views it has, from the stock widget and
        // purchase rows at the top to the delete row at the end.
        assertEquals(listOf("Stock Level", "Purchase Asset", "Check Out Tool", "Asset ID", "Type", "Scanned by", "Name", "Quantity", "Condition", "Owner Organization", "Delete Tool"),
            rows(asset).map { row -> listOf(R.id.field_label, R.id.action_label, R.id.action_button, R.id.label, R.id.delete_button).firstNotNullOf { row.findViewById<TextView>(it)?.text?.toString() } })
        // The platform may report a selection with no view, before the spinner shows the row.
        val condition = row(asset, "Condition").findViewById<Spinner>(R.id.spinner)
        condition.onItemSelectedListener!!.onItemSelected(condition, null, 2, 2)
    }

    @Test
    fun priceStepButtonsCountOnUnderACommaLocale() {
        val locale = Locale.getDefault()
        // The German locale writes decimals with a comma; the finally block restores the default
        // for later tests.
        Locale.setDefault(Locale.GERMANY)
        try {
            // The scan key is replaced whole, leaving a tool whose only input is a price and which
            // does not track check-out.
            signIn(config = configuration + ("scan" to mapOf("general" to mapOf("prompt" to "Asset ID", "ocr_enabled" to false), "type_schemas" to mapOf("tool" to mapOf(
                "display" to "Tool", "track_check_in_out_status" to false, "input" to listOf(mapOf("type" to "price", "ref" to listOf("price"), "prompt" to "Price", "editable" to true)))))))
            val asset = open(scan(asset(data = mapOf("name" to "Drill"))).first())
            // From no price, two steps up and one down leave 1, which must read 1.00 with a point
            // under this locale.
            repeat(2) { row(asset, "Price (USD)").findViewById<View>(R.id.numeric_control_up).performClick() }
            row(asset, "Price (USD)").findViewById<View>(R.id.numeric_control_down).performClick()
            assertEquals("1.00", field(asset, "Price (USD)").text.toString())
        } finally {
            Locale.setDefault(locale)
        }
    }

    @Test
    fun aStandardUserGetsNoOwnerRowsAndNoDelete() {
        signIn("standard")
        val asset = open(scan(asset()).first())
        val labels = rows(asset).mapNotNull { it.findViewById<TextView>(R.id.label)?.text?.toString() }
        // A standard user sees no Scanned by, no Owner Organization and no delete row.
        assertEquals(listOf("Asset ID", "Type", "Name", "Quantity", "Condition"), labels)
        assertTrue(rows(asset).none { it.findViewById<View>(R.id.delete_button) != null })
    }

    @Test
    fun editedValuesAreSavedAlongTheirRefs() {
        signIn()
        val identifier = asset()
        val child = Backend.organization(parent = orgId)
        val asset = open(scan(identifier).first(), selectedIndex = 4)
        field(asset, "Name").setText("Hammer")
        // Choice index 2 is saved as the choice id bad, not as its display value.
        choose(asset, "Condition", 2)
        val organizations = row(asset, "Owner Organization").findViewById<Spinner>(R.id.spinner)
        assertTrue(Backend.waitFor { organizations.isEnabled })
        // Picks the spinner position whose item id is the child organization.
        choose(asset, "Owner Organization", (0 until organizations.count).first { (organizations.adapter.getItem(it) as Map<*, *>)["id"] == child })
        asset.findViewById<View>(R.id.save_button).performClick()
        assertTrue(Backend.waitFor { text(asset.window.decorView, R.id.save_button) == "Successfully Saved" })
        assertTrue(Backend.waitFor { asset.isFinishing })
        assertTrue(AppDelegate.instance.shouldUpdateAssetLibrary())
        // Only the edited refs change: name is replaced, condition added, and stock.count kept.
        assertEquals(mapOf("name" to "Hammer", "stock" to mapOf("count" to "2"), "condition" to "bad"), stored(identifier)[0]["data"])
        assertEquals(child, (stored(identifier)[0]["organization"] as Map<*, *>)["objectId"])
    }

    @Test
    fun anUnknownIdentifierOpensANewAssetWhoseTypeRebuildsTheRows() {
        signIn()
        val identifier = Backend.unique("N")
        // An identifier nothing matches opens a new asset, shown first as a book.
        val asset = open(scan(identifier).first())
        assertEquals("Create Book", text(asset.window.decorView, R.id.title_label))
        assertEquals(identifier, field(asset, "Asset ID").text.toString())
        // Changing the type rebuilds the rows, so the Name row belongs to the tool after this.
        choose(asset, "Type", 1)
        assertEquals("Create Tool", text(asset.window.decorView, R.id.title_label))
        field(asset, "Name").setText("Saw")
        asset.findViewById<View>(R.id.save_button).performClick()
        assertTrue(Backend.waitFor { stored(identifier).isNotEmpty() })
        assertEquals("tool", stored(identifier)[0]["type"])
        // Only the entered name is stored; untouched inputs add no keys.
        assertEquals(mapOf("name" to "Saw"), stored(identifier)[0]["data"])
    }

    @Test
    fun optionsOpenHistoryDuplicateAndStartOverWithTheIdentifier() {
        signIn()
        val identifier = asset()
        val asset = open(scan(identifier).first())
        asset.findViewById<View>(R.id.options_button).performClick()
        // Options menu items: 0 duplicates, 1 opens history, 2 starts over; 0 and 2 ask for
        // confirmation first.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1)
        val history = shadowOf(asset).nextStartedActivity
        assertEquals(AssetActivityActivity::class.java.name, history.component?.className)
        assertEquals("history", history.getStringExtra("mode"))

        asset.findViewById<View>(R.id.options_button).performClick()
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2)
        confirm()
        // Starting over turns the screen into a new tool with empty fields.
        assertEquals("Create Tool", text(asset.window.decorView, R.id.title_label))
        assertEquals("", field(asset, "Name").text.toString())

        val copy = open(scan(identifier).first())
        copy.findViewById<View>(R.id.options_button).performClick()
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0)
        confirm()
        assertEquals("Drill", field(copy, "Name").text.toString())
        // Saving the duplicate adds a second record under the same identifier.
        copy.findViewById<View>(R.id.save_button).performClick()
        assertTrue(Backend.waitFor { stored(identifier).size == 2 })
    }

    @Test
    fun deletingArchivesTheAssetAndTellsTheLibraryItsRow() {
        signIn()
        val identifier = asset()
        // selectedIndex 3 comes back as the library row to remove.
        val asset = open(scan(identifier).first(), selectedIndex = 3)
        rows(asset).last().findViewById<View>(R.id.delete_button).performClick()
        confirm()
        assertTrue(asset.isFinishing)
        assertEquals(3, AppDelegate.instance.shouldRemoveRowAssetLibrary())
        // The record is archived, not deleted.
        assertTrue(Backend.waitFor { stored(identifier)[0]["archived"] == true })
    }

    @Test
    fun cancellingATemporaryAssetRemovesIt() {
        signIn()
        val catalog = Backend.unique("C")
        Backend.create("Asset", mapOf("identifier" to catalog, "type" to "book", "source" to "catalog", "data" to mapOf("title" to "Manual")))
        val temporary = scan(catalog).first()
        // A catalog record scans as a temporary new asset that carries the catalog's data.
        assertEquals(true, temporary["isNew"])
        val asset = open(temporary)
        assertEquals("Manual", field(asset, "Title").text.toString())
        asset.findViewById<View>(R.id.back_button).performClick()
        // The negative button keeps the screen open.
        confirm(android.app.AlertDialog.BUTTON_NEGATIVE)
        assertTrue(!asset.isFinishing)
        asset.findViewById<View>(R.id.back_button).performClick()
        confirm()
        assertTrue(asset.isFinishing)
        // Confirming deletes the temporary record by its id.
        assertTrue(Backend.waitFor { Backend.query("Asset", mapOf("objectId" to temporary["id"])).isEmpty() })
    }

    @Test
    fun stockLevelWidgetStepsEveryQuantityNeverBelowZero() {
        signIn()
        val identifier = asset()
        val asset = open(scan(identifier).first())
        fun widget() = rows(asset)[0]
        // The widget starts at the stored count 2, so one increment shows 3.
        widget().findViewById<View>(R.id.increment_button).performClick()
        assertEquals("3", text(widget(), R.id.value_label))
        // Four decrements from 3 stop at 0 instead of going negative.
        repeat(4) { widget().findViewById<View>(R.id.decrement_button).performClick() }
        assertEquals("0", text(widget(), R.id.value_label))
        widget().findViewById<View>(R.id.increment_button).performClick()
        // The widget writes into the Quantity field, which is saved as the string 1 under
        // stock.count.
        assertEquals("1", field(asset, "Quantity").text.toString())
        asset.findViewById<View>(R.id.save_button).performClick()
        assertTrue(Backend.waitFor { stored(identifier)[0]["data"] == mapOf("name" to "Drill", "stock" to mapOf("count" to "1")) })
    }

    @Test
    fun addingToTheCartOpensTheCart() {
        signIn()
        val asset = open(scan(asset()).first())
        // Row 1 is the purchase row; its button adds the asset to the user's cart.
        rows(asset)[1].findViewById<View>(R.id.action_button).performClick()
        assertEquals(CartActivity::class.java.name, nextStarted(asset)?.component?.className)
        val cart = Backend.query("Cart", mapOf("user" to Backend.pointer("_User", userId)))[0]
        // The stored cart holds the quantity as 1.0, a double.
        assertEquals(listOf(mapOf("assetId" to asset.intent.getSerializableExtra("assetData").let { (it as Map<*, *>)["id"] }, "quantity" to 1.0)), cart["items"])
    }

    @Test
    fun saveRefusesAMissingIdentifierAndReportsAFailureAndNextMovesOn() {
        signIn()
        val asset = open(scan(asset()).first())
        field(asset, "Name").requestFocus()
        // The Next action moves focus on to the following field.
        field(asset, "Name").onEditorAction(EditorInfo.IME_ACTION_NEXT)
        assertTrue(field(asset, "Quantity").isFocused)
        field(asset, "Asset ID").setText("")
        asset.findViewById<View>(R.id.save_button).performClick()
        assertEquals("Please Enter an Asset Identifier.", alertText())
        // Whitespace passes the empty check but the save fails, and the button's text and enabled
        // state are restored for a retry.
        field(asset, "Asset ID").setText("  ")
        asset.findViewById<View>(R.id.save_button).performClick()
        assertTrue(Backend.waitFor { alertText() == "We're Having Trouble Saving Your Asset. Please Try Again." })
        assertEquals("Update Tool", text(asset.window.decorView, R.id.save_button))
        assertTrue(asset.findViewById<View>(R.id.save_button).isEnabled)
    }

    @Test
    fun inDemoModeTheAssetIsSavedInTheDemoSession() {
        val code = Backend.unique("demo")
        // The demo points at its own Configuration record built from the test configuration.
        val demo = Backend.create("Demo", mapOf("name" to "Demo", "code" to code, "active" to true,
            "configuration" to Backend.pointer("Configuration", Backend.create("Configuration", configuration))))
        val identifier = Backend.unique("D")
        Backend.create("Asset", mapOf("identifier" to identifier, "type" to "tool", "data" to mapOf("name" to "Drill"), "demo" to Backend.pointer("Demo", demo)))
        val start = Robolectric.buildActivity(DemoActivity::class.java).setup().get()
        start.findViewById<EditText>(R.id.code_field).setText(code)
        start.findViewById<View>(R.id.start_demo_button).performClick()
        // Entering an active demo's code leads to the main tabs without any signIn.
        assertEquals(MainTabActivity::class.java.name, nextStarted(start)?.component?.className)
        val asset = open(scan(identifier).first())
        field(asset, "Name").setText("Demo Saw")
        asset.findViewById<View>(R.id.save_button).performClick()
        // The saved record carries a demoId.
        assertTrue(Backend.waitFor { stored(identifier).any { it["demoId"] != null && it["data"] == mapOf("name" to "Demo Saw") } })
    }
}
