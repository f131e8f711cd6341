/*
 * Tests the asset library on the Search tab. Each test signs a new user into a new organization,
 * optionally with the type schema from badges(), and seeds assets on the backend. It then opens
 * the main tabs and switches to the library with library(), waiting for rows because loading is
 * asynchronous. The cases cover stock and check-out badges, expanding rows, opening an asset for
 * editing, and clearing images on reused rows. They also cover loading further pages on scroll,
 * the AppDelegate flags that make the list drop a row or reload on resume, and pull to refresh.
 */
package com.pelvirix.pelvirix.main

import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.pelvirix.pelvirix.AppDelegate
import com.pelvirix.pelvirix.AppTest
import com.pelvirix.pelvirix.Backend
import com.pelvirix.pelvirix.R
import com.pelvirix.pelvirix.components.asset.AssetActivity
import com.pelvirix.pelvirix.components.main.MainTabActivity
import com.pelvirix.pelvirix.components.main.SearchFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

class LibraryTest : AppTest() {
    /**
     * Schema for type "item": the library tracks stock against a threshold and shows the name, the
     * asset ID, a photo and a Notes detail, and [expanded] becomes initial_state_expanded; the
     * scan schema turns on check-in/out tracking with a quantity input on the stock field.
     */
    private fun badges(expanded: Boolean = false) = mapOf(
        "search" to mapOf("type_schemas" to mapOf("item" to mapOf("display" to "Item", "track_stock_threshold" to true, "initial_state_expanded" to expanded,
            "primary" to mapOf("label" to "Name", "type" to "other", "ref" to listOf("name")),
            "secondary" to mapOf("label" to "Asset ID", "type" to "identifier"),
            "detail" to mapOf("image" to mapOf("ref" to listOf("photo")), "fields" to listOf(mapOf("label" to "Notes", "type" to "other", "ref" to listOf("notes"))))))),
        "scan" to mapOf("type_schemas" to mapOf("item" to mapOf("display" to "Item", "track_check_in_out_status" to true,
            "input" to listOf(mapOf("type" to "quantity", "ref" to listOf("stock")))))))

    /**
     * Taps the tab bar's search button so the library fragment is shown, then returns its recycler
     * view; rows arrive later, so callers wait through names().
     */
    private fun library(main: MainTabActivity): RecyclerView {
        main.findViewById<View>(R.id.search_button).performClick()
        return main.tab<SearchFragment>().requireView().findViewById(R.id.recycler_view)
    }

