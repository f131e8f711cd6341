/*
 * Shows a list of asset maps passed in through the intent, followed by a footer row offering to
 * create a new asset with the passed-in identifier string, and opens the chosen one for editing.
 * onCreate reads the collection and the identifier from the extras and attaches the inner adapter,
 * which lays out each asset row from the type schemas in AppDelegate's configuration. Taps on a
 * row toggle an expanded state kept in expandedRows, and row images are fetched in the background
 * into a small LruCache keyed by URL. Picking a row or the footer goes through editAsset, which
 * starts AssetActivity and finishes this screen; the back button asks for confirmation and, for
 * non-anonymous users, asks the server to remove assets flagged isNew before leaving.
 */
package com.pelvirix.pelvirix.components.asset

import android.app.AlertDialog
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Typeface
import android.os.Build
import android.os.Bundle
import android.transition.TransitionManager
import android.util.LruCache
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.pelvirix.pelvirix.AppDelegate
import com.pelvirix.pelvirix.R
import com.pelvirix.pelvirix.components.shared.BaseActivity
import com.pelvirix.pelvirix.components.shared.BaseRecyclerViewAdapter
import com.pelvirix.pelvirix.getColorWithName
import com.pelvirix.pelvirix.px
import com.pelvirix.pelvirix.hideKeyboard
import com.pelvirix.pelvirix.setColorFilter
import com.pelvirix.pelvirix.utilities.WebUtilities
import com.pelvirix.pelvirix.views.AssetViewHolder
import com.pelvirix.pelvirix.views.NewAssetFooterViewHolder
import java.io.Serializable
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class AssetSelectionActivity : BaseActivity(), View.OnClickListener {
    /**
     * Set by editAsset to either an existing row's map or a fresh map holding only "identifier",
     * then handed to AssetActivity as a Serializable extra.
     */
    private var selectedAssetData: HashMap<String, Any?>? = null
    /**
     * Its size fixes the row layout: positions 0 to size-1 are asset rows and position size is the
     * footer. Each map is read for keys such as "type", "data", "quantity", "quantityAvailable",
     * "source", "identifier", "isNew" and "id".
     */
    private var assetDataCollection: List<HashMap<String, Any?>>? = null
    private var recyclerView: RecyclerView? = null
    /**
     * Shown in the footer label and stored as "identifier" when a new asset is started from the
     * footer.
     */
    private var assetString: String? = null

    private var navigationBar: LinearLayout? = null
    private var backButtonContainer: CardView? = null
    private var titleLabel: TextView? = null
    private var backButton: Button? = null
    private var backIcon: View? = null

    private var adapter: RecyclerViewAdapter? = null

    /**
     * Assigned in onCreate, so reading either before then throws; used for the label and value
     * views built for detail fields while binding.
     */
    lateinit var labelTypeface: Typeface
    lateinit var fieldTypeface: Typeface

    /**
     * Holds adapter positions, not asset ids; handleOnClick toggles entries and binding reads them
     * so a reused holder shows the right expanded or collapsed state for its position.
     */
    private val expandedRows = ArrayList<Int>()
    /**
     * LruCache's default sizeOf counts every entry as one, so this keeps at most five bitmaps; a
     * sixth distinct URL evicts the least recently used one, which is downloaded again if its row
     * is bound later.
     */
    internal val imageCache = LruCache<String, Bitmap>(5)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_asset_selection)

        // bgView has no declaration in this class, so it comes from BaseActivity and is later
        // coloured in setupColorsForView.
        bgView = findViewById(R.id.bg_view)
        navigationBar = findViewById(R.id.navigation_bar)
        backButtonContainer = findViewById(R.id.back_button_container)
        titleLabel = findViewById(R.id.title_label)
        backButton = findViewById(R.id.back_button)
        backIcon = findViewById(R.id.back_icon)
        recyclerView = findViewById(R.id.recycler_view)

        backButton?.setOnClickListener(this)

        // Both fonts are loaded once here rather than per bound row.
        labelTypeface = Typeface.create(ResourcesCompat.getFont(this, R.font.brand_font_semibold), Typeface.NORMAL)
        fieldTypeface = Typeface.create(ResourcesCompat.getFont(this, R.font.brand_font_medium), Typeface.NORMAL)

        // Both extras are required: the non-null casts throw if either is absent, and the list
        // cast is unchecked, so the sender must put a list of HashMaps.
        assetDataCollection = intent.extras?.get("assetDataCollection") as List<HashMap<String, Any?>>
        assetString = intent.extras?.get("assetString") as String

        // The adapter is attached only after the collection is read, because getItemCount and
        // binding both read assetDataCollection.
        val layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        recyclerView?.layoutManager = layoutManager
        adapter = RecyclerViewAdapter()
        recyclerView?.adapter = adapter
    }

    /**
     * Only the back button registers this listener in this class.
     */
    override fun onClick(v: View) {
        when (v.id) {
            R.id.back_button -> {
                backCancel()
            }
        }
    }

    /**
     * The keyboard is hidden and focus cleared first so the dialog is not shown over an open
     * input.
     */
    private fun backCancel() {
        hideKeyboard()

        currentFocus?.clearFocus()

        // Being cancelable, a back press or outside tap dismisses the dialog and keeps the screen
        // open, the same as choosing "No".
        val alertDialogBuilder = AlertDialog.Builder(this@AssetSelectionActivity).setCancelable(true)
        val title = resources.getString(R.string.app_name)
        val message = "Are You Sure You Want To Start Over?"
        val positiveButtonText = "Yes"
        val negativeButtonText = "No"

        alertDialogBuilder.setTitle(title).setMessage(message)
            .setPositiveButton(positiveButtonText) { dialog, id ->
                val assetIDs = ArrayList<String>()

                // Gathers ids of assets flagged new; an entry is skipped unless "isNew" is exactly
                // Boolean true and "id" is a String. For
                // [{isNew:true,id:"a"},{isNew:false,id:"b"},{id:"c"}] the list is ["a"].
                for (assetData in assetDataCollection!!) {
                    if (assetData["isNew"] as? Boolean == true) {
                        (assetData["id"] as? String)?.let {
                            assetIDs.add(it)
                        }
                    }
                }

                // Anonymous sessions skip the removal request; otherwise the request gets an empty
                // callback, so leaving does not wait for its result.
                if (!AppDelegate.instance.isAnonymous) {
                    WebUtilities.removeTemporaryAssetsWithParameters(this@AssetSelectionActivity, assetIDs) { }
                }

                // Goes through the override below, which adds the slide-down exit animation.
                back()
            }
            .setNegativeButton(negativeButtonText) { dialog, id -> dialog.cancel() }

        val alertDialog = alertDialogBuilder.create()

        alertDialog.show()
    }

    /**
     * Any position inside the collection edits that asset; the footer position (equal to size) or
     * a null collection starts a new one. With three assets, positions 0 to 2 edit and position 3
     * creates.
     */
    fun editAsset(position: Int) {
        val collection = assetDataCollection
        if (collection != null && position < collection.size) {
            selectedAssetData = collection[position]
        } else {
            // A new asset only carries the scanned identifier
            selectedAssetData = HashMap()
            // The new map carries only the identifier, which AssetActivity receives as its whole
            // asset data.
            selectedAssetData!!["identifier"] = assetString
        }

        val intent = Intent(applicationContext, AssetActivity::class.java)
        // HashMap is Serializable, but every value it holds must be too or putting the extra
        // fails.
        intent.putExtra("assetData", selectedAssetData as Serializable)
        startActivity(intent)
        // Finishing means backing out of AssetActivity does not return to this list.
        finish()

        // Called right after startActivity and finish so the pair of slide animations applies to
        // this switch.
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)
    }

    /**
     * Applies the exit animation after BaseActivity's back handling.
     */
    override fun back() {
        super.back()
        overridePendingTransition(R.anim.no_animation, R.anim.slide_down)
    }

    override fun setupColorsForView() {
        super.setupColorsForView()

        // Window.setStatusBarColor exists only from API 21, hence the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.statusBarColor = getColorWithName(this, "TableBackground")
        }

        bgView?.setBackgroundColor(getColorWithName(this, "TableBackground"))

        recyclerView?.setBackgroundColor(getColorWithName(this, "TableBackground"))

        titleLabel?.setTextColor(getColorWithName(this, "PrimaryText"))

        backButtonContainer?.setCardBackgroundColor(getColorWithName(this, "White"))
        // mutate gives this view its own drawable state, so the colour filter does not spread to
        // other drawables loaded from the same resource.
        setColorFilter(backButtonContainer?.background?.mutate(), getColorWithName(this, "White"), null)

        setColorFilter(backIcon?.background?.mutate(), getColorWithName(this, "DarkGrey"), null)

        // Rebinding all rows lets each holder's setupColorsForView pick up the new colours.
        adapter?.notifyDataSetChanged()
    }

    /**
     * Inner so it can read the activity's collection, expandedRows, typefaces and imageCache
     * directly.
     */
    inner class RecyclerViewAdapter : BaseRecyclerViewAdapter(this@AssetSelectionActivity) {
        /**
         * onCreateViewHolder inflates the asset layout for ASSET_VIEW and the footer layout for
         * any other type.
         */
        private val ASSET_VIEW = 0
        private val NEW_ASSET_VIEW = 1

        override fun getItemCount(): Int {
            // One extra row for the footer; with no collection only the footer is listed. Three
            // assets give four rows.
            return if (assetDataCollection != null) (assetDataCollection!!.size + 1) else 1
        }

        /**
         * With enumerate true it returns the row's view type; with false it binds the given
         * holder. When binding, the final return hands back NEW_ASSET_VIEW for both kinds of row.
         */
        override fun setupEnumerateView(holder: RecyclerView.ViewHolder?, position: Int, enumerate: Boolean): Int {
            if (position < assetDataCollection!!.size) {
                if (enumerate) {
                    return ASSET_VIEW
                } else {
                    val assetViewHolder = holder as AssetViewHolder
                    assetViewHolder.setupColorsForView(this@AssetSelectionActivity)

                    assetViewHolder.setEditActionListener({
                        // The position is captured at bind time and passed to editAsset when the
                        // edit action fires.
                        editAsset(position)
                    })

                    // A tap on the row background toggles its expanded state in place.
                    assetViewHolder.bgView!!.setOnClickListener( {
                        handleOnClick(position, assetViewHolder)
                    })

                    // The stock level view is hidden on every asset row in this screen.
                    assetViewHolder.stockLevelView!!.visibility = View.GONE

                    val configuration = AppDelegate.instance.configuration
                    // Without a configuration the schema-driven content below is skipped for this
                    // bind.
                    if (configuration != null) {
                        // The scan schemas supply the check-in/out tracking flag and the search
                        // schemas supply display name, primary, secondary and detail layout; both
                        // are looked up by the asset's type.
                        val typeSchemas = configuration["scan"]?.get("type_schemas") as Map<String, Map<String, Any?>>
                        val schemas = configuration["search"]?.get("type_schemas") as Map<String, Any?>

                        var assetData = assetDataCollection!![position]

                        val type = assetData["type"] as String
                        var data = assetData["data"] as Map<String, Any?>
                        // Missing or non-Int quantities count as 0.
                        val quantity : Int = (assetData["quantity"] as? Int) ?: 0
                        val quantityAvailable: Int = (assetData["quantityAvailable"] as? Int) ?: 0
                        var owner = assetData.get("user") as? String ?: ""

                        // A missing source counts as "asset", giving "Edit this item"; any other
                        // source gives "Create this item".
                        var sourceString = assetData["source"] as? String ?: "asset"

                        var editLabelText = if (sourceString == "asset") "Edit this item" else "Create this item"

                        assetViewHolder.editAssetLabel!!.text = editLabelText

                        // Example: quantity 5 with 3 available gives 2 checked out.
                        val quantityOut = quantity - quantityAvailable

                        val schema = schemas[type] as? Map<String, Any>
                        // A type with no search schema leaves the remaining content of this holder
                        // unchanged for this bind.
                        if (schema != null) {
                            // Expanded rows show full primary and secondary text, collapsed rows
                            // one line each, matching handleOnClick.
                            if (expandedRows.contains(position)) {
                                assetViewHolder.primaryField!!.maxLines = Int.MAX_VALUE
                                assetViewHolder.secondaryField!!.maxLines = Int.MAX_VALUE
                            } else {
                                assetViewHolder.primaryField!!.maxLines = 1
                                assetViewHolder.secondaryField!!.maxLines = 1
                            }

                            val display = schema["display"] as String

                            // The scan schema must exist for the type and carry this flag as a
                            // Boolean, or the cast or !! throws.
                            val statusHelperVisible = typeSchemas[type]!!["track_check_in_out_status"] as Boolean
                            if (statusHelperVisible) {
                                // Status Helper
                                if (quantity == 0) {
                                    assetViewHolder.checkInOutStatusView!!.background = ResourcesCompat.getDrawable(context.resources, R.drawable.green_circle, null)

                                    val allCopiesCheckedInText = "All copies checked in"
                                    assetViewHolder.checkInOutStatusLabel!!.text = allCopiesCheckedInText
                                } else if (quantityOut == quantity) {
                                    assetViewHolder.checkInOutStatusView!!.background = ResourcesCompat.getDrawable(context.resources, R.drawable.red_circle, null)

                                    val allCopiesCheckedOutText = "All copies checked out"
                                    assetViewHolder.checkInOutStatusLabel!!.text = allCopiesCheckedOutText
                                } else if (quantityOut == 0) {
                                    assetViewHolder.checkInOutStatusView!!.background = ResourcesCompat.getDrawable(context.resources, R.drawable.green_circle, null)

                                    val allCopiesCheckedInText = "All copies checked in"
                                    assetViewHolder.checkInOutStatusLabel!!.text = allCopiesCheckedInText
                                } else {
                                    assetViewHolder.checkInOutStatusView!!.background = ResourcesCompat.getDrawable(context.resources, R.drawable.yellow_circle, null)

                                    val someCopiesCheckedOutText = if (quantityOut == 1) {
                                        "1 copy checked out"
                                    } else {
                                        "${quantityOut} copies checked out"
                                    }
                                    assetViewHolder.checkInOutStatusLabel!!.text = someCopiesCheckedOutText
                                }

                                assetViewHolder.checkInOutView!!.visibility = View.VISIBLE
                            } else {
                                assetViewHolder.checkInOutView!!.visibility = View.GONE
                            }

                            // primary, secondary and detail, including its fields list, are
                            // required by these casts; the detail image is optional.
                            val primarySchema = schema["primary"] as Map<String, Any>
                            val secondarySchema = schema["secondary"] as Map<String, Any>
                            var detailSchema = schema["detail"] as Map<String, Any>
                            var imageSchema = detailSchema["image"] as? Map<String, Any>
                            var fieldsSchema = detailSchema["fields"] as List<Map<String, Any>>

                            val primaryLabel = primarySchema["label"] as String
                            val primaryValueType = primarySchema["type"] as String
                            // "identifier" fields read the asset's identifier; other types walk
                            // the ref keys through data, descending into Maps and keeping the last
                            // String or List met. ref ["info","title"] over {info:{title:"Drill"}}
                            // gives "Drill"; a missing key leaves the walk at the same level for
                            // the next key.
                            var primaryValue: Any? = if (primaryValueType == "identifier") {
                                assetData["identifier"] as String
                            } else {
                                val ref = primarySchema["ref"] as List<*>
                                var currentValue: Any? = null
                                var currentData = data
                                for (key in ref) {
                                    val propValue = currentData[key]
                                    if (propValue is List<*> || propValue is String) {
                                        currentValue = propValue
                                    } else if (propValue is Map<*, *>) {
                                        currentData = propValue as Map<String, Any?>
                                    }
                                }

                                currentValue
                            }
                            // Arrays are joined with ", " (["red","blue"] becomes "red, blue");
                            // choice ids are swapped for the matching choice's "value", and an id
                            // with no match stays as it is; an unresolved value becomes "".
                            if (primaryValue != null) {
                                if (primaryValueType == "array") {
                                    (primaryValue as? List<*>)?.let {
                                        primaryValue = it.joinToString(", ")
                                    }
                                } else if (primaryValueType == "choice") {
                                    (primarySchema["choices"] as? List<Map<String, Any>>)?.let { choices ->
                                        (primaryValue as? String)?.let { value ->
                                            choices.firstOrNull { it["id"] == value }?.let {
                                                primaryValue = it["value"]
                                            }
                                        }
                                    }
                                }
                            } else {
                                primaryValue = ""
                            }

                            val secondaryLabel = secondarySchema["label"] as String
                            val secondaryValueType = secondarySchema["type"] as String
                            // Resolved and post-processed exactly as the primary value.
                            var secondaryValue = (if (secondaryValueType == "identifier") {
                                assetData["identifier"] as String
                            } else {
                                val ref = secondarySchema["ref"] as List<*>
                                var currentValue: Any? = null
                                var currentData = data
                                for (key in ref) {
                                    val propValue = currentData[key]
                                    if (propValue is List<*> || propValue is String) {
                                        currentValue = propValue
                                    } else if (propValue is Map<*, *>) {
                                        currentData = propValue as Map<String, Any?>
                                    }
                                }

                                currentValue
                            })
                            if (secondaryValue != null) {
                                if (secondaryValueType == "array") {
                                    (secondaryValue as? List<*>)?.let {
                                        secondaryValue = it.joinToString(", ")
                                    }
                                } else if (secondaryValueType == "choice") {
                                    (secondarySchema["choices"] as? List<Map<String, Any?>>)?.let { choices ->
                                        (secondaryValue as? String)?.let { value ->
                                            choices.firstOrNull { it["id"] == value }?.let {
                                                secondaryValue = it["value"]
                                            }
                                        }
                                    }
                                }
                            } else {
                                secondaryValue = ""
                            }

                            // The padding spaces are part of the label text itself.
                            val typeText = "      $display      "
                            assetViewHolder.typeLabel!!.text = typeText
                            assetViewHolder.primaryLabel!!.text = primaryLabel
                            // A value still not a String after post-processing, such as a
                            // non-String choice value, is set as null and the field shows empty.
                            assetViewHolder.primaryField!!.text = primaryValue as? String
                            assetViewHolder.secondaryLabel!!.text = secondaryLabel
                            assetViewHolder.secondaryField!!.text = secondaryValue as? String

                            // Holders are reused, so detail views from the previous bind are
                            // removed before this row's are added.
                            assetViewHolder.additionalContainer!!.removeAllViews()

                            // Both colours are fetched once per bind and shared by every detail
                            // view built below.
                            val labelColor = getColorWithName(this@AssetSelectionActivity, "SecondaryText")
                            val fieldColor = getColorWithName(this@AssetSelectionActivity, "PrimaryText")
                            // Each detail field is resolved with the same ref walk and
                            // post-processing as the primary value, then appears as a label view
                            // above a value view.
                            for (fieldSchema in fieldsSchema) {
                                var label = fieldSchema["label"] as String
                                val valueType = fieldSchema["type"] as String
                                var value = if (valueType == "identifier") {
                                    assetData["identifier"] as String
                                } else {
                                    val ref = fieldSchema["ref"] as List<*>
                                    var currentValue: Any? = null
                                    var currentData = data
                                    for (key in ref) {
                                        val propValue = currentData[key]
                                        if (propValue is List<*> || propValue is String) {
                                            currentValue = propValue
                                        } else if (propValue is Map<*, *>) {
                                            currentData = propValue as Map<String, Any?>
                                        }
                                    }

                                    currentValue
                                }
                                if (value != null) {
                                    if (valueType == "array") {
                                        (value as? List<*>)?.let {
                                            value = it.joinToString(", ")
                                        }
                                    } else if (valueType == "choice") {
                                        (fieldSchema["choices"] as? List<Map<String, Any>>)?.let { choices ->
                                            (value as? String)?.let { choiceId ->
                                                choices.firstOrNull { it["id"] == choiceId }?.let {
                                                    value = it["value"]
                                                }
                                            }
                                        }
                                    }
                                } else {
                                    value = ""
                                }

                                // Fields that resolved to an empty string, or to no string, get
                                // neither a label nor a value view.
                                if (value is String && value != "") {
                                    val labelView = TextView(this@AssetSelectionActivity)
                                    labelView.typeface = labelTypeface
                                    labelView.setTextColor(labelColor)
                                    labelView.textSize = 13f
                                    labelView.text = label
                                    // The label wraps its text while the value matches the
                                    // container width, so long values wrap across the row.
                                    val labelViewLayout = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
                                    labelViewLayout.setMargins(0, 14.px, 0, 0)
                                    labelView.layoutParams = labelViewLayout
                                    assetViewHolder.additionalContainer!!.addView(labelView)

                                    val valueView = TextView(this@AssetSelectionActivity)
                                    valueView.typeface = fieldTypeface
                                    valueView.setTextColor(fieldColor)
                                    valueView.textSize = 18f
                                    valueView.text = value as? String
                                    val valueViewLayout = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
                                    valueViewLayout.setMargins(0, 1.px, 0, 0)
                                    valueView.layoutParams = valueViewLayout
                                    assetViewHolder.additionalContainer!!.addView(valueView)
                                }
                            }

                            // Detail views show only while the row is expanded and the schema
                            // lists fields; a schema without fields keeps the container hidden
                            // even when expanded.
                            if (fieldsSchema.isNotEmpty()) {
                                if (expandedRows.contains(position)) {
                                    assetViewHolder.additionalContainer!!.visibility = View.VISIBLE
                                } else {
                                    assetViewHolder.additionalContainer!!.visibility = View.GONE
                                }
                            } else {
                                assetViewHolder.additionalContainer!!.visibility = View.GONE
                            }

                            // The view waits for no download unless a cache miss below starts
                            // one.
                            assetViewHolder.imageView!!.tag = null
                            // Only String properties become the URL; unlike text fields, Lists are
                            // ignored, and the last String met along ref wins.
                            if (imageSchema != null) {
                                var imageURL : String = ""

                                var ref = imageSchema["ref"] as List<String>
                                var currentData = data
                                for (key in ref) {
                                    val property = currentData[key]

                                    if (property is String) {
                                        imageURL = property
                                    } else if (property is Map<*, *>) {
                                        currentData = property as Map<String, Any?>
                                    }
                                }

                                if (imageURL.isNotEmpty()) {
                                    imageURL = imageURL.replace("http://", "https://")

                                    val cachedBitmap = imageCache[imageURL]
                                    // A cache hit shows the bitmap at once; the tag stays null, so
                                    // any download still running for this holder will not
                                    // overwrite it.
                                    if (cachedBitmap != null) {
                                        assetViewHolder.imageView!!.setImageBitmap(null)
                                        assetViewHolder.imageView!!.setImageBitmap(cachedBitmap)
                                        assetViewHolder.imageView!!.visibility = View.VISIBLE
                                    } else {
                                        // The previous row's image is cleared, and the view
                                        // remembers the URL it waits for.
                                        assetViewHolder.imageView!!.setImageBitmap(null)
                                        assetViewHolder.imageView!!.tag = imageURL
                                        // The coroutine is not tied to this activity's lifecycle,
                                        // so the callback can arrive after the holder has been
                                        // rebound. If a holder bound to URL A is rebound to URL B,
                                        // its tag becomes B and A's result is only cached.
                                        GlobalScope.launch {
                                            WebUtilities.getImageFromUrl(imageURL) { bitmap, error ->
                                                if (bitmap != null) {
                                                    // LruCache methods are synchronized, so caching from
                                                    // the download callback's thread is allowed. The
                                                    // view changes are posted to the main thread because
                                                    // views may only be touched there, and are made only
                                                    // while the view still waits for this URL.
                                                    imageCache.put(imageURL, bitmap)
                                                    runOnUiThread {
                                                        if (assetViewHolder.imageView!!.tag == imageURL) {
                                                            assetViewHolder.imageView!!.setImageBitmap(null)
                                                            assetViewHolder.imageView!!.setImageBitmap(bitmap)
                                                            assetViewHolder.imageView!!.visibility = View.VISIBLE
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                } else {
                                    // Rows whose image ref gives no URL hide the image view.
                                    assetViewHolder.imageView!!.setImageBitmap(null)
                                    assetViewHolder.imageView!!.visibility = View.GONE
                                }
                            } else {
                                assetViewHolder.imageView!!.setImageBitmap(null)
                                assetViewHolder.imageView!!.visibility = View.GONE
                            }
                        }
                    }
                }
            } else {
                if (enumerate) {
                    return NEW_ASSET_VIEW
                } else {
                    // The footer shows the identifier in quotes, and its action calls editAsset
                    // with the footer position, which starts a new asset.
                    val assetViewHolder = holder as NewAssetFooterViewHolder
                    assetViewHolder.setupColorsForView(this@AssetSelectionActivity)

                    val labelText = "Create a New Asset with ID \"${assetString}\""
                    assetViewHolder.label!!.text = labelText
                    assetViewHolder.setActionListener {
                        editAsset(position)
                    }
                }
            }

            return NEW_ASSET_VIEW
        }

        /**
         * viewType is the value setupEnumerateView returns when enumerating.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val layoutInflater = LayoutInflater.from(parent.context)

            val viewHolder: RecyclerView.ViewHolder = if (viewType == ASSET_VIEW) {
                val view = layoutInflater.inflate(R.layout.list_item_asset, parent, false)
                AssetViewHolder(view)
            } else {
                val view = layoutInflater.inflate(R.layout.list_item_new_asset_footer, parent, false)
                NewAssetFooterViewHolder(view)
            }

            return viewHolder
        }

        /**
         * Updates the holder directly instead of notifying the adapter, so the row is not rebound,
         * and records the change in expandedRows for later binds.
         */
        private fun handleOnClick(row: Int, holder: AssetViewHolder) {
            if (expandedRows.contains(row)) {
                expandedRows.removeAt(expandedRows.indexOf(row))
                holder.additionalContainer!!.visibility = View.GONE
                holder.primaryField!!.maxLines = 1
                holder.secondaryField!!.maxLines = 1
            } else {
                expandedRows.add(row)
                holder.additionalContainer!!.visibility = View.VISIBLE
                holder.primaryField!!.maxLines = Int.MAX_VALUE
                holder.secondaryField!!.maxLines = Int.MAX_VALUE
            }

            // Asks the framework to animate the layout change of the list's rows on the next
            // frame.
            TransitionManager.beginDelayedTransition(recyclerView)
        }
    }
}
