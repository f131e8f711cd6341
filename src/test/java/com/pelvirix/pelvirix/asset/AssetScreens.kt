/*
 * Base class for the asset tests. It holds a scan and search configuration with a tool type that
 * tracks check-in and check-out and a book type that does not, signs a user in under it, seeds
 * Asset and Personnel records tied to that user's organization, and reads screens back. signIn
 * must run first, since asset and person read the ids it stores. scan runs the same lookup the
 * scan screen uses and open starts AssetActivity with its result, while rows forces a layout so
 * the RecyclerView binds its items before tests inspect them.
 */
package com.pelvirix.pelvirix.asset

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.pelvirix.pelvirix.AppTest
import com.pelvirix.pelvirix.Backend
import com.pelvirix.pelvirix.R
import com.pelvirix.pelvirix.components.asset.AssetActivity
import com.pelvirix.pelvirix.utilities.WebUtilities
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLooper

/** Test helpers of the asset area: a configuration with two types, a signed-in admin, assets, and the rows of a list. */
abstract class AssetScreens : AppTest() {
    /**
     * Every input is editable; the extra pairs are added last, so they replace any key of the same
     * name.
     */
    private fun input(type: String, ref: List<String>, prompt: String, vararg more: Pair<String, Any>) =
        mapOf("type" to type, "ref" to ref, "prompt" to prompt, "editable" to true) + more
    private fun search(display: String) = mapOf("display" to display, "primary" to mapOf("label" to "Name", "type" to "other", "ref" to listOf("name")),
        "secondary" to mapOf("label" to "ID", "type" to "identifier"),
        "detail" to mapOf("image" to mapOf("ref" to listOf("photo")), "fields" to listOf(mapOf("label" to "Tags", "type" to "other", "ref" to listOf("tags")))))

    /**
     * The tool's quantity lives under the nested ref stock.count, which is why seeded data stores
     * stock as a map.
     */
    val configuration = mapOf(
        "scan" to mapOf("general" to mapOf("prompt" to "Asset ID", "ocr_enabled" to false), "type_schemas" to mapOf(
            "tool" to mapOf("display" to "Tool", "track_check_in_out_status" to true, "show_stock_level_widget" to true, "input" to listOf(
                input("other", listOf("name"), "Name"), input("quantity", listOf("stock", "count"), "Quantity"),
                input("choice", listOf("condition"), "Condition", "choices" to listOf(mapOf("id" to "good", "value" to "Good"), mapOf("id" to "bad", "value" to "Bad"))))),
            "book" to mapOf("display" to "Book", "track_check_in_out_status" to false, "input" to listOf(input("other", listOf("title"), "Title"))))),
        "search" to mapOf("type_schemas" to mapOf("tool" to search("Tool"), "book" to search("Book"))),
        "features" to mapOf("show_purchase_option" to true))

    /**
     * Set by signIn; reading them before it throws UninitializedPropertyAccessException.
     */
    lateinit var userId: String
    lateinit var orgId: String

    /** Signs a new admin in (role [role]) and remembers its ids. */
    fun signIn(role: String = "admin", config: Map<String, Any?> = configuration) {
        // signedIn answers the email it signed in with, and the user is looked up by it to read
        // the object ids.
        val user = Backend.query("_User", mapOf("email" to signedIn(config, role)))[0]
        userId = user["objectId"] as String
        @Suppress("UNCHECKED_CAST")
        orgId = (user["organization"] as Map<String, Any?>)["objectId"] as String
    }

    /** An asset of the signed-in user's organization; answers its identifier. */
    fun asset(type: String = "tool", data: Map<String, Any?> = mapOf("name" to "Drill", "stock" to mapOf("count" to "2")), extra: Map<String, Any?> = mapOf()): String {
        val identifier = Backend.unique("A")
        Backend.create("Asset", mapOf("identifier" to identifier, "type" to type, "data" to data, "quantity" to 3,
            "organization" to Backend.pointer("Organization", orgId), "user" to Backend.pointer("_User", userId)) + extra)
        return identifier
    }

