/*
 * Shows the user's active cart as a list, lets each asset's quantity be edited, and checks the
 * cart out. onCreate reads the purchase settings from the app configuration and loads the cart
 * through WebUtilities.fetchActiveCart into assetData. The inner adapter draws one row per asset
 * plus a trailing footer, and lays out each row from the type schemas in the configuration. Typed
 * quantities pass from textFieldDidChange through a Timer debounce in queueForCartUpdate to
 * updateCartPayload, which asks before a removal, and then to updateCart, which sends the change
 * and patches assetData. Each change to assetData is followed by updateCartDisplay, which redraws
 * the list, title, empty view and checkout button.
 */
package com.pelvirix.pelvirix.components.purchase

import android.app.AlertDialog
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Typeface
import android.os.Build
import android.os.Bundle
import android.text.InputType
import android.transition.TransitionManager
import android.util.LruCache
import android.view.LayoutInflater
import android.view.View
import android.view.View.GONE
import android.view.View.INVISIBLE
import android.view.View.OnClickListener
import android.view.View.VISIBLE
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.github.kittinunf.fuel.core.FuelError
import com.parse.ParseException
import com.pelvirix.pelvirix.AppDelegate
import com.pelvirix.pelvirix.R
import com.pelvirix.pelvirix.components.shared.BaseActivity
import com.pelvirix.pelvirix.components.shared.BaseRecyclerViewAdapter
import com.pelvirix.pelvirix.displayGeneralAlert
import com.pelvirix.pelvirix.getColorWithName
import com.pelvirix.pelvirix.px
import com.pelvirix.pelvirix.hideKeyboard
import com.pelvirix.pelvirix.setColorFilter
import com.pelvirix.pelvirix.utilities.WebUtilities
import com.pelvirix.pelvirix.views.CartAssetViewHolder
import com.pelvirix.pelvirix.views.FooterViewHolder

import java.util.Timer
import java.util.TimerTask

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * The activity is its own click listener. onClick routes taps on the background, the checkout
 * button and the close button by view id.
 */
class CartActivity : BaseActivity(), OnClickListener {

    var recyclerView: RecyclerView? = null
    var checkOutButton: Button? = null
    var closeButton: Button? = null
    var progressIndicator: ProgressBar? = null

    private var navigationBar:            LinearLayout? = null
    private var closeButtonContainer:     CardView?     = null
    private var closeIcon:                View?         = null
    private var emptyView:                RelativeLayout? = null
    private var emptyLabel:               TextView?     = null
    private var titleLabel:               TextView?     = null
    private var emptyInstructionLabel:    TextView?     = null
    private var loadingProgressIndicator: ProgressBar?  = null

    private var refreshControl: SwipeRefreshLayout? = null
    /**
     * payloadTimer, payloadTask and payloadAssetId describe the single quantity edit still waiting
     * to be sent. queueForCartUpdate replaces all three together, and onDestroy flushes whatever
     * is left.
     */
    private var payloadTimer:   Timer?              = null
    private var payloadTask:    TimerTask?          = null
    private var payloadAssetId: Any?                = null

    private var adapter: RecyclerViewAdapter? = null

    /**
     * The purchase_option_configuration map from the app configuration. When it is missing it
     * stays null, checkout does nothing, and the button keeps the text set here or in the layout.
     */
    private var purchaseConfig: Map<String, Any>? = null

    /**
     * Title used both on the checkout button and on the confirmation dialog. onCreate replaces it
     * with flow_action from purchaseConfig when that is a string.
     */
    private var flowAction = "Check Out"

    /**
     * One map per cart asset; the adapter reads id, quantity, type, data, identifier, user and
     * source from it. A fetch replaces the whole list, and updateCart patches or removes single
     * entries by id.
     */
    var assetData          = ArrayList<HashMap<String, Any>>()
    /**
     * Holds adapter positions of rows whose detail fields are open. It stores a position rather
     * than an asset id, so it means whatever asset sits at that row when the next bind happens.
     */
    private var expandedRows       = ArrayList<Int>()
    /**
     * Fonts for the detail label and value views that the adapter builds. They are set in onCreate
     * before the adapter is created, so a bind never reads them uninitialised.
     */
    lateinit var labelTypeface: Typeface
    lateinit var fieldTypeface: Typeface

