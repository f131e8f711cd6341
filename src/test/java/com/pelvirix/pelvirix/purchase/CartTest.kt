/*
 * Tests the cart screen and the purchase review page. cart() signs a user in with a configuration
 * that enables purchasing, stores the organization pointer in org, then creates "tool" assets and
 * an active cart holding them. Each test opens CartActivity and waits for the title's item count,
 * and row() forces a layout so rows can be read. Quantity edits, removals, check-out and refreshes
 * are verified both on screen and by re-reading the Cart record, since the screen writes to the
 * backend asynchronously.
 */
package com.pelvirix.pelvirix.purchase

import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.webkit.WebView
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.parse.ParseUser
import com.pelvirix.pelvirix.AppTest
import com.pelvirix.pelvirix.Backend
import com.pelvirix.pelvirix.R
import com.pelvirix.pelvirix.components.purchase.CartActivity
import com.pelvirix.pelvirix.components.purchase.PurchaseReviewActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

class CartTest : AppTest() {
    /**
     * The "tool" schema shows the identifier as Name and the maker second, with a Color choice in
     * the details whose stored id "r" displays as "Red". The purchase options give the check-out
     * button the flow action "Order" as its title.
     */
    private fun configuration(flowId: String) = mapOf(
        "search" to mapOf("type_schemas" to mapOf("tool" to mapOf("display" to "Tool",
            "primary" to mapOf("label" to "Name", "type" to "identifier"),
            "secondary" to mapOf("label" to "Maker", "type" to "other", "ref" to listOf("maker")),
            "detail" to mapOf("image" to mapOf("ref" to listOf("photo")), "fields" to listOf(mapOf("label" to "Color", "type" to "choice", "ref" to listOf("color"),
                "choices" to listOf(mapOf("id" to "r", "value" to "Red")))))))),
        "features" to mapOf("show_purchase_option" to true,
            "purchase_option_configuration" to mapOf("flow_action" to "Order", "flow_id" to flowId)))

    /**
     * cart() sets this before any asset is created, so every asset points at the signed-in user's
     * organization.
     */
    private var org: Map<String, String> = mapOf()

    private fun asset(identifier: String, color: Any = "r") = Backend.create("Asset", mapOf("identifier" to identifier, "type" to "tool",
        "organization" to org, "data" to mapOf("maker" to "Acme", "color" to color)))

    /** Signs a user in and fills their active cart with the given (identifier, quantity) assets; answers the cart id. */
    private fun cart(flowId: String, vararg items: Pair<String, Int>): String {
        signedIn(configuration(flowId), "standard")
        val user = ParseUser.getCurrentUser()
        // The pointer is built from the current user's organization and must be in place before
        // the items below create their assets.
        org = Backend.pointer("Organization", user.getParseObject("organization")!!.objectId)
        return Backend.create("Cart", mapOf("user" to Backend.pointer("_User", user.objectId), "organization" to org, "status" to "active",
            "items" to items.map { (identifier, quantity) -> mapOf("assetId" to asset(identifier), "quantity" to quantity) }))
    }

