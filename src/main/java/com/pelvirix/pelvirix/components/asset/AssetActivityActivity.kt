/*
 * Shows the activity events of one asset, passed as a map in the launching intent. In "history"
 * mode every event is listed; in any other mode only check-in and check-out events are listed.
 * onCreate reads the map and looks up the asset type's display name in the app configuration. When
 * the map has no "activity" entry, onCreate marks the screen as loading and fetches the asset in
 * the background; pull-to-refresh fetches it again. Each fetch ends in updateTableDisplay on the
 * UI thread, which rebuilds activityArray, sets the empty label and list visibility, and refreshes
 * the inner adapter, which binds one row per event plus a trailing footer.
 */
package com.pelvirix.pelvirix.components.asset

import android.os.Build
import android.os.Bundle
import android.text.format.DateFormat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.pelvirix.pelvirix.AppDelegate
import com.pelvirix.pelvirix.R
import com.pelvirix.pelvirix.components.shared.BaseActivity
import com.pelvirix.pelvirix.components.shared.BaseRecyclerViewAdapter
import com.pelvirix.pelvirix.getColorWithName
import com.pelvirix.pelvirix.setColorFilter
import com.pelvirix.pelvirix.utilities.WebUtilities
import com.pelvirix.pelvirix.views.AssetActivityViewHolder
import com.pelvirix.pelvirix.views.FooterViewHolder
import java.util.Date
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class AssetActivityActivity: BaseActivity(), View.OnClickListener {
    /**
     * Only the value "history" is tested, so any other value, including null, selects the
     * check-in/check-out filter.
     */
    private var mode: String? = ""
    /**
     * This display name is used in labels and row text, and stays "Asset" when the configuration
     * or the asset's type is missing.
     */
    private var assetType: String = "Asset"

    private var assetData: Map<String, Any>? = null
    /**
     * Rebuilt from assetData on every updateTableDisplay call, so rows never accumulate across
     * fetches.
     */
    private var activityArray: ArrayList<Map<*, *>> = ArrayList()

    private var navigationBar: LinearLayout? = null
    private var backButtonContainer: CardView? = null
    private var titleLabel: TextView? = null
    private var emptyLabel: TextView? = null
    private var backButton: Button? = null
    private var backIcon: View? = null
    private var refreshControl: SwipeRefreshLayout? = null
    private var recyclerView: RecyclerView? = null
    /**
     * While true, the list is hidden and the empty label shows the loading message.
     */
    private var isLoading: Boolean = false

    private var adapter: RecyclerViewAdapter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_asset_activity)
        bgView = findViewById(R.id.bg_view)

        navigationBar = findViewById(R.id.navigation_bar)
        backButtonContainer = findViewById(R.id.back_button_container)
        titleLabel = findViewById(R.id.title_label)
        emptyLabel = findViewById(R.id.empty_label)
        backButton = findViewById(R.id.back_button)
        backIcon = findViewById(R.id.back_icon)
        refreshControl = findViewById(R.id.swipe_refresh)
        recyclerView = findViewById(R.id.recycler_view)

        backButton?.setOnClickListener(this)
        // A pull calls fetchAssetData on the UI thread, and the display update still goes through
        // runOnUiThread.
        refreshControl?.setOnRefreshListener {
            fetchAssetData()
        }

        this.mode = intent.getStringExtra("mode")

        val extras = intent.extras
        // The intent must carry an "assetData" extra holding a map, because this non-null cast
        // throws without one.
        assetData = extras?.get("assetData") as Map<String, Any>

        val config = AppDelegate.instance.configuration
        val assetType: String? = this.assetData?.get("type") as? String
        if (config != null && assetType != null) {
            // The lookup goes from the configuration's "scan" through "type_schemas" and the asset
            // type to "display". Every step is a non-null cast, so a type missing from the schemas
            // throws instead of keeping the default name.
            val scanSchemas = config["scan"]!!["type_schemas"] as Map<*, *>
            val typeSchema = scanSchemas[assetType] as Map<*, *>
            this.assetType = typeSchema["display"] as String
        }

        if (this.mode == "history") {
            this.titleLabel?.text = "Asset History"
        } else {
            this.titleLabel?.text = "Asset Activity"
        }

        // An asset map without "activity" makes the first display show the loading text and
        // triggers the fetch below.
        if (assetData!!["activity"] == null) {
            this.isLoading = true
        }
        // The adapter is created further down, so this call's notifyDataSetChanged is skipped by
        // the safe call, and the adapter reads the filled activityArray once attached.
        updateTableDisplay()

        if (this.isLoading) {
            // The fetch runs in a coroutine off the main thread, and every path inside it posts
            // its display update with runOnUiThread.
            GlobalScope.launch {
                fetchAssetData()
            }
        }

        recyclerView?.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        adapter = RecyclerViewAdapter()
        recyclerView?.adapter = adapter
    }

    override fun onClick(v: View) {
        when(v.id) {
            R.id.back_button -> { back() }
        }
    }

    private fun fetchAssetData() {
        val id = this.assetData?.get("id") as? String
        if (id != null) {
            // A null result keeps the previous assetData, but loading is still cleared so the
            // screen leaves the loading message.
            WebUtilities.fetchAssetWithId(this, id) { data ->
                if (data != null) {
                    this.assetData = data
                }
                this.isLoading = false
                this.runOnUiThread {
                    updateTableDisplay()
                }
            }
        } else {
            // With no string id no request is made, and loading is only cleared and the display
            // refreshed.
            this.isLoading = false
            this.runOnUiThread {
                updateTableDisplay()
            }
        }
    }

    private fun updateTableDisplay() {
        this.activityArray = ArrayList()

        // The expected shape is assetData["activity"] as a map whose "events" entry is a list of
        // maps. Any event that isn't a map makes the cast below throw.
        val activity = this.assetData?.get("activity") as? Map<*, *>
        if (activity != null) {
            val events = activity["events"] as? List<*>
            if (events != null) {
                for (event in events) {
                    val eventData = event as Map<*, *>
                    if (this.mode == "history") {
                        this.activityArray.add(eventData)
                    } else {
                        val action = eventData["action"] as? String
                        // For example, events with the actions check_in, edit and check_out give 3
                        // rows in history mode and 2 in any other mode.
                        if (action != null && (action == "check_in" || action == "check_out")) {
                            this.activityArray.add(eventData)
                        }
                    }
                }
            }
        }

        if (this.isLoading) {
            // While loading, the list is hidden whatever it holds.
            this.recyclerView?.visibility = View.INVISIBLE
            this.emptyLabel?.text = "Loading $assetType Activity..."
        } else {
            if (this.mode == "history") {
                this.emptyLabel?.text = "This $assetType Hasn't Been Updated Yet. Begin The Edit Process To See Updates."
            } else {
                this.emptyLabel?.text = "This $assetType Hasn't Been Checked Out Yet. Begin The Check-Out Process To See Updates."
            }

            // Once loading ends, the mode's empty message is always set, and only the list's
            // visibility depends on the event count.
            if (this.activityArray.size == 0) {
                this.recyclerView?.visibility = View.INVISIBLE
            } else {
                this.recyclerView?.visibility = View.VISIBLE
            }
        }

        // refreshControl must be non-null here. The spinner is cleared after user pulls and after
        // the initial fetch alike.
        if (this.refreshControl!!.isRefreshing) {
            this.refreshControl?.isRefreshing = false
        }

        this.adapter?.notifyDataSetChanged()
    }

    override fun back() {
        super.back()
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right)
    }

    override fun setupColorsForView() {
        super.setupColorsForView()
        // Window.statusBarColor requires API level 21.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            this.window.statusBarColor = getColorWithName(this, "TableBackground")
        }

        this.bgView?.setBackgroundColor(getColorWithName(this, "TableBackground"))
        this.recyclerView?.setBackgroundColor(getColorWithName(this, "TableBackground"))
        this.titleLabel?.setTextColor(getColorWithName(this, "PrimaryText"))
        this.emptyLabel?.setTextColor(getColorWithName(this, "InstructionText"))

        this.backButtonContainer?.setCardBackgroundColor(getColorWithName(this, "White"))
        // mutate() gives these views their own drawable state, so the filter doesn't tint other
        // users of the same drawable.
        setColorFilter(this.backButtonContainer?.background?.mutate(), getColorWithName(this, "White"), null)
        setColorFilter(this.backIcon?.background?.mutate(), getColorWithName(this, "DarkGrey"), null)

        // Rebinding recolours the visible rows, because binding calls each holder's
        // setupColorsForView.
        this.adapter?.notifyDataSetChanged()
    }

    inner class RecyclerViewAdapter: BaseRecyclerViewAdapter(this@AssetActivityActivity) {
        /**
         * onCreateViewHolder treats every view type other than ACTIVITY_VIEW as the footer.
         */
        private var ACTIVITY_VIEW = 0
        private val FOOTER_VIEW = 1

        override fun getItemCount(): Int {
            // The one extra position is the footer, so with no events the count is 1.
            return activityArray.size + 1
        }

        // When enumerating, only the view type is returned and the holder is left untouched.
        override fun setupEnumerateView(holder: RecyclerView.ViewHolder?, position: Int, enumerate: Boolean): Int {
            // For example, with 2 events positions 0 and 1 are activity rows and position 2
            // returns FOOTER_VIEW. Footer holders are never bound here.
            var viewType = FOOTER_VIEW
            if (position < activityArray.size) {
                if (enumerate) {
                    viewType = ACTIVITY_VIEW
                } else {
                    (holder as AssetActivityViewHolder).setupColorsForView(this@AssetActivityActivity)
                    val activityData = activityArray[position]
                    val action = activityData["action"] as? String
                    var user = activityData["user_name"] as? String
                    // The date must already be a Date object; any other type leaves the date text
                    // empty.
                    val date = activityData["date"] as? Date

                    var actionText = ""
                    if (action != null) {
                        // Actions not matched below leave the action text blank.
                        when(action) {
                            "check_in" -> { actionText = "Checked In" }
                            "check_out" -> {
                                actionText = "Checked Out"
                                val data = activityData["data"] as? Map<*, *>
                                if (data != null) {
                                    val projectName = data["name"] as? String
                                    if (projectName != null) {
                                        // A check-out carrying data["name"] = "Site A" shows
                                        // "Checked Out - Site A"; without a name the plain label
                                        // stays.
                                        actionText = "Checked Out - $projectName"
                                    }
                                }
                            }
                            "create" -> { actionText = "$assetType Created" }
                            "edit" -> { actionText = "$assetType Edited" }
                            "scan" -> { actionText = "$assetType Scanned" }
                            "stock_level_updated" -> {
                                actionText = "Stock Level Updated"
                                val data = activityData["data"] as? Map<*, *>
                                if (data != null) {
                                    // Both levels must be strings: "4" and "9" give "Stock Level
                                    // Updated (4 -> 9)", while numeric values keep the plain
                                    // label.
                                    val startValue = data["pre_stock_level"] as? String
                                    val endValue = data["post_stock_level"] as? String
                                    if (startValue != null && endValue != null) {
                                        actionText = "Stock Level Updated ($startValue -> $endValue)"
                                    }
                                }
                            }
                        }
                    }

                    var userText = ""
                    if (user != null) {
                        // The platform suffix is only added when a user name exists, so "android"
                        // turns a name into "name (Android)". An unknown platform leaves the name
                        // unchanged.
                        val platform = activityData["platform"] as? String
                        if (platform != null) {
                            when(platform) {
                                "android" -> { user = "$user (Android)" }
                                "ios" -> { user = "$user (iOS)" }
                                "web" -> { user = "$user (Web)" }
                            }
                        }
                        userText = user
                    }

                    var dateText = ""
                    if (date != null) {
                        // The quoted 'at' is literal text between the date and the 12-hour time.
                        dateText = DateFormat.format("MMM d, yyyy 'at' h:mm a", date).toString()
                    }

                    holder.actionField.text = actionText
                    holder.userField.text = userText
                    holder.dateField.text = dateText
                }
            }
            return viewType
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val inflater = LayoutInflater.from(parent.context)
            return when(viewType) {
                // Each view type inflates its own row layout, and the footer uses the shared
                // medium options footer.
                ACTIVITY_VIEW -> {
                    val view = inflater.inflate(R.layout.list_item_asset_activity, parent, false)
                    AssetActivityViewHolder(view)
                }
                else -> {
                    val view = inflater.inflate(R.layout.list_item_options_footer_medium, parent, false)
                    FooterViewHolder(view)
                }
            }
        }
    }
}