    /**
     * LruCache counts each entry as one unless sizeOf is overridden, so this holds at most five
     * bitmaps, keyed by https URL. Evicted images are downloaded again on their next bind.
     */
    var imageCache = LruCache<String, Bitmap>(5)

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_cart)

        // Setup Views

        bgView                    = findViewById(R.id.bg_view)
        navigationBar             = findViewById(R.id.navigation_bar)
        closeButtonContainer      = findViewById(R.id.close_button_container)
        emptyView                 = findViewById(R.id.empty_view)
        refreshControl            = findViewById(R.id.swipe_refresh)
        recyclerView              = findViewById(R.id.recycler_view)
        checkOutButton            = findViewById(R.id.check_out_button)
        closeButton               = findViewById(R.id.close_button)
        closeIcon                 = findViewById(R.id.close_icon)
        titleLabel                = findViewById(R.id.title_label)
        emptyLabel                = findViewById(R.id.empty_label)
        emptyInstructionLabel     = findViewById(R.id.empty_instruction_label)
        progressIndicator         = findViewById(R.id.progress_indicator)
        loadingProgressIndicator  = findViewById(R.id.loading_progress_indicator)

        // All three listeners point at this activity, so every tap lands in onClick and is told
        // apart by view id.
        checkOutButton?.setOnClickListener(this)
        closeButton?.setOnClickListener(this)
        bgView?.setOnClickListener(this)

        // Load Purchase Configuration

        val config       = AppDelegate.instance.configuration
        // The configuration is read as nested maps. If features is missing, or
        // purchase_option_configuration is not a map, the safe cast yields null and purchaseConfig
        // keeps its null value.
        val featureData  = config?.get("features")
        val feature      = featureData?.get("purchase_option_configuration") as? Map<String, Any>

        if (feature != null) { purchaseConfig = feature }

        // Setup Typefaces

        labelTypeface = Typeface.create(ResourcesCompat.getFont(this, R.font.brand_font_semibold), Typeface.NORMAL)
        fieldTypeface = Typeface.create(ResourcesCompat.getFont(this, R.font.brand_font_medium), Typeface.NORMAL)

        // Setup Events and Loading State

        val layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)

        recyclerView?.layoutManager = layoutManager

        adapter = RecyclerViewAdapter()

        recyclerView?.adapter = adapter

        emptyLabel?.text = "Loading Your Cart..."

        emptyInstructionLabel?.visibility = GONE

        // updateCartDisplay also reads this spinner's visibility. On the first successful load it
        // hides the spinner and swaps the loading text for the empty-cart message.
        loadingProgressIndicator?.visibility = VISIBLE

        // Pull to refresh reloads the whole cart. Both the success and the failure path of
        // fetchCurrentCart stop the refresh spinner.
        refreshControl?.setOnRefreshListener{

            fetchCurrentCart()
        }

        // A string flow_action renames the button and sets flowAction for the dialog. Anything
        // else leaves the default "Check Out".
        val action = purchaseConfig?.get("flow_action") as? String

        if (action != null) {

            checkOutButton?.text = action

            flowAction = action
        }

        // assetData is still empty at this point, so the checkout button stays hidden until a load
        // returns at least one asset.
        updateCheckOutButton()

        // Fetch Current Cart
        fetchCurrentCart()
    }

    override fun onClick(v: View) {

        when (v.id) {

            R.id.bg_view -> areaTapped()

            R.id.check_out_button -> handleCartCheckout()

            R.id.close_button -> back()
        }
    }

    /**
     * Asks the server for the active cart and redraws. On success the assets list replaces
     * assetData. A response with no assets list, or one of another type, keeps the earlier data
     * but still redraws, so the title count and spinner update. A null response or any error goes
     * to the failure branch.
     */
    fun fetchCurrentCart() {

        WebUtilities.fetchActiveCart(this) { data: Map<String, Any>?, error: ParseException? ->

            if (data != null && error == null) {

                val assets = data["assets"] as? ArrayList<HashMap<String, Any>>

                if (assets is ArrayList<HashMap<String, Any>>) {

                    assetData = assets
                }

                updateCartDisplay()

            } else {

                refreshControl?.isRefreshing = false

                // A visible loading indicator marks the first load. Only then does a failure
                // replace the loading text with the error. Later failures leave the current list
                // shown and say so in an alert.
                if (loadingProgressIndicator?.visibility == VISIBLE) {

                    loadingProgressIndicator?.visibility = INVISIBLE

                    emptyLabel?.text = "We're Having Trouble Loading Your Cart. Please Try Again."

                    emptyInstructionLabel?.visibility = VISIBLE

                } else {

                    displayGeneralAlert(this, "Whoops!", "We're Having Trouble Loading Your Cart. Please Try Again.")
                }
            }
        }
    }

    /**
     * Brings every view in line with assetData. The title shows the count, so three assets give
     * "My Cart (3)". The refresh spinner stops, the first-load text becomes the empty-cart
     * message, and the empty view shows only with zero assets. The button is updated and the whole
     * list rebinds.
     */
    fun updateCartDisplay() {

        titleLabel?.text = "My Cart (" + assetData.count() + ")"

        if (refreshControl!!.isRefreshing) {

            refreshControl?.isRefreshing = false
        }

        if (loadingProgressIndicator?.visibility == VISIBLE) {

            loadingProgressIndicator?.visibility = INVISIBLE

            emptyLabel?.text = "Your Cart Is Currently Empty. Add An Asset To Get Started."

            emptyInstructionLabel?.visibility = VISIBLE
        }

        // The empty view covers the list only when there are no assets. The footer row still
        // exists behind it, because getItemCount adds one.
        emptyView?.visibility = if (assetData.count() > 0) GONE else VISIBLE

        updateCheckOutButton()

        // This also runs after each successful quantity update, so the keyboard opened for a
        // quantity field closes once the change is applied.
        hideKeyboard()

        adapter?.notifyDataSetChanged()
    }

    /**
     * Checkout is offered only while the cart holds at least one asset. handleCartCheckout checks
     * the same count again before doing anything.
     */
    private fun updateCheckOutButton() {

        if (assetData.count() > 0) {

            checkOutButton?.visibility = VISIBLE

        } else {

            checkOutButton?.visibility = GONE
        }
    }

    // Debounces quantity edits so only the latest one of each asset is sent
    private fun queueForCartUpdate(payload: HashMap<String, Any>) {

        // cancel() returns true only when the task has not run yet, so an edit already sent is
        // never sent a second time. For example, if asset A is edited and asset B 200 ms later,
        // A's task runs at once on this thread and B gets a fresh 800 ms timer. A second edit of A
        // instead just drops the first one.
        if (payloadTimer != null) {

            // An edit of another asset that is still waiting is sent now instead of being dropped.
            if (payloadTask?.cancel() == true && payloadAssetId != payload["id"]) {

                payloadTask?.run()
            }

            // A cancelled java.util.Timer accepts no further tasks, so the old timer is discarded
            // and a new one is created below.
            payloadTimer?.cancel()
            payloadTimer?.purge()
            payloadTimer = null
        }

        payloadTimer = Timer("payloadTimer")
        // Recorded so the next call can tell whether the pending task belongs to the same asset.
        payloadAssetId = payload["id"]

        // Each new edit cancels the pending timer and starts a new one. If edits of one asset come
        // 300 ms apart, only the last is sent, 800 ms after it. run executes on the Timer's own
        // thread, not the UI thread.
        payloadTimer?.schedule(object : TimerTask() {

            override fun run() {

                updateCartPayload(payload)

            }

        }.also { payloadTask = it }, 800)

    }

    /**
     * Receives the debounced payload. It takes out the row position so that key is not part of the
     * request, and hands the row to updateCart separately. A quantity of 0 first asks for
     * confirmation. Remove sends action "remove", and Cancel sends quantity 1 as an update. Any
     * other quantity is sent straight away.
     */
    private fun updateCartPayload(payload: HashMap<String, Any>) {

        val quantity        = payload["quantity"] as Int
        val rowNumber       = payload["row"] as Int

        payload.remove("row")

        if (quantity == 0) {

            // This method runs on the Timer thread, so the dialog has to be built and shown on the
            // UI thread.
            runOnUiThread {

                // A closed screen asks nothing, so the removal is not sent.
                if (isDestroyed) return@runOnUiThread

                // The dialog cannot be cancelled, so one of its two buttons always sends a
                // request.
                val builder = AlertDialog.Builder(this).setCancelable(false)

                builder.setTitle("Remove Asset?")

                builder.setMessage("Are You Sure You Want To Remove This Asset From Your Cart?")

                builder.setPositiveButton("Remove") { dialog, which ->

                    payload["action"] = "remove"

                    updateCart(payload, rowNumber)

                    dialog.dismiss()
                }

                // Declining still sends an update, with quantity 1. After that succeeds, the
                // rebind replaces the 0 shown in the field with 1.
                builder.setNegativeButton("Cancel") { dialog, which ->

                    payload["quantity"] = 1

                    updateCart(payload, rowNumber)

                    dialog.dismiss()
                }

                builder.create().show()
            }

        } else {

            updateCart(payload, rowNumber)
        }
    }

    /**
     * row is the adapter position captured when the edit was typed. A refresh or a removal may
     * have moved the asset since, so on success it is found again by its id: a quantity of 0
     * removes it and shifts later rows up by one, any other quantity replaces its stored count.
     * On failure assetData is left as it was.
     */
    private fun updateCart(payload: HashMap<String, Any>, row: Int) {

        // success is nullable, and only true counts. A false or null result shows the alert,
        // unless the screen has already been destroyed.
        WebUtilities.updateCart(this, arrayListOf(payload)) { success: Boolean? ->

            if (success == true) {

                val quantity = payload["quantity"] as Int

                if (quantity == 0) {

                    // Removing by id rather than by row means a list that shifted after the edit
                    // was typed still loses the right asset. Any duplicates with the same id go as
                    // well.
                    assetData.removeAll { it["id"] == payload["id"] }

                } else {

                    assetData.firstOrNull { it["id"] == payload["id"] }?.put("quantity", quantity)
                }

                updateCartDisplay()

            } else if (!isDestroyed) {

                displayGeneralAlert(this, "Whoops!", "We're Having Trouble Updating Your Cart. Please Try Again.")
            }
        }
    }

    /**
     * Acts only with a non-empty cart and a string flow_id in purchaseConfig. Only the flow id
     * compared below opens the confirmation; any other id leaves the tap without effect.
     */
    private fun handleCartCheckout() {

        if (assetData.count() > 0) {

            val flowId = purchaseConfig?.get("flow_id") as? String

            if (flowId != null) {

                if (flowId == "keeler_qik_po") {

                    val builder = AlertDialog.Builder(this).setCancelable(false)

                    builder.setTitle(flowAction)

                    builder.setMessage("Are You Ready To Check Out With This Cart?")

                    builder.setPositiveButton(flowAction) { dialog, which ->

                        dialog.dismiss()

                        // The title is saved before the button is blanked, so it can be put back
                        // when the request ends.
                        val buttonTitle =  checkOutButton?.text.toString()

                        // The list, the checkout button and the close button are disabled and the
                        // button text is cleared while progressIndicator shows. This lasts until
                        // checkoutCart answers.
                        recyclerView?.isEnabled  = false
                        checkOutButton?.isEnabled = false
                        closeButton?.isEnabled   = false

                        checkOutButton?.text     = ""

                        progressIndicator?.visibility = VISIBLE

                        WebUtilities.checkoutCart(this) { response: Map<String, Any>? ->

                            recyclerView?.isEnabled  = true
                            checkOutButton?.isEnabled = true
                            closeButton?.isEnabled   = true

                            checkOutButton?.text     = buttonTitle

                            progressIndicator?.visibility = INVISIBLE

                            // Only a response whose success entry equals true clears this flag. A
                            // null response, a missing entry or any other value shows the alert.
                            var showError = true

                            if (response != null) {

                                if (response["success"] == true) {

                                    showError = false

                                    // The cart is reloaded after every successful checkout. A
                                    // success without a url string does only this; with a url, the
                                    // review screen also opens.
                                    fetchCurrentCart()

                                    val url = response["url"] as? String

                                    if (url != null) {

                                        val purchaseReviewActivity = Intent(applicationContext, PurchaseReviewActivity::class.java)

                                        purchaseReviewActivity.putExtra("target_url", url)

                                        startActivity(purchaseReviewActivity)

                                        // The review screen slides up while this one stays in
                                        // place.
                                        overridePendingTransition(R.anim.slide_up, R.anim.no_animation)
                                    }
                                }
                            }

                            if (showError) {

                                displayGeneralAlert(this, "Whoops!", "We're Having Trouble Checking Out Your Cart. Please Try Again.")
                            }
                        }
                    }

                    builder.setNegativeButton("Cancel") { dialog, which ->

                        dialog.dismiss()
                    }

                    builder.create().show()
                }
            }
        }
    }

    /**
     * Reads the quantity typed into a row's field. Text that does not parse as an Int is reset to
     * "1" and 1 is used, so "2.5", "" or "abc" all become 1, while "07" gives 7. Nothing is queued
     * when the row lacks a String id or an Int quantity, or when the value equals the stored
     * count. Retyping the current number therefore sends nothing.
     */
    fun textFieldDidChange(field: EditText, position: Int) {

        try {

            field.text.toString().toInt()

        } catch (e: Exception) {

            field.setText("1")
        }

        var quantity = 1

        try {

            // After the reset above, the field holds parseable text, so this second parse reads
            // the value actually shown.
            quantity = field.text.toString().toInt()

        } catch (e: Exception) {

        }

        val assetId        = assetData[position]["id"] as? String

        val currentCount   = assetData[position]["quantity"] as? Int

        if (assetId != null && currentCount != null) {

            if (quantity != currentCount) {

                // row carries the adapter position to updateCartPayload, which removes it from the
                // map before the request.
                queueForCartUpdate(hashMapOf<String, Any>(
                    "id" to assetId,
                    "quantity" to quantity,
                    "action" to "update",
                    "row" to position
                ))
            }
        }
    }

    /**
     * Adapter over assetData with one extra footer row. setupEnumerateView returns the view type
     * for a position, and when enumerate is false it also binds that position's holder.
     */
    inner class RecyclerViewAdapter : BaseRecyclerViewAdapter(this@CartActivity) {

        private var ASSET_VIEW     = 0
        private val FOOTER_VIEW    = 1

        /**
         * The position equal to assetData.count() is the footer, so an empty cart still has one
         * row.
         */
        override fun getItemCount() = assetData.count()+1

        /**
         * Asset rows use the hash of their id as a stable item id, and the footer row uses 0.
         */
        override fun getItemId(position: Int): Long {

            return when (position < assetData.count()) {

                true  -> assetData[position]["id"].hashCode().toLong()
                false -> 0
            }
        }

        override fun setupEnumerateView(viewHolder: RecyclerView.ViewHolder?, position: Int, enumerate: Boolean): Int {

            if (position < assetData.count()) {

                if (enumerate) { return ASSET_VIEW }

                // This cast relies on onCreateViewHolder pairing ASSET_VIEW with
                // CartAssetViewHolder for every position below assetData.count().
                val assetViewHolder = viewHolder as CartAssetViewHolder

                assetViewHolder.setupColorsForView(this@CartActivity)

                // Both listeners capture the position at bind time. handleOnClick and
                // textFieldDidChange index assetData and expandedRows with it.
                assetViewHolder.bgView.setOnClickListener { handleOnClick(position, assetViewHolder) }

                assetViewHolder.setTextChangedListener { textFieldDidChange(assetViewHolder.quantityField, position) }

                // Signed and decimal input are accepted by the keyboard, but textFieldDidChange
                // resets anything that does not parse as an Int to 1.
                assetViewHolder.quantityField.setInputType(InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_SIGNED or InputType.TYPE_NUMBER_FLAG_DECIMAL)

                // Row content comes from search.type_schemas in the configuration, keyed by the
                // asset's type. With no configuration the holder gets only colours and listeners.
                // A type without a schema gets only the quantity.
                val config = AppDelegate.instance.configuration

                if (config != null) {

                    val searchSettings = config["search"] as Map<String, Any>
                    val typeSchemas    = searchSettings["type_schemas"] as Map<String, Map<String, Any>>
                    // This shadows the activity's assetData with this row's map for the rest of
                    // the block.
                    val assetData      = assetData[position]
                    val assetType      = assetData["type"] as String
                    var content        = assetData["data"] as Map<String, Any>
                    val quantity       = assetData["quantity"] as Int
                    val providerId     = assetData["user"] as? String
                    val source         = assetData["source"] as? String

                    assetViewHolder.setViewValue(quantity, position)

                    val schema = typeSchemas[assetType] as? Map<String, Any>

                    if (schema != null) {

                        // Expanded rows show both fields in full, and collapsed rows clip them to
                        // one line. handleOnClick applies the same pair of settings when toggling.
                        if (expandedRows.contains(position)) {

                            assetViewHolder.primaryField.setMaxLines(Int.MAX_VALUE)
                            assetViewHolder.secondaryField.setMaxLines(Int.MAX_VALUE)

                        } else {

                            assetViewHolder.primaryField.setMaxLines(1)
                            assetViewHolder.secondaryField.setMaxLines(1)
                        }

                        val typeDisplay     = schema["display"] as String
                        val primarySettings = schema["primary"] as Map<String, Any>
                        val secondarySettings = schema["secondary"] as Map<String, Any>
                        val detailSettings = schema["detail"] as Map<String, Any>
                        val imageSettings  = detailSettings["image"] as? Map<String, Any>
                        val detailFields   = detailSettings["fields"] as List<Map<String, Any>>
                        val primaryLabel   = primarySettings["label"] as String
                        val primaryType    = primarySettings["type"] as String

                        var primaryValue: Any? = null

                        if (primaryType == "identifier") {

                            primaryValue = assetData["identifier"] as String

                        } else {

                            val primaryRefs = primarySettings["ref"] as List<String>

                            var tempContent = content

                            // Walks the ref keys through nested maps. A map becomes the lookup
                            // table for the next key, a string or list becomes the value, and
                            // anything else is skipped. For example, ref ["a", "b"] over {"a":
                            // {"b": "X"}} yields "X". When several keys give a string or list, the
                            // last one wins.
                            for (ref in primaryRefs) {

                                val refValue = tempContent[ref]

                                if (refValue is List<*> || refValue is String) {

                                    primaryValue = refValue

                                } else if (refValue is Map<*, *>) {

                                    tempContent = refValue as Map<String, Any>
                                }
                            }
                        }

                        // An "array" value is joined, so ["x", "y"] becomes "x, y". A "choice"
                        // value is looked up by id in the schema's choices and replaced by that
                        // choice's value, or kept as the id when none matches. A missing value
                        // becomes "".
                        if (primaryValue != null) {

                            if (primaryType == "array") {

                                val values = primaryValue as? List<*>

                                if (values != null) {

                                    primaryValue = values.joinToString(", ")
                                }

                            } else if (primaryType == "choice") {

                                val choices = primarySettings["choices"] as? List<Map<String, Any>>
                                val choiceId = primaryValue as? String

                                if (choices != null && choiceId != null) {

                                    val index = choices.indexOfFirst { it.get("id") == choiceId }

                                    if (index > -1) {

                                        primaryValue = choices[index].get("value")
                                    }
                                }
                            }

                        } else {

                            primaryValue = ""
                        }

                        val secondaryLabel = secondarySettings["label"] as String
                        val secondaryType = secondarySettings["type"] as String

                        var secondaryValue: Any? = null

                        if (secondaryType == "identifier") {

                            secondaryValue = assetData["identifier"] as String

                        } else {

                            val secondaryRefs = secondarySettings["ref"] as List<String>

                            var tempContent = content

                            // Same ref walk as the primary field, read from the secondary settings
                            // and started again from the asset's data map.
                            for (ref in secondaryRefs) {

                                val refValue = tempContent[ref]

                                if (refValue is List<*> || refValue is String) {

                                    secondaryValue = refValue

                                } else if (refValue is Map<*, *>) {

                                    tempContent = refValue as Map<String, Any>
                                }
                            }
                        }

                        if (secondaryValue != null) {

                            if (secondaryType == "array") {

                                val values = secondaryValue as? List<*>

                                if (values != null) {

                                    secondaryValue = values.joinToString(", ")
                                }

                            } else if (secondaryType == "choice") {

                                val choices = secondarySettings["choices"] as? List<Map<String, Any>>
                                val choiceId = secondaryValue as? String

                                if (choices != null && choiceId != null) {

                                    val index = choices.indexOfFirst { it.get("id") == choiceId }

                                    if (index > -1) {

                                        secondaryValue = choices[index].get("value")
                                    }
                                }
                            }

                        } else {

                            secondaryValue = ""
                        }

                        // Setup Views

                        assetViewHolder.typeLabel.text = "      " + typeDisplay + "      "

                        assetViewHolder.primaryLabel.text = primaryLabel

                        // The safe cast leaves the field blank when the resolved value is not a
                        // string, for instance a list under a type other than "array".
                        assetViewHolder.primaryField.text = primaryValue as? String

                        assetViewHolder.secondaryLabel.text = secondaryLabel

                        assetViewHolder.secondaryField.text = secondaryValue as? String

                        // Detail views are rebuilt on every bind, because a recycled holder still
                        // carries the previous asset's views.
                        assetViewHolder.additionalContainer.removeAllViews()

                        val labelColor = getColorWithName(this@CartActivity, "SecondaryText")
                        val valueColor = getColorWithName(this@CartActivity, "PrimaryText")

                        // Each detail field is resolved with the same identifier, ref walk and
                        // array or choice steps as the primary field. It then adds a small label
                        // view and a larger value view to the container.
                        for (field in detailFields) {

                            val label = field["label"] as String
                            val type = field["type"] as String

                            var value: Any? = null

                            if (type == "identifier") {

                                value = assetData["identifier"] as String

                            } else {

                                val refs = field["ref"] as List<String>

                                var tempContent = content

                                for (ref in refs) {

                                    val refValue = tempContent[ref]

                                    if (refValue is List<*> || refValue is String) {

                                        value = refValue

                                    } else if (refValue is Map<*, *>) {

                                        tempContent = refValue as Map<String, Any>
                                    }
                                }
                            }

                            if (value != null) {

                                if (type == "array") {

                                    val values = value as? List<*>

                                    if (values != null) {

                                        value = values.joinToString(", ")
                                    }

                                } else if (type == "choice") {

                                    val choices = field["choices"] as? List<Map<String, Any>>
                                    val choiceId = value as? String

                                    if (choices != null && choiceId != null) {

                                        val index = choices.indexOfFirst { it.get("id") == choiceId }

                                        if (index > -1) {

                                            value = choices[index].get("value")
                                        }
                                    }
                                }

                            } else {

                                value = ""
                            }

                            // Fields that resolve to "", or to no string, add no label or value
                            // view.
                            if (value is String && value != "") {

                                val labelView = TextView(this@CartActivity)

                                labelView.typeface = labelTypeface
                                labelView.setTextColor(labelColor)
                                labelView.setTextSize(13f)
                                labelView.text = label

                                val labelParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)

                                labelParams.setMargins(0, 14.px, 0, 0)

                                labelView.layoutParams = labelParams

                                assetViewHolder.additionalContainer.addView(labelView)

                                val valueView = TextView(this@CartActivity)

                                valueView.typeface = fieldTypeface
                                valueView.setTextColor(valueColor)
                                valueView.setTextSize(18f)
                                valueView.text = value

                                val valueParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)

                                valueParams.setMargins(0, 1.px, 0, 0)

                                valueView.layoutParams = valueParams

                                assetViewHolder.additionalContainer.addView(valueView)
                            }
                        }

                        // Visibility depends on how many detail fields the schema lists, not on
                        // how many views were added. A row whose fields all resolved to "" can
                        // therefore open an empty container.
                        val containerIsVisible = detailFields.count() > 0

                        if (containerIsVisible) {

                            assetViewHolder.additionalContainer.visibility = if (expandedRows.contains(position))  VISIBLE else GONE

                        } else {

                            assetViewHolder.additionalContainer.visibility = GONE
                        }

                        // Setup Image

                        // The view waits for no download unless a cache miss below starts one.
                        assetViewHolder.imageView.tag = null

                        // The image URL is the last string found along the image ref walk. This
                        // walk reassigns content itself, and it runs after every field that reads
                        // content has been resolved.
                        if (imageSettings != null) {

                            var imageUrlString = ""

                            for (ref in imageSettings["ref"] as List<String>) {

                                val refValue = content[ref]

                                if (refValue is String) {

                                    imageUrlString = refValue

                                } else if (refValue is Map<*, *>) {

                                    content = refValue as Map<String, Any>
                                }
                            }

                            if (imageUrlString.count() > 0) {

                                // Replace http with https

                                imageUrlString = imageUrlString.replace("http://", "https://")

                                // The cache is keyed by the rewritten https URL, so the http and
                                // https forms of one link share one entry.
                                val imageData = imageCache.get(imageUrlString)

                                if (imageData != null) {

                                    assetViewHolder.imageView.setImageBitmap(null)
                                    assetViewHolder.imageView.setImageBitmap(imageData)
                                    assetViewHolder.imageView.visibility = VISIBLE

                                } else {

                                    // The previous row's image is cleared and the view remembers
                                    // the URL it waits for. The download runs off the UI thread.
                                    // The bitmap is cached and then set on the holder captured at
                                    // bind time, on the UI thread, only while it still waits for
                                    // this URL.
                                    assetViewHolder.imageView.setImageBitmap(null)
                                    assetViewHolder.imageView.tag = imageUrlString

                                    GlobalScope.launch {

                                        WebUtilities.getImageFromUrl(imageUrlString) { imageData: Bitmap?, error: FuelError? ->

                                            if (imageData != null) {

                                                imageCache.put(imageUrlString, imageData)

                                                runOnUiThread {

                                                    // Example: row 0 starts a download, scrolls away,
                                                    // and its holder is rebound to a row with no image,
                                                    // so the tag becomes null. Row 0's bitmap then only
                                                    // goes into the cache and is not drawn on the reused
                                                    // view.
                                                    if (assetViewHolder.imageView.tag == imageUrlString) {

                                                        assetViewHolder.imageView.setImageBitmap(null)
                                                        assetViewHolder.imageView.setImageBitmap(imageData)
                                                        assetViewHolder.imageView.visibility = VISIBLE
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }

                            } else {

                                // An empty URL, or a schema without image settings below, clears
                                // and hides the image view.
                                assetViewHolder.imageView.setImageBitmap(null)
                                assetViewHolder.imageView.visibility = GONE
                            }

                        } else {

                            assetViewHolder.imageView.setImageBitmap(null)
                            assetViewHolder.imageView.visibility = GONE
                        }
                    }
                }
            }

            return FOOTER_VIEW
        }

        /**
         * Any view type other than ASSET_VIEW falls back to the footer layout.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {

            val context = parent.context
            val inflater = LayoutInflater.from(context)
            var viewHolder: RecyclerView.ViewHolder
            val customView: View

            when (viewType) {

                ASSET_VIEW -> {

                    customView = inflater.inflate(R.layout.list_item_cart_asset, parent, false)

                    viewHolder = CartAssetViewHolder(customView)
                }

                FOOTER_VIEW -> {

                    customView = inflater.inflate(R.layout.list_item_options_footer_medium, parent, false)

                    viewHolder = FooterViewHolder(customView)
                }

                else -> {

                    customView = inflater.inflate(R.layout.list_item_options_footer_medium, parent, false)

                    viewHolder = FooterViewHolder(customView)
                }
            }

            return viewHolder
        }

        /**
         * Toggles a row's details directly on its holder, without a rebind, and records the row in
         * expandedRows so later binds keep the state. beginDelayedTransition animates the
         * resulting change in size.
         */
        private fun handleOnClick(row: Int, holder: CartAssetViewHolder) {

            if (row < assetData.count()) {

                if (expandedRows.contains(row)) {

                    // Removes the single entry for this row. add runs only when the row is absent,
                    // so a row is never recorded twice.
                    expandedRows.removeAt(expandedRows.indexOf(row))

                    holder.additionalContainer.visibility = GONE
                    holder.primaryField.setMaxLines(1)
                    holder.secondaryField.setMaxLines(1)

                } else {

                    expandedRows.add(row)

                    holder.additionalContainer.visibility = VISIBLE
                    holder.primaryField.setMaxLines(Int.MAX_VALUE)
                    holder.secondaryField.setMaxLines(Int.MAX_VALUE)
                }

                TransitionManager.beginDelayedTransition(recyclerView)
            }
        }
    }

    /**
     * After the base back handling, the screen leaves by sliding down while the screen beneath
     * stays still.
     */
    override fun back() {

        super.back()

        overridePendingTransition(R.anim.no_animation, R.anim.slide_down)
    }

    override fun onDestroy() {

        super.onDestroy()

        // A quantity edit still waiting is sent now, and the timer's thread stops with the screen.
        if (payloadTask?.cancel() == true) payloadTask?.run()
        // By the time the timer is cancelled, any pending task has already run synchronously above
        // on the UI thread.
        payloadTimer?.cancel()
    }

    /**
     * Applies the named theme colours. mutate() gives each drawable its own state, so a colour
     * filter does not spread to other views that share the same resource. The final rebind lets
     * each row recolour itself on its next bind.
     */
    override fun setupColorsForView() {

        super.setupColorsForView()

        // StatusBar

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            // window.statusBarColor exists only from Lollipop on, hence the version check.
            window.statusBarColor = getColorWithName(this,"TableBackground")
        }

        bgView?.setBackgroundColor(getColorWithName(this,"TableBackground"))

        emptyView?.setBackgroundColor(getColorWithName(this,"TableBackground"))

        titleLabel?.setTextColor(getColorWithName(this, "PrimaryText"))

        emptyLabel?.setTextColor(getColorWithName(this, "InstructionText"))

        emptyInstructionLabel?.setTextColor(getColorWithName(this, "InstructionText"))

        closeButtonContainer?.setCardBackgroundColor(getColorWithName(this, "White"))

        setColorFilter(closeButtonContainer?.background?.mutate(), getColorWithName(this, "White"), null)

        setColorFilter(closeIcon?.background?.mutate(), getColorWithName(this, "DarkGrey"), null)

        checkOutButton?.setBackgroundColor(getColorWithName(this, "BrandPrimary"))

        checkOutButton?.setTextColor(getColorWithName(this, "White"))

        setColorFilter(progressIndicator?.indeterminateDrawable?.mutate(), getColorWithName(this, "White"), null)

        setColorFilter(loadingProgressIndicator?.indeterminateDrawable?.mutate(), getColorWithName(this, "InstructionText"), null)

        adapter?.notifyDataSetChanged()
    }
}