    fun stored(identifier: String) = Backend.query("Asset", mapOf("identifier" to identifier))

    /** What the scan screen gets for [identifier]. */
    fun scan(identifier: String): ArrayList<HashMap<String, Any?>> {
        // A bare activity serves only as the context the lookup needs.
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        var found: ArrayList<HashMap<String, Any?>>? = null
        WebUtilities.fetchAssetForScan(host, identifier) { found = it }
        // check throws IllegalStateException when the callback has not come by the end of the
        // wait.
        check(Backend.waitFor { found != null })
        return found!!
    }

    /** AssetActivity started as the scan screen starts it, once its rows are shown. */
    fun open(assetData: HashMap<String, Any?>, selectedIndex: Int = -1): AssetActivity {
        val intent = Intent(RuntimeEnvironment.getApplication(), AssetActivity::class.java)
            .putExtra("assetData", assetData).putExtra("selectedIndex", selectedIndex)
        val activity = Robolectric.buildActivity(AssetActivity::class.java, intent).setup().get()
        // Waits for the loading view to go and for at least one row, so callers get bound rows.
        check(Backend.waitFor { activity.findViewById<View>(R.id.loading_view).visibility == View.GONE && rows(activity).isNotEmpty() })
        return activity
    }

    fun rows(activity: Activity): List<View> {
        val list = activity.findViewById<RecyclerView>(R.id.recycler_view)
        // Measuring 1080 wide and up to 40000 tall lays out all items at once; without this the
        // list binds no view holders and findViewHolderForAdapterPosition answers null.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(40000, View.MeasureSpec.AT_MOST))
        list.layout(0, 0, 1080, 40000)
        // Positions that still have no holder are skipped, so the list can be shorter than
        // itemCount.
        return (0 until (list.adapter?.itemCount ?: 0)).mapNotNull { list.findViewHolderForAdapterPosition(it)?.itemView }
    }

    /** The row whose field label reads [label]. */
    fun row(activity: Activity, label: String) = rows(activity).first { it.findViewById<TextView>(R.id.label)?.text == label }
    fun field(activity: Activity, label: String) = row(activity, label).findViewById<EditText>(R.id.field)
    fun choose(activity: Activity, label: String, index: Int) {
        row(activity, label).findViewById<Spinner>(R.id.spinner).setSelection(index, false)
        // The condition never holds, so the full wait runs, re-laying the rows on each poll so
        // that a selection which rebuilds them shows up.
        Backend.waitFor(2) { false.also { rows(activity) } }
    }

    fun text(view: View, id: Int) = view.findViewById<TextView>(id).text.toString()
    /**
     * Null when no alert has been shown or it has no message.
     */
    fun alertText(): String? = ShadowAlertDialog.getLatestAlertDialog()?.let { org.robolectric.Shadows.shadowOf(it).message?.toString() }
    /** Clicks the latest dialog's button (its handler runs on the main looper). */
    fun confirm(button: Int = AlertDialog.BUTTON_POSITIVE) {
        // Throws when no alert has been shown; idling the main looper runs the button's handler
        // before the caller checks.
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick()
        ShadowLooper.idleMainLooper()
    }

    /** A person of the signed-in user's organization; answers its id. */
    fun person(first: String, last: String) = Backend.create("Personnel", mapOf("identifier" to Backend.unique("P"), "type" to "staff",
        "data" to mapOf("firstName" to first, "lastName" to last), "organization" to Backend.pointer("Organization", orgId)))

    fun event(action: String, user: String, platform: String, data: Map<String, Any?>? = null) =
        mapOf("action" to action, "user_name" to user, "date" to Backend.date(java.util.Date(1_700_000_000_000L)), "platform" to platform, "data" to data)
}