    /**
     * Finds the library's swipe-refresh layout and hands it to the shared pull helper; callers
     * keep the result to watch isRefreshing.
     */
    private fun pull(main: MainTabActivity) = pull(main.tab<SearchFragment>().requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_refresh))

    @Test
    @Config(qualifiers = TALL)
    fun libraryShowsBadgesExpandsRowsAndEditsAnAsset() {
        val organization = signInNewUser(badges())
        val drill = asset(organization, "LB-1", mapOf("name" to "Drill", "stock" to 1, "notes" to "Blue case", "photo" to Backend.photo()),
            mapOf("quantity" to 3, "groups" to listOf(mapOf("id" to "g1", "quantity" to 1))))
        asset(organization, "LB-2", mapOf("name" to "Saw", "stock" to 9))
        val main = mainTabs()
        val list = library(main)
        // Saw, created after Drill, is listed first, and the other tests here likewise expect
        // later-created assets ahead of earlier ones.
        assertTrue(Backend.waitFor { names(list) == listOf("Saw", "Drill") })
        // The first two holders are destructured: Saw's row at position 0 and Drill's row at
        // position 1.
        val (saw, row) = rows(list)
        // Drill was seeded with one group holding 1 of its quantity 3, which shows as one copy
        // checked out; its stock field shows the seeded stock of 1.
        assertEquals(listOf("1 copy checked out", "2 below threshold", "1", "LB-1"),
            listOf(row.checkInOutStatusLabel.text, row.stockLevelDiffLabel.text, row.stockLevelField.text, row.secondaryField.text).map { it.toString() })
        assertEquals(listOf("All copies checked in", "6 above threshold"), listOf(saw.checkInOutStatusLabel.text.toString(), saw.stockLevelDiffLabel.text.toString()))
        // Saw has no photo, so its image view stays hidden, while Drill's photo is downloaded
        // asynchronously, hence the wait for a BitmapDrawable.
        assertEquals(View.GONE, saw.imageView.visibility)
        assertTrue(Backend.waitFor { row.imageView.visibility == View.VISIBLE && row.imageView.drawable is BitmapDrawable })

        assertEquals(View.GONE, row.additionalContainer.visibility)
        // The detail container starts hidden because badges() defaults to collapsed; tapping the
        // row background opens it, and child 1 holds the Notes value.
        row.bgView.performClick()
        assertEquals(View.VISIBLE, row.additionalContainer.visibility)
        assertEquals("Blue case", (row.additionalContainer.getChildAt(1) as TextView).text.toString())

        row.editAssetButton.performClick()
        val intent = nextStarted(main)
        assertEquals(AssetActivity::class.java.name, intent?.component?.className)
        // The row's adapter position, 1, goes along as selectedIndex, and the whole asset map goes
        // as assetData, whose id must be Drill's.
        assertEquals(1, intent?.getIntExtra("selectedIndex", -1))
        assertEquals(drill, (intent?.getSerializableExtra("assetData") as Map<*, *>)["id"])
    }

    @Test
    @Config(qualifiers = TALL)
    fun rowsOfATypeThatStartsExpandedShowTheirDetails() {
        // With initial_state_expanded true, the detail container is visible without any tap.
        asset(signInNewUser(badges(expanded = true)), "EX-1", mapOf("name" to "Vise", "notes" to "Bench"))
        val list = library(mainTabs())
        assertTrue(Backend.waitFor { names(list) == listOf("Vise") })
        assertEquals(View.VISIBLE, rows(list)[0].additionalContainer.visibility)
    }

    @Test
    @Config(qualifiers = TALL)
    fun aRowShownInAnotherRowsPlaceDropsThatRowsImage() {
        val organization = signInNewUser(badges())
        // Clamp's photo points at a file the server does not have, so no bitmap ever arrives for
        // it, while Drill's photo does load.
        asset(organization, "IM-2", mapOf("name" to "Clamp", "photo" to "http://127.0.0.1:1337/api/media/none.png"))
        asset(organization, "IM-1", mapOf("name" to "Drill", "photo" to Backend.photo()))
        val main = mainTabs()
        val list = library(main)
        // Reads the bitmap currently shown in row 0, or null when the drawable is absent or not a
        // BitmapDrawable.
        fun bitmap() = (rows(list)[0].imageView.drawable as? BitmapDrawable)?.bitmap
        // Drill, created later, sits in row 0 and its bitmap must be loaded before the filter is
        // typed.
        assertTrue(Backend.waitFor { names(list) == listOf("Drill", "Clamp") && bitmap() != null })
        main.tab<SearchFragment>().requireView().findViewById<EditText>(R.id.search_field).setText("clamp")
        // Filtering the already loaded rows is checked at once, without waiting for the backend.
        assertEquals(listOf("Clamp"), names(list))
        // Row 0 now shows Clamp, whose image never loads, so the bitmap left over from Drill must
        // have been cleared.
        assertNull(bitmap())
    }

    @Test
    fun scrollingToTheEndLoadsEachNextPageOnce() {
        val organization = signInNewUser()
        // 41 assets fill two full pages and leave one asset for a third.
        for (n in 1..41) asset(organization, "PG-$n")
        val main = mainTabs()
        val list = library(main)
        // The first page holds 20 assets plus the footer row, giving 21 items.
        assertTrue(Backend.waitFor { list.adapter?.itemCount == 21 })
        // A filter typed before the next page is asked for leaves that page to a later scroll.
        val search = main.tab<SearchFragment>().requireView().findViewById<EditText>(R.id.search_field)
        list.scrollBy(0, 1_000_000); search.setText("pg"); ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS); search.setText("")
        // Several scroll events reach the end while one page is asked for.
        list.scrollBy(0, 1_000_000); list.scrollBy(0, -10); list.scrollBy(0, 1_000_000)
        // The second page adds 20 more: 40 assets plus the footer gives 41, so the several
        // end-of-list scroll events appended that page only once.
        assertTrue(Backend.waitFor { list.adapter?.itemCount == 41 })
        list.scrollBy(0, 1_000_000)
        // The third page holds the one remaining asset: 41 plus the footer gives 42.
        assertTrue(Backend.waitFor { list.adapter?.itemCount == 42 })
    }

    @Test
    @Config(qualifiers = TALL)
    fun libraryFollowsRemovalAndUpdateRequestsAndPullToRefresh() {
        val organization = signInNewUser()
        asset(organization, "FL-1", mapOf("name" to "One"))
        asset(organization, "FL-2", mapOf("name" to "Two"))
        val controller = mainTabsController()
        val list = library(controller.get())
        assertTrue(Backend.waitFor { names(list) == listOf("Two", "One") })

        // Asks the library to drop row 0; the flag is acted on by the pause/resume cycle that
        // follows.
        AppDelegate.instance.setShouldRemoveRowAssetLibrary(0)
        controller.pause().resume()
        // The removal is checked at once, without waiting for the backend, and the flag is reset
        // to -1 afterwards.
        assertEquals(listOf("One"), names(list))
        assertEquals(-1, AppDelegate.instance.shouldRemoveRowAssetLibrary())

        asset(organization, "FL-3", mapOf("name" to "Three"))
        // The update flag makes the next resume reload from the backend, which brings in Three,
        // and the flag is then cleared.
        AppDelegate.instance.setShouldUpdateAssetLibrary(true)
        controller.pause().resume()
        assertTrue(Backend.waitFor { names(list) == listOf("Three", "Two", "One") })
        assertFalse(AppDelegate.instance.shouldUpdateAssetLibrary())

        asset(organization, "FL-4", mapOf("name" to "Four"))
        // Four is added without setting any flag, so only the pull puts it in the list.
        pull(controller.get())
        assertTrue(Backend.waitFor { names(list) == listOf("Four", "Three", "Two", "One") })
    }

    @Test
    fun pullingToRefreshWhileTheNextPageLoadsShowsTheFirstPage() {
        val organization = signInNewUser()
        for (n in 1..25) asset(organization, "RF-$n")
        val main = mainTabs()
        val list = library(main)
        // 25 assets: the first page shows 20 plus the footer, giving 21 items.
        assertTrue(Backend.waitFor { list.adapter?.itemCount == 21 })
        // The next page is asked for, and the pull comes while it loads.
        list.scrollBy(0, 1_000_000)
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS)
        val refresh = pull(main)
        assertTrue(Backend.waitFor { !refresh.isRefreshing })
        // After the refresh the list holds only the first page again (20 plus the footer), so the
        // next page that was loading was not appended on top of it.
        assertEquals(21, list.adapter?.itemCount)
        list.scrollToPosition(0)
        // Scrolling back to the top shows RF-25, the newest asset, first.
        assertTrue(Backend.waitFor { names(list).firstOrNull() == "RF-25" })
    }
}