    private fun open() = Robolectric.buildActivity(CartActivity::class.java).setup().get()
    private fun title(cart: CartActivity) = cart.findViewById<TextView>(R.id.title_label).text.toString()
    private fun row(cart: CartActivity, index: Int): View {
        val list = cart.findViewById<RecyclerView>(R.id.recycler_view)
        // Measuring and laying out at 1080×5000 is tall enough for every row these tests create,
        // so getChildAt(index) matches the adapter position.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 5000)
        return list.getChildAt(index)
    }
    /**
     * An id of 0 means the given view is itself the TextView to read.
     */
    private fun text(row: View, id: Int) = (if (id == 0) row as TextView else row.findViewById<TextView>(id)).text.toString()
    /**
     * Answers the item quantities as the backend stores them; they read back as doubles, such as
     * 5.0.
     */
    private fun items(cartId: String) = (Backend.get("Cart", cartId)["items"] as List<*>).map { (it as Map<*, *>)["quantity"] }
    private fun dialog() = ShadowAlertDialog.getLatestAlertDialog()
    private fun pull(cart: CartActivity) = pull(cart.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh))

    @Test
    fun listsRefreshesAndChangesQuantities() {
        val cartId = cart("keeler_qik_po", "Drill" to 2, "Saw" to 1)
        val cart = open()
        // The title counts cart lines, not units: Drill ×2 and Saw ×1 give (2).
        assertTrue(Backend.waitFor { title(cart) == "My Cart (2)" })
        val first = row(cart, 0)
        assertEquals(listOf("Name", "Drill", "Maker", "Acme", "2"), listOf(R.id.parameter_1_label, R.id.parameter_1_field,
            R.id.parameter_2_label, R.id.parameter_2_field, R.id.quantity_field).map { text(first, it) })
        first.findViewById<View>(R.id.bg_view).performClick()
        val detail = first.findViewById<android.view.ViewGroup>(R.id.additional_container)
        assertEquals(listOf(View.VISIBLE, "Color", "Red"), listOf(detail.visibility, text(detail.getChildAt(0), 0), text(detail.getChildAt(1), 0)))
        // The check-out button takes the configured flow action as its title.
        assertEquals("Order", text(cart.window.decorView, R.id.check_out_button))
        // Pull to refresh shows what was added meanwhile (its colors, not under an array field, show nothing).
        Backend.update("Cart", cartId, mapOf("items" to Backend.get("Cart", cartId)["items"] as List<*> + mapOf("assetId" to asset("Hammer", listOf("r")), "quantity" to 4)))
        val refresh = pull(cart)
        // The refresh counts as done only when the third line is shown and the spinner has
        // stopped.
        assertTrue(Backend.waitFor { title(cart) == "My Cart (3)" && !refresh.isRefreshing })
        // A new quantity is sent after the pause, and so is another row's edit typed meanwhile.
        row(cart, 0).findViewById<EditText>(R.id.quantity_field).setText("5")
        row(cart, 2).findViewById<EditText>(R.id.quantity_field).setText("6")
        // Both edits reach the backend: Drill goes from 2 to 5, Saw stays at 1 and Hammer goes
        // from 4 to 6.
        assertTrue(Backend.waitFor { items(cartId) == listOf(5.0, 1.0, 6.0) })
        // Quantity 0 asks first, then removes the asset.
        row(cart, 1).findViewById<EditText>(R.id.quantity_field).setText("0")
        // The removal question appears only after the edit pause, so it is polled for.
        assertTrue(Backend.waitFor { dialog()?.isShowing == true })
        assertEquals("Remove Asset?", shadowOf(dialog()).title.toString())
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        assertTrue(Backend.waitFor { title(cart) == "My Cart (2)" })
        // Saw's line is gone from the backend, and Hammer moves up to row 1.
        assertEquals(listOf(5.0, 6.0), items(cartId))
        assertEquals("Hammer", text(row(cart, 1), R.id.parameter_1_field))
    }

    @Test
    fun checksOutAndReviewsTheOrder() {
        val cartId = cart("keeler_qik_po", "Drill" to 2)
        val cart = open()
        assertTrue(Backend.waitFor { title(cart) == "My Cart (1)" })
        cart.findViewById<View>(R.id.check_out_button).performClick()
        assertEquals("Order", shadowOf(dialog()).title.toString())
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        val review = nextStarted(cart)!!
        // Check-out stores an order pointer on the cart; the URL built from its objectId is what
        // the review screen must receive.
        val orderId = Backend.get("Cart", cartId)["order"].let { (it as Map<*, *>)["objectId"] as String }
        val url = "http://127.0.0.1:1337/orders/$orderId"
        assertEquals(listOf(PurchaseReviewActivity::class.java.name, url), listOf(review.component?.className, review.getStringExtra("target_url")))
        assertEquals("ordered", Backend.get("Cart", cartId)["status"])
        // After ordering, the screen shows an empty active cart: count 0, the empty message and no
        // check-out button.
        assertTrue(Backend.waitFor { title(cart) == "My Cart (0)" })
        assertEquals("Your Cart Is Currently Empty. Add An Asset To Get Started.", text(cart.window.decorView, R.id.empty_label))
        assertEquals(View.GONE, cart.findViewById<View>(R.id.check_out_button).visibility)

        // Lists live threads named like those java.util.Timer creates by default; the snapshot
        // taken before opening the page lets only new ones be checked.
        fun timers() = Thread.getAllStackTraces().keys.filter { it.name.startsWith("Timer-") }
        val running = timers()
        val screen = Robolectric.buildActivity(PurchaseReviewActivity::class.java, review).setup()
        val page = screen.get()
        // The web view's loaded URL ends with the encoded order URL.
        assertTrue(shadowOf(page.findViewById<WebView>(R.id.web_view)).lastLoadedUrl.endsWith(android.net.Uri.encode(url)))
        page.findViewById<View>(R.id.share_button).performClick()
        // Sharing starts a chooser, whose wrapped intent is a send action carrying the order URL
        // as text.
        val share = shadowOf(page).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(listOf(Intent.ACTION_SEND, url), listOf(share.action, share.getStringExtra(Intent.EXTRA_TEXT)))
        page.findViewById<View>(R.id.done_button).performClick()
        assertTrue(page.isFinishing)
        // A followed link restarts the page's progress timer, and closing the screen stops it.
        val web = page.findViewById<WebView>(R.id.web_view)
        shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, url)
        screen.pause().stop().destroy()
        // Every timer thread started by the page has ended once the screen is destroyed.
        assertTrue(Backend.waitFor { (timers() - running).isEmpty() })
    }

    @Test
    fun cancelledRemovalAndFailedCheckOut() {
        val cartId = cart("keeler_qik_po", "Drill" to 2)
        val cart = open()
        assertTrue(Backend.waitFor { title(cart) == "My Cart (1)" })
        // Cancelling the removal keeps the asset with quantity 1.
        row(cart, 0).findViewById<EditText>(R.id.quantity_field).setText("0")
        assertTrue(Backend.waitFor { dialog()?.isShowing == true })
        dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        // Declining the removal sets the quantity to 1, both on the backend and in the row's
        // field.
        assertTrue(Backend.waitFor { items(cartId) == listOf(1.0) && text(row(cart, 0), R.id.quantity_field) == "1" })
        // The server refuses to check out a cart emptied meanwhile.
        Backend.update("Cart", cartId, mapOf("items" to listOf<Any>()))
        cart.findViewById<View>(R.id.check_out_button).performClick()
        // The confirm button of the check-out question sends the request that the server refuses.
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        assertTrue(Backend.waitFor { shadowOf(dialog()).message?.toString() == "We're Having Trouble Checking Out Your Cart. Please Try Again." })
        assertNull(shadowOf(cart).nextStartedActivity)
        // No review screen starts and the button keeps its title, so the user can try again.
        assertEquals("Order", text(cart.window.decorView, R.id.check_out_button))
        // A refresh that the server fails (a cart it cannot read) stops the spinner and says so.
        Backend.update("Cart", cartId, mapOf("items" to listOf(null)))
        val refresh = pull(cart)
        // The spinner is stopped even though the refresh failed, and the failure message is shown
        // in a dialog.
        assertTrue(Backend.waitFor { !refresh.isRefreshing })
        assertEquals("We're Having Trouble Loading Your Cart. Please Try Again.", shadowOf(dialog()).message.toString())
    }

    @Test
    fun aRowReboundBeforeItsImageArrivesShowsNone() {
        val cartId = cart("keeler_qik_po", "Drill" to 2, "Saw" to 1)
        val photo = Backend.photo()
        // Only the first line's asset, Drill, gets a photo; Saw has none.
        Backend.update("Asset", ((Backend.get("Cart", cartId)["items"] as List<*>)[0] as Map<*, *>)["assetId"] as String, mapOf("data" to mapOf("photo" to photo)))
        val cart = open()
        assertTrue(Backend.waitFor { title(cart) == "My Cart (2)" })
        val list = cart.findViewById<RecyclerView>(R.id.recycler_view)
        val holder = list.getChildViewHolder(row(cart, 0))
        // The row starts the Drill's download and is recycled for the Saw before it arrives.
        cart.imageCache.evictAll()
        list.adapter!!.bindViewHolder(holder, 0)
        // The same holder is bound to Drill and then at once to Saw, before Drill's image has
        // arrived.
        list.adapter!!.bindViewHolder(holder, 1)
        // Drill's download completes and lands in the cache.
        assertTrue(Backend.waitFor { cart.imageCache.size() == 1 })
        // The arriving image is not placed in the holder that now shows Saw, which has no photo,
        // so its image view stays gone.
        assertEquals(View.GONE, holder.itemView.findViewById<View>(R.id.image_view).visibility)
    }
}
