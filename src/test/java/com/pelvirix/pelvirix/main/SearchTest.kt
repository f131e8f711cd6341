/*
 * Checks that typing in the library's search field first filters the loaded rows at once, ignoring
 * case and the trailing space. The server's matching catalog asset, which was not loaded, is then
 * inserted after them. An adapter observer records insert notifications, so the test can confirm
 * that a single one-row insert happened at position 1.
 */
package com.pelvirix.pelvirix.main

import android.view.View
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import com.pelvirix.pelvirix.AppTest
import com.pelvirix.pelvirix.Backend
import com.pelvirix.pelvirix.R
import com.pelvirix.pelvirix.components.main.SearchFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class SearchTest : AppTest() {
    @Test
    fun typingFiltersLoadedRowsThenAddsTheServersNewOnes() {
        // A unique lowercase word limits the matches to this test's assets.
        val word = Backend.unique("w").lowercase()
        val organization = signInNewUser()
        asset(organization, "SR-1", mapOf("name" to "$word red"))
        asset(organization, "SR-2", mapOf("name" to "Saw blue"))
        // The catalog asset is absent from the initial list and appears only as a server match for
        // the typed word.
        asset(organization, "CAT-9", mapOf("name" to "$word press"), mapOf("source" to "catalog"))
        val main = mainTabs()
        main.findViewById<View>(R.id.search_button).performClick()
        val view = main.tab<SearchFragment>().requireView()
        val list = view.findViewById<RecyclerView>(R.id.recycler_view)
        assertTrue(Backend.waitFor { names(list) == listOf("Saw blue", "$word red") })

        val inserted = mutableListOf<Pair<Int, Int>>()
        list.adapter!!.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
            override fun onItemRangeInserted(positionStart: Int, itemCount: Int) { inserted += positionStart to itemCount }
        })
        // The upper-case word followed by a space still matches "$word red".
        view.findViewById<EditText>(R.id.search_field).setText(word.uppercase() + " ")
        assertEquals(listOf("$word red"), names(list))
        // The server's match that is not loaded yet is inserted after the loaded rows, before the footer.
        assertTrue(Backend.waitFor { names(list) == listOf("$word red", "$word press") })
        // A catalog match is labelled for creating a new item rather than for editing.
        assertEquals("Create this item", rows(list)[1].editAssetLabel.text.toString())
        // Exactly one notification inserted one row at position 1, after the single filtered row
        // and ahead of the footer.
        assertEquals(listOf(1 to 1), inserted)
    }
}
