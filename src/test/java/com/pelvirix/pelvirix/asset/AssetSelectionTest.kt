/*
 * Checks the screen that lists the assets a scan matched. Matches come from scan and are passed in
 * as the assetDataCollection extra with the scanned identifier. Each row shows the type, labels
 * and check-out status drawn from the configuration, and a final row offers a new asset. Opening a
 * match starts AssetActivity and finishes the list, and starting over deletes matches that the
 * scan marked as new.
 */
package com.pelvirix.pelvirix.asset

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.pelvirix.pelvirix.Backend
import com.pelvirix.pelvirix.R
import com.pelvirix.pelvirix.components.asset.AssetActivity
import com.pelvirix.pelvirix.components.asset.AssetSelectionActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

class AssetSelectionTest : AssetScreens() {
    /**
     * Each call builds a fresh screen; one that opened an asset has already finished.
     */
    private fun screen(matches: ArrayList<HashMap<String, Any?>>, identifier: String) = Robolectric.buildActivity(AssetSelectionActivity::class.java,
        Intent(RuntimeEnvironment.getApplication(), AssetSelectionActivity::class.java).putExtra("assetDataCollection", matches).putExtra("assetString", identifier)).setup().get()

    @Test
    fun eachMatchShowsItsTypeLabelsAndStatusAndOpens() {
        signIn()
        val identifier = asset()
        // Tags under a field that is no array show nothing.
        asset("book", mapOf("title" to "Manual", "tags" to listOf("new")), mapOf("identifier" to "$identifier, B2"))
        // One group of quantity 1 gives the tool its 1 copy checked out status.
        Backend.update("Asset", stored(identifier)[0]["objectId"] as String, mapOf("groups" to listOf(mapOf("id" to "g", "quantity" to 1,
            "createdAt" to Backend.date(java.util.Date()), "personnel" to mapOf("id" to "p", "name" to "Ann")))))
        val matches = scan(identifier)
        fun screen() = screen(matches, identifier)
        val selection = screen()
        val rows = rows(selection)
        // Rows are picked by the index of the match of each type rather than by a fixed position.
        val tool = rows[matches.indexOfFirst { it["type"] == "tool" }]
        assertEquals(listOf("Tool", "Name", "Drill", "ID", identifier, "1 copy checked out", "Edit this item"),
            listOf(R.id.type_label, R.id.parameter_1_label, R.id.parameter_1_field, R.id.parameter_2_label, R.id.parameter_2_field, R.id.check_in_out_status_label, R.id.edit_asset_label).map { text(tool, it).trim() })
        val book = rows[matches.indexOfFirst { it["type"] == "book" }]
        // The book's type does not track check-in and check-out, and it has no photo, so both are
        // hidden.
        assertEquals(View.GONE, book.findViewById<View>(R.id.check_in_out_container).visibility)
        assertEquals(View.GONE, book.findViewById<View>(R.id.image_view).visibility)
        assertEquals(0, book.findViewById<ViewGroup>(R.id.additional_container).childCount)
        assertEquals("Create a New Asset with ID \"$identifier\"", text(rows[2], R.id.label))

        book.findViewById<View>(R.id.edit_asset_button).performClick()
        val opened = shadowOf(selection).nextStartedActivity
        assertEquals(AssetActivity::class.java.name, opened.component?.className)
        assertEquals("book", (opened.getSerializableExtra("assetData") as Map<*, *>)["type"])
        assertTrue(selection.isFinishing)

        // The first screen is finishing, so a new one serves the create row.
        val again = screen()
        rows(again)[2].findViewById<View>(R.id.action_button).performClick()
        // The create row starts AssetActivity with only the scanned identifier.
        assertEquals(hashMapOf("identifier" to identifier), shadowOf(again).nextStartedActivity.getSerializableExtra("assetData"))
    }

    @Test
    fun aRowReboundBeforeItsImageArrivesShowsNone() {
        signIn()
        val identifier = asset(data = mapOf("name" to "Drill", "photo" to Backend.photo()))
        asset("book", mapOf("title" to "Manual"), mapOf("identifier" to "$identifier, B2"))
        val matches = scan(identifier)
        val selection = screen(matches, identifier)
        val list = selection.findViewById<RecyclerView>(R.id.recycler_view)
        // One holder is reused for two binds, as a recycled row would be.
        val holder = list.getChildViewHolder(rows(selection)[0])
        // The row starts the tool's download and is recycled for the book before it arrives.
        selection.imageCache.evictAll()
        list.adapter!!.bindViewHolder(holder, matches.indexOfFirst { it["type"] == "tool" })
        list.adapter!!.bindViewHolder(holder, matches.indexOfFirst { it["type"] == "book" })
        // Waits for the download to land in the cache; the holder by then shows the book, which
        // has no photo.
        assertTrue(Backend.waitFor { selection.imageCache.size() == 1 })
        assertEquals(View.GONE, holder.itemView.findViewById<View>(R.id.image_view).visibility)
    }

    @Test
    fun startingOverRemovesTheTemporaryMatches() {
        signIn()
        val identifier = Backend.unique("C")
        // Assets from the catalog source yield new, temporary matches in a scan, as the next check
        // shows.
        repeat(2) { Backend.create("Asset", mapOf("identifier" to "$identifier-$it", "type" to "book", "source" to "catalog")) }
        val matches = scan(identifier)
        assertEquals(listOf(true, true), matches.map { it["isNew"] })
        val selection = screen(matches, identifier)
        selection.findViewById<View>(R.id.back_button).performClick()
        assertEquals("Are You Sure You Want To Start Over?", alertText())
        confirm()
        assertTrue(selection.isFinishing)
        // Each temporary match is deleted, checked by querying their ids with $in.
        assertTrue(Backend.waitFor { Backend.query("Asset", mapOf("objectId" to mapOf("\$in" to matches.map { it["id"] }))).isEmpty() })
    }
}
