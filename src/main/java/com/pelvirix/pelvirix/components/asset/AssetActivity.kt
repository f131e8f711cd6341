/*
 * Presents a single asset as a scrolling form for creating or editing it, with duplicate,
 * wrong-asset, history, archive, check-out/in and purchase actions. onCreate reads the asset map
 * from the intent and either fetches the stored asset first or calls setUpAssetSchema directly.
 * That method runs populateAssetSchema to choose the type schema, set the feature flags and filter
 * the inputs, then installs RecyclerViewAdapter. The adapter derives each row from shared state by
 * position arithmetic. Edits come back through textFieldDidChange, spinnerSelectionDidChange and
 * incrementStockLevel into the nested "data" map of assetData, which save, archive and
 * check-in/out send out through WebUtilities.
 */
package com.pelvirix.pelvirix.components.asset

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.text.InputType
import android.text.format.DateFormat
import android.util.LruCache
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.parse.ParseUser
import com.pelvirix.pelvirix.AppDelegate
import com.pelvirix.pelvirix.R
import com.pelvirix.pelvirix.adapters.OrganizationSpinnerAdapter
import com.pelvirix.pelvirix.adapters.PropertySpinnerAdapter
import com.pelvirix.pelvirix.adapters.TypeSpinnerAdapter
import com.pelvirix.pelvirix.components.purchase.CartActivity
import com.pelvirix.pelvirix.components.shared.BaseActivity
import com.pelvirix.pelvirix.components.shared.BaseRecyclerViewAdapter
import com.pelvirix.pelvirix.utilities.WebUtilities
import com.pelvirix.pelvirix.views.AssetFooterViewHolder
import com.pelvirix.pelvirix.views.ButtonWidgetViewHolder
import com.pelvirix.pelvirix.views.CheckInOutViewHolder
import com.pelvirix.pelvirix.views.CheckedOutRow
import com.pelvirix.pelvirix.views.FieldViewHolder
import com.pelvirix.pelvirix.views.FooterViewHolder
import com.pelvirix.pelvirix.views.ImageFieldViewHolder
import com.pelvirix.pelvirix.views.NumericLevelWidgetViewHolder
import com.pelvirix.pelvirix.displayGeneralAlert
import com.pelvirix.pelvirix.getColorWithName
import com.pelvirix.pelvirix.hideKeyboard
import com.pelvirix.pelvirix.setColorFilter
import java.util.Date
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * Handles the save, options, back and background taps itself through onClick. The inner adapter
 * wires the row actions through listener objects built with a reference to this activity.
 */
class AssetActivity : BaseActivity(), View.OnClickListener {
    /**
     * Request code passed to startActivityForResult in handleCheckOut; onActivityResult reacts
     * only to results that come back with this code.
     */
    private val CHECK_OUT_CODE = 1113
    private var navigationBar: LinearLayout? = null

    private var loadingView: RelativeLayout? = null
    private var backButtonContainer: CardView? = null
    private var titleLabel: TextView? = null
    private var loadingLabel: TextView? = null
    private var saveButton: Button? = null
    private var optionsButton: Button? = null
    private var backButton: Button? = null
    private var backIcon: View? = null
    private var progressIndicator: ProgressBar? = null
    private var loadingProgressIndicator: ProgressBar? = null

    internal var recyclerView: RecyclerView? = null

    /**
     * True when this screen will create a new record. setUpAssetSchema sets it when the asset has
     * no id or is flagged isNew, and the duplicate and wrong-asset actions also set it. While
     * true, populateAssetSchema leaves the purchase option off, and the adapter does not treat an
     * anonymous user as editing an existing asset.
     */
    private var assetIsNew: Boolean = false
    /**
     * The asset being shown, as a mutable map. Field values live under "data", nested along each
     * input's ref path. Top-level keys such as id, objectId, identifier, type, groups,
     * organizationId, user and isNew are read and written throughout the class.
     */
    private var assetData: HashMap<String, Any?> = hashMapOf()
    /**
     * Set true when onCreate starts a remote fetch, and back to false when fetchAssetData's
     * callback arrives.
     */
    private var isLoading: Boolean = false
    /**
     * Role string from AppDelegate. The code compares it with "super", "admin", "leader" and
     * "standard" to decide whether the owner and organization rows appear and which organization a
     * save uses.
     */
    private var userRole: String? = null
    /**
     * The stock-level, purchase and check-in/out flags are reset from the current type schema on
     * every populateAssetSchema call, so their initial values matter only before the first call.
     */
    private var showStockLevelWidget: Boolean = false
    private var showPurchaseOption: Boolean = false
    private var checkInOutEnabled: Boolean = true
    /**
     * Inputs of the chosen type schema after populateAssetSchema drops read-only image inputs that
     * have no value. Adapter input rows and choice-spinner tags index into this list.
     */
    private var inputArray: ArrayList<Map<String, Any>>? = null

    /**
     * One {"value": schema key, "display": display name} map per type schema, built once in
     * onCreate; it stays null when there is no configuration. Its size decides whether the type
     * spinner row exists.
     */
    private var availableTypes: ArrayList<Map<String, String>>? = null
    /**
     * Type explicitly chosen on this screen. populateAssetSchema ranks it above the asset's own
     * type, and duplicate and wrong-asset clear it so the type is derived again.
     */
    private var selectedType: String? = null

    /**
     * Organizations a super or admin user may assign, copied from AppDelegate after
     * setOrganizationsForUser reports back. The organization spinner's rows index into this list.
     */
    private var availableOrganizations: List<Map<String, Any>> = listOf()
    /**
     * Id sent as organizationId on save. For standard and leader users, saveAsset replaces it with
     * the user's own organization.
     */
    private var selectedOrganization: String? = null

    /**
     * Row index of this asset in the list that opened the screen, read from the intent, with -1
     * when absent. archiveAsset hands it to AppDelegate so that list can drop the row.
     */
    private var selectedIndex = -1
    /**
     * Create/Update label chosen in populateAssetSchema. It is kept so a failed save can restore
     * the text after the button was blanked to show the progress indicator.
     */
    private var buttonTitle: String? = null
    private var adapter: RecyclerViewAdapter? = null
    /**
     * Becomes true once the organization list arrives non-empty. Until then the organization row
     * shows the asset's organization name read-only, with its spinner disabled.
     */
    private var ownerOrgIsEnabled: Boolean = false
    /**
     * Current check-outs of this asset. Each map is read with the keys id (String), quantity
     * (Int), createdAt (Date) and personnel (a map with name). Check-in removes entries and a
     * check-out result appends one; each change is mirrored to assetData["groups"].
     */
    private var assetGroups: ArrayList<Map<String, Any>> = arrayListOf()
    /**
     * Passed as the "mode" extra to AssetActivityActivity: "history" from the options menu and
     * "activity" from the check-in/out row.
     */
    private var activityMode: String? = null
    /**
     * Written only by archiveAsset, with selectedIndex; AppDelegate receives the same index
     * directly.
     */
    private var shouldRemoveAssetRow: Int = -1
    /**
     * Footer delete-button text; populateAssetSchema replaces it with "Delete" plus the type's
     * display name.
     */
    private var deleteTitle: String = "Delete Asset"
    /**
     * Label for the owner row. populateAssetSchema resets it to this default, then takes
     * custom_owner_field from the type schema when one is present.
     */
    private var customOwnerField = "Scanned by"
    /**
     * When true, back() asks for confirmation before leaving. A successful save and a confirmed
     * archive set it false so they leave without the prompt.
     */
    private var shouldAlert = true

    // Caches bitmaps loaded in the background, keyed by URL
    internal var imageCache: LruCache<String, Bitmap> = LruCache(5)

    /**
     * Reads the intent, binds views and click handlers, and builds availableTypes from the
     * configuration. It then either starts a fetch behind the loading view or builds the form
     * immediately.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_asset)

        // Get asset data passed to this activity
        val scIntent = intent
        selectedIndex = scIntent.getIntExtra("selectedIndex", -1)
        // The cast requires the caller to have put a HashMap under the "assetData" extra.
        assetData = scIntent.getSerializableExtra("assetData") as HashMap<String, Any?>

        bgView = findViewById(R.id.bg_view)
        navigationBar = findViewById(R.id.navigation_bar)
        loadingView = findViewById(R.id.loading_view)
        backButtonContainer = findViewById(R.id.back_button_container)
        titleLabel = findViewById(R.id.title_label)
        loadingLabel = findViewById(R.id.loading_label)
        saveButton = findViewById(R.id.save_button)
        optionsButton = findViewById(R.id.options_button)
        backButton = findViewById(R.id.back_button)
        backIcon = findViewById(R.id.back_icon)
        progressIndicator = findViewById(R.id.progress_indicator)
        loadingProgressIndicator = findViewById(R.id.loading_progress_indicator)
        recyclerView = findViewById(R.id.recycler_view)
        // All four views route to onClick, which dispatches on the view id.
        saveButton?.setOnClickListener(this)
        optionsButton?.setOnClickListener(this)
        backButton?.setOnClickListener(this)
        bgView?.setOnClickListener(this)

        // Get user role
        userRole = AppDelegate.instance.userRole

        // Set up available asset types
        val configuration = AppDelegate.instance.configuration
        // The adapter and textFieldDidChange expect availableTypes to be non-null, and only this
        // block creates it, when a configuration exists.
        if (configuration != null) {
            availableTypes = arrayListOf()
            val scan = configuration["scan"]!!
            val typeSchemas = scan.get("type_schemas") as Map<*, *>
            // The list follows the iteration order of the type_schemas map, not the sorted key
            // order that populateAssetSchema uses for its fallback type. Example: {"tool":
            // {display: "Tool"}} becomes [{"value": "tool", "display": "Tool"}].
            for ((key, value) in typeSchemas) {
                val objectDict = hashMapOf<String, String>()
                objectDict["value"] = key as String
                val data = value as Map<*, *>
                objectDict["display"] = data["display"] as String
                availableTypes?.add(objectDict)
            }
        }

        // Set up activity based on parameters passed
        titleLabel?.text = ""

        // An asset with an id that is not marked isNew is a stored one: its full record is fetched
        // while the loading view covers the screen and the options button stays hidden. Anything
        // else, including an isNew asset that already has an id, is built from the passed map at
        // once.
        val isNew: Boolean? = assetData.get("isNew") as? Boolean
        if (assetData.get("id") != null && isNew != true) {
            isLoading = true
            loadingView?.visibility = View.VISIBLE
            optionsButton?.visibility = View.GONE
            fetchAssetData()
        }
        else {
            setUpAssetSchema()
        }
    }

    /**
     * Dispatches by view id; bg_view is the background behind the list.
     */
    override fun onClick(v: View) {
        when (v.id) {
            R.id.save_button -> saveAsset()
            R.id.options_button -> handleAssetOptions()
            R.id.back_button -> back()
            R.id.bg_view -> areaTapped()
        }
    }

    /**
     * Fetches the stored asset by the String id in assetData and swaps in the response as a fresh
     * HashMap; a null response keeps the map from the intent. Either way the form is then built by
     * setUpAssetSchema, posted to the UI thread because it touches views. If the id is not a
     * String, no fetch starts.
     */
    private fun fetchAssetData() {
        val assetId: String? = assetData["id"] as? String
        assetId?.let {
            WebUtilities.fetchAssetWithId(this, it, onFetched = { responseObject: Map<String, Any>? ->
                responseObject?.let { response ->
                    assetData = HashMap(response)
                }
                isLoading = false
                runOnUiThread {
                    setUpAssetSchema()
                }
            })
        }
    }

    /**
     * Decides whether the options button shows, builds the schema state, starts the organization
     * and personnel lookups, and finally installs a new adapter. It runs from onCreate or after
     * the fetch.
     */
    private fun setUpAssetSchema() {
        // Set up options button
        val isNew: Boolean? = assetData["isNew"] as? Boolean
        // A missing id or an isNew flag both mean there is no stored version yet, so the menu with
        // duplicate, history and wrong-asset is hidden.
        if (assetData.get("id") == null) {
            assetIsNew = true
            optionsButton?.visibility = View.GONE
        }
        else if (isNew == true) {
            assetIsNew = true
            optionsButton?.visibility = View.GONE
        }
        else {
            optionsButton?.visibility = View.VISIBLE
        }

        // Set up schema
        loadingView?.visibility = View.GONE
        // Must run before the personnel check below, because it replaces checkInOutEnabled with
        // the chosen type's track_check_in_out_status.
        populateAssetSchema()

        // If we're a super or admin, check if we should display organization name and get list of available organizations
        if (userRole == "super" || userRole == "admin") {
            // Only super and admin users get the organization list. When it comes back non-empty,
            // the spinner is enabled, a missing selection defaults to the first organization, and
            // only the organization row, which sits at numberOfRowsInTable() - 2, is redrawn.
            WebUtilities.setOrganizationsForUser(this, onUpdate = { success: Boolean ->
                availableOrganizations = AppDelegate.instance.platformOrganizations
                if (availableOrganizations.isNotEmpty()) {
                    ownerOrgIsEnabled = true
                    if (selectedOrganization == null) {
                        // Defaults to the first organization only when neither the asset nor an
                        // earlier choice set one.
                        selectedOrganization = availableOrganizations[0]["id"] as? String
                    }
                    // If the adapter has not been created yet, the notify is skipped; the adapter
                    // built at the end of this method reads ownerOrgIsEnabled when it binds.
                    adapter?.let { innerAdapter ->
                        innerAdapter.notifyItemChanged(innerAdapter.numberOfRowsInTable() - 2)
                    }
                }
            })
        }

        // Populate available personnel if we have check in enabled and don't already have it
        if (checkInOutEnabled) {
            // Fetches personnel with no keyword only when AppDelegate has none cached, so a list
            // that is already there is not fetched again.
            val availablePersonnel = AppDelegate.instance.availablePersonnel
            if (availablePersonnel.isNullOrEmpty()) {
                updatePersonnel(null)
            }
        }

        // A new adapter is created here, and its row count and view types are all computed from
        // the activity fields set above.
        val linearLayoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        recyclerView?.layoutManager = linearLayoutManager
        adapter = RecyclerViewAdapter()
        recyclerView?.adapter = adapter
    }

    /**
     * Rebuilds all schema-dependent state from the configuration and assetData: the type to use,
     * the organization, inputArray, the stock, check-in/out and purchase flags, the owner label,
     * groups, user defaults for empty fields, the filtered inputs, objectId and the Create/Edit
     * titles. It runs again after a type change, a duplicate and a wrong-asset, so each flag is
     * reset before being read from the new schema. Without a configuration it does nothing.
     */
    private fun populateAssetSchema() {
        val user: ParseUser? = WebUtilities.getCurrentUser()

        // Get configuration
        val configuration = AppDelegate.instance.configuration
        if (configuration != null) {
            val features = configuration["features"]
            val scan = configuration["scan"]
            val typeSchemas = scan?.get("type_schemas") as Map<String, Map<String, Any>>
            // Type precedence is selectedType, then the asset's own type, then the user's
            // non-empty last_scanned_type, and last the alphabetically first schema key. Example:
            // keys tool and chair with none of the others set gives chair.
            val allTypes = typeSchemas.keys.sorted()
            var typeToUse: String = allTypes.first()
            val currentSelectedType = selectedType
            val assetType = assetData["type"] as? String
            if (currentSelectedType != null) {
                typeToUse = currentSelectedType
            } else if (assetType != null) {
                typeToUse = assetType
            }
            else if (user != null) {
                val userData = user["data"]
                if (userData is Map<*, *>) {
                    val lastScannedType = userData["last_scanned_type"]
                    if (lastScannedType is String && lastScannedType.isNotEmpty()) {
                        typeToUse = lastScannedType
                    }
                }
            }
            (assetData["organizationId"] as? String)?.let { organizationId ->
                selectedOrganization = organizationId
            }
            // The asset's own organizationId wins. Otherwise, once the organization list has
            // loaded, the first organization is preselected.
            if (selectedOrganization == null && ownerOrgIsEnabled) {
                selectedOrganization = availableOrganizations[0]["id"] as? String
            }

            // Build schema
            inputArray = typeSchemas[typeToUse]?.get("input") as? ArrayList<Map<String, Any>>
            // Records the choice so later rebuilds keep it. An asset with no type gets this one,
            // so saveAsset's type check passes.
            selectedType = typeToUse
            if (assetData["type"] == null) {
                assetData["type"] = typeToUse
            }

            // Set whether or not we should show stock level widget
            showStockLevelWidget = false
            (typeSchemas[typeToUse]?.get("show_stock_level_widget") as? Boolean)?.let { showStockLevelWidgetValue ->
                showStockLevelWidget = showStockLevelWidgetValue
            }

            // Set whether or not we have check in out enabled
            checkInOutEnabled = false
            (typeSchemas[typeToUse]?.get("track_check_in_out_status") as? Boolean)?.let { checkInOutEnabledValue ->
                checkInOutEnabled = checkInOutEnabledValue
            }

            // Set whether or not we should show the purchase option
            showPurchaseOption = false
            // The purchase option is considered only for assets that already exist;
            // handlePurchaseAsset does nothing without an id.
            if (!assetIsNew) {
                (features?.get("show_purchase_option") as? Boolean)?.let { showPurchaseOptionValue ->
                    showPurchaseOption = showPurchaseOptionValue
                }
            }

            // Check to see if we're displaying a custom user field
            customOwnerField = "Scanned by"
            (typeSchemas[typeToUse]?.get("custom_owner_field") as? String)?.let { newCustomOwnerField ->
                customOwnerField = newCustomOwnerField
            }

            // Populate asset groups if we are tracking check in out
            if (checkInOutEnabled) {
                (assetData["groups"] as? List<*>)?.let { groups ->
                    assetGroups = groups as ArrayList<Map<String, Any>>
                }
            }

            // Get asset field data
            var typeData = assetData["data"] as? HashMap<String, Any?>
            // A missing or non-HashMap data entry is replaced by an empty map, which is stored
            // back below. The write paths cast assetData["data"] to HashMap.
            if (typeData == null) {
                typeData = hashMapOf()
            }

            // Set user defaults
            if (user != null) {
                // Fills empty top-level fields from the signed-in user. Only ref[0] is checked and
                // written, so a default lands on the first key of the path. lastName, email and
                // firstName come from the user object itself; any other user_default name is
                // looked up in the user's data map. Example: ref ["owner"] with user_default
                // "email" and no existing owner sets data["owner"] to the user's email.
                for (inputItem in inputArray!!) {
                    val ref = inputItem["ref"] as? List<*>
                    if (ref != null && ref.count() >= 1) {
                        val userDefault = inputItem["user_default"] as? String
                        if (userDefault != null) {
                            if (typeData[ref[0]] == null) {
                                if (userDefault == "lastName" || userDefault == "email" || userDefault == "firstName") {
                                    if (user[userDefault] != null) {
                                        typeData[ref[0] as String] = user[userDefault]
                                    }
                                }
                                else {
                                    val userData = user["data"] as Map<String, Any>
                                    if (userData[userDefault] != null) {
                                        typeData[ref[0] as String] = (user["data"] as Map<String, Any>)[userDefault]
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // Set updated type data
            assetData["data"] = typeData

            // Remove invalid fields
            val updatedinputArray = arrayListOf<Map<String, Any>>()
            // Builds the same display string the adapter shows for each input, to decide whether
            // to keep the input. A read-only image input whose value is empty is dropped; every
            // other input is kept. Example: a non-editable image whose ref points to a missing key
            // is removed, so no empty image row appears.
            for ((index, inputItem) in inputArray!!.withIndex()) {
                val type = inputItem["type"] as String
                val isEditable = inputItem["editable"] as Boolean
                var currentTypeData = assetData["data"] as Map<Any, Any>
                val ref = inputItem["ref"] as List<*>
                var value = ""
                // Walks the ref path: a map descends one level, a string becomes the value, and a
                // list is joined with ", ". Example: ref ["specs", "color"] over {"specs":
                // {"color": "red"}} yields "red", and a list [a, b] yields "a, b".
                for (refValue in ref) {
                    val data = currentTypeData[refValue]
                    if (data is List<*>) {
                        for (i in data.indices) {
                            if (i != 0) {
                                value += ", "
                            }
                            value += data[i]
                        }
                    }
                    else if (data is String) {
                        value = data
                    }
                    else if (data is Map<*, *>) {
                        currentTypeData = data as Map<Any, Any>
                    }
                }
                if (type != "image" || value != "" || isEditable) {
                    updatedinputArray.add(inputArray!![index])
                }
            }
            inputArray = updatedinputArray

            // Set asset id
            assetData["id"]?.let { assetId ->
                assetData["objectId"] = assetId
            }

            // The display name is required for the chosen type, and it feeds the title, button and
            // delete labels.
            val display = typeSchemas[typeToUse]?.get("display") as String
            // A record counts as new unless it has an objectId and is not from the catalog; in
            // that case only its isNew flag decides. Example: source "catalog" with an objectId
            // still shows Create, while a stored asset without isNew shows Edit and Update.
            // objectId is copied from id just above, so handleDuplicateAsset clears both to switch
            // the screen to Create.
            val shouldCreateAsset: Boolean = if (assetData["objectId"] != null && assetData["source"] != "catalog") {
                assetData["isNew"] as? Boolean == true
            } else true

            // Set title
            if (shouldCreateAsset) {
                titleLabel?.text = "Create $display"
                buttonTitle = "Create $display"
                deleteTitle = "Delete $display"
            }
            else {
                titleLabel?.text = "Edit $display"
                buttonTitle = "Update $display"
                deleteTitle = "Delete $display"
            }
            saveButton?.text = buttonTitle
        }
    }

    /**
     * Checks the identifier and type, then locks the buttons and shows progress while a copy of
     * assetData is sent. On success it records the last asset and type and leaves after two
     * seconds. On failure it alerts and restores the buttons.
     */
    private fun saveAsset() {
        hideKeyboard()
        currentFocus?.clearFocus()

        val applicationName = resources.getString(R.string.app_name)

        // Null and an empty string both count as missing. The identifier is checked first, so only
        // one alert shows.
        if (assetData["identifier"] == null || assetData["identifier"] == "") {
            displayGeneralAlert(this, applicationName, "Please Enter an Asset Identifier.")
        }
        else if (assetData["type"] == null || assetData["type"] == "") {
            displayGeneralAlert(this, applicationName, "Please Select an Asset Type.")
        }
        else {
            // The buttons stay disabled during the request so a second tap cannot send another
            // save. Only the failure path re-enables them, because success leaves the screen.
            saveButton?.isEnabled = false
            backButton?.isEnabled = false
            optionsButton?.isEnabled = false
            saveButton?.text = ""
            progressIndicator?.visibility = View.VISIBLE
            // A shallow copy: its top-level keys change for the request without touching
            // assetData, while nested maps such as the field data are shared. The field data is
            // sent under "assetData", and "data" is set to null.
            val selectedAssetData: HashMap<String, Any?> = HashMap(this.assetData)
            selectedAssetData["assetData"] = selectedAssetData["data"]
            selectedAssetData["data"] = null

            // Get user organizations
            val userOrganizations = AppDelegate.instance.getUserOrganizations()
            // Standard and leader users save into the organization AppDelegate lists as theirs,
            // whenever there is one, in place of selectedOrganization. Other roles keep the
            // spinner's choice.
            if (userRole == "standard" || userRole == "leader") {
                val organization = userOrganizations["organization"]
                if (organization != null) {
                    selectedOrganization = organization["id"]
                }
            }
            // organizationId is added only when an organization is known; otherwise the copy keeps
            // whatever assetData had under that key.
            selectedOrganization?.let { selectedAssetData["organizationId"] = it }

            WebUtilities.saveAssetWithParameters(this, selectedAssetData, onSuccess = { success: Boolean ->
                if (success) {
                    // Set last scanned asset
                    val identifier = assetData["identifier"] as? String
                    if (identifier != null) {
                        // A comma-separated identifier keeps only its first part. Example:
                        // "A-1,A-2" becomes "A-1".
                        val identifiers = identifier.split(",")
                        AppDelegate.instance.lastScannedAsset = identifiers.first()
                    }

                    // Update user data with last scanned type
                    val user = WebUtilities.getCurrentUser()
                    if (user != null) {
                        // Stores the saved type in the user's data map so populateAssetSchema can
                        // preselect it for the next new asset.
                        val userData = user["data"] as HashMap<String, Any?>
                        userData["last_scanned_type"] = assetData["type"]
                        user.put("data", userData)
                    }

                    progressIndicator?.visibility = View.INVISIBLE
                    saveButton?.text = "Successfully Saved"
                    // After two seconds showing "Successfully Saved", the asset library is flagged
                    // for refresh and the screen closes. shouldAlert is cleared first so back()
                    // skips its confirmation dialog.
                    val handler = Handler()
                    handler.postDelayed({
                        AppDelegate.instance.setShouldUpdateAssetLibrary(true)
                        shouldAlert = false
                        this.back()
                    }, 2000)
                }
                else {
                    displayGeneralAlert(this, "Whoops!", "We're Having Trouble Saving Your Asset. Please Try Again.")
                    saveButton?.isEnabled = true
                    backButton?.isEnabled = true
                    optionsButton?.isEnabled = true
                    progressIndicator?.visibility = View.INVISIBLE
                    saveButton?.text = buttonTitle
                }
            })
        }
    }

    /**
     * Asks for confirmation, then requests archiving of the asset id without waiting for the
     * result. It tells AppDelegate which list row to remove and closes without the back
     * confirmation. An asset without a String id only gets the row removal and the close.
     */
    internal fun archiveAsset() {
        hideKeyboard()
        currentFocus?.clearFocus()

        // Dialog
        val builder = AlertDialog.Builder(this)
            .setCancelable(true)
        builder.setTitle("Remove Asset?")
            .setMessage("Are You Sure You Want To Remove This Asset?")
            .setPositiveButton("Remove") { dialog, which ->
                (assetData["id"] as? String)?.let { assetId ->
                    WebUtilities.archiveAssetsWithParameters(this, arrayListOf(assetId), onArchived = { })
                }
                shouldRemoveAssetRow = selectedIndex
                AppDelegate.instance.setShouldRemoveRowAssetLibrary(selectedIndex)
                shouldAlert = false
                this.back()
            }
            .setNegativeButton("Cancel") { dialog, which ->
                dialog.cancel()
            }
        val dialog = builder.create()
        dialog.show()
    }

    /**
     * Offers duplicate, history, wrong-asset and cancel. The tapped item is matched by its text,
     * so the four resource strings must differ from one another.
     */
    private fun handleAssetOptions() {
        val options = arrayOf<CharSequence>(resources.getString(R.string.asset_options_duplicate), resources.getString(R.string.asset_options_asset_history), resources.getString(
            R.string.asset_options_wrong_asset), resources.getString(R.string.general_cancel))

        // Dialog
        val builder = AlertDialog.Builder(this)
        builder.setTitle(resources.getString(R.string.asset_options_title))
        // Each tap is compared with the resource strings in turn; Cancel dismisses the dialog, and
        // each of the other three runs its handler.
        builder.setItems(options) { dialog: DialogInterface, item: Int ->
            if (options[item] == resources.getString(R.string.asset_options_duplicate)) {
                this.handleDuplicateAsset()
            }
            else if (options[item] == resources.getString(R.string.asset_options_asset_history)) {
                this.handleAssetHistory()
            }
            else if (options[item] == resources.getString(R.string.asset_options_wrong_asset)) {
                this.handleWrongAsset()
            }
            else if (options[item] == resources.getString(R.string.general_cancel)) {
                dialog.dismiss()
            }
        }
        builder.show()
    }

    /**
     * Turns the current screen into a new asset with the same field data: ids are cleared, type
     * and organization are derived again, and the form is rebuilt. Nothing is sent until the user
     * saves.
     */
    private fun handleDuplicateAsset() {
        val builder = AlertDialog.Builder(this)
            .setCancelable(true)
        val applicationName = resources.getString(R.string.app_name)
        builder.setTitle(applicationName)
            .setMessage("Are You Sure You Want to Duplicate this Asset?")
            .setPositiveButton("Yes") { dialog, which ->
                optionsButton?.visibility = View.INVISIBLE
                // assetIsNew must be set before populateAssetSchema so the purchase option is
                // turned off for the copy.
                assetIsNew = true
                selectedType = null
                selectedOrganization = null
                // Clearing both keys makes populateAssetSchema see no objectId, so the title
                // switches to Create, and the copy that saveAsset sends carries a null id.
                assetData["id"] = null
                assetData["objectId"] = null
                // All rows are refreshed because populateAssetSchema may change the flags, the
                // inputs and with them the row count.
                populateAssetSchema()
                adapter?.notifyDataSetChanged()
            }
            .setNegativeButton("No") { dialog, which ->
                dialog.cancel()
            }
        val dialog = builder.create()
        dialog.show()
    }

    /**
     * Starts a new asset that keeps only the identifier and the type. All field data, ids and
     * check-out groups are dropped before the rebuild. Both kept keys are expected to hold
     * Strings.
     */
    private fun handleWrongAsset() {
        val builder = AlertDialog.Builder(this)
            .setCancelable(true)
        val applicationName = resources.getString(R.string.app_name)
        builder.setTitle(applicationName)
            .setMessage("Are You Sure You Want to Create a New Asset with this Identifier?")
            .setPositiveButton("Yes") { dialog, which ->
                optionsButton?.visibility = View.INVISIBLE
                assetIsNew = true
                selectedType = null
                selectedOrganization = null
                val identifier = assetData["identifier"] as String
                val type = assetData["type"] as String
                val tempData = hashMapOf<String, Any?>()
                tempData["identifier"] = identifier
                tempData["type"] = type
                assetData = tempData
                // Groups are cleared separately because populateAssetSchema reassigns them only
                // when the data has a groups list.
                assetGroups = arrayListOf()
                populateAssetSchema()
                adapter?.notifyDataSetChanged()
            }
            .setNegativeButton("No") { dialog, which ->
                dialog.cancel()
            }
        val dialog = builder.create()
        dialog.show()
    }

    /**
     * Opens AssetActivityActivity in history mode with the whole asset map, which must be
     * Serializable to travel in the intent.
     */
    private fun handleAssetHistory() {
        activityMode = "history"
        val transitionIntent = Intent(applicationContext,
            AssetActivityActivity::class.java)
        transitionIntent.putExtra("mode", activityMode)
        transitionIntent.putExtra("assetData", assetData)
        startActivity(transitionIntent)
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)
    }

    /**
     * Requests personnel for the given keyword (null from setUpAssetSchema) with 0 as the third
     * argument; the results go to UpdatePersonnelCallback.
     */
    private fun updatePersonnel(keyword: String?) {
        WebUtilities.fetchPersonnelForAssignment(this, keyword, 0, onFetched = UpdatePersonnelCallback)
    }

    /**
     * Applies a step to each quantity input. It reads the value string along the ref path (default
     * "0"), parses it, adds 1 or subtracts 1 without going below zero, writes the number back as a
     * string and redraws the whole list. Any delta other than 1 or -1 rewrites the parsed value
     * unchanged.
     */
    fun incrementStockLevel(delta: Int) {
        // Update quantity
        for (inputItem in inputArray!!) {
            val type = inputItem["type"] as String
            var ref = inputItem["ref"] as List<String>
            if (type == "quantity") {
                var currentTypeData = assetData["data"] as Map<String, *>
                var value = "0"
                for (refValue in ref) {
                    val data = currentTypeData[refValue]
                    if (data is String) {
                        value = data
                    }
                    else if (data is Map<*, *>) {
                        currentTypeData = data as Map<String, *>
                    }
                }
                var quantity = 0
                // An empty or non-numeric value keeps quantity at 0. Example: "abc" with delta 1
                // becomes "1".
                try {
                    quantity = value.toInt()
                }
                catch (e: Exception) {
                }

                // Example: "3" with -1 becomes "2", while "0" with -1 stays "0".
                if (delta == -1 && quantity - 1 >= 0) {
                    quantity -= 1
                }
                else if (delta == 1) {
                    quantity += 1
                }

                // Update type data
                var tempTypeData = assetData["data"] as HashMap<String, Any>
                // Walks to the parent map of the last ref key and creates empty maps for missing
                // levels. Those maps are declared String to String, but type arguments are erased
                // at runtime, so the later cast to HashMap<String, Any> succeeds.
                if (ref.count() > 1) {
                    for (i in 0..ref.count()-2) {
                        if (tempTypeData[ref[i]] == null) {
                            tempTypeData[ref[i]] = hashMapOf<String, String>()
                        }
                        tempTypeData = tempTypeData[ref[i]] as HashMap<String, Any>
                    }
                }
                tempTypeData[ref[ref.count()-1]] = quantity.toString()
                var typeData = tempTypeData

                // Re-links each level bottom-up so the root data map ends up in typeData. Example
                // with ref [a, b, c]: c is set inside data[a][b], then data[a][b] is set to that
                // map, then data[a] is set to data[a], leaving typeData as the root. A single-key
                // ref skips this loop, and typeData is already the root.
                for (index in 1..ref.count()-1) {
                    ref = ref.dropLast(1)
                    tempTypeData = assetData["data"] as HashMap<String, Any>
                    if (ref.count() > 1) {
                        for (i in 0..ref.count()-2) {
                            if (tempTypeData[ref[i]] == null) {
                                tempTypeData[ref[i]] = hashMapOf<String, String>()
                            }
                            tempTypeData = tempTypeData[ref[i]] as HashMap<String, Any>
                        }
                    }
                    tempTypeData[ref[ref.count()-1]] = typeData
                    typeData = tempTypeData
                }

                assetData["data"] = typeData
                adapter?.notifyDataSetChanged()
            }
        }
    }

    /**
     * Opens the check-out screen for a result. It passes the type's display name, the asset id
     * when it is a String, and how many units are still free.
     */
    fun handleCheckOut() {
        // Get asset type
        var assetTypeString = "Asset"
        val configuration = AppDelegate.instance.configuration
        if (configuration != null) {
            val scan = configuration["scan"]!!
            val typeSchemas = scan.get("type_schemas") as Map<String, Any>
            // The display name of selectedType's schema replaces the "Asset" default.
            val selectedTypeObject = typeSchemas.get(selectedType) as Map<String, Any>
            assetTypeString = selectedTypeObject["display"] as String
        }

        // Get asset id
        val assetId: String? = assetData["id"] as? String

        // Segue
        val transitionIntent = Intent(this,
            AssetCheckOutActivity::class.java)
        transitionIntent.putExtra("assetTypeString", assetTypeString)
        assetId?.let { transitionIntent.putExtra("assetId", it) }

        // Pass available quantity to segue
        var availableQuantity = assetData["quantity"] as? Int
        // Free quantity is the asset's Int quantity minus each group's quantity, floored at 0.
        // Example: 10 with groups of 3 and 4 gives 3, and 10 with 6 and 7 gives 0. If quantity is
        // missing or not an Int, no availableQuantity extra is sent.
        if (availableQuantity != null) {
            for (group in assetGroups) {
                val groupQuantity = group["quantity"] as? Int
                if (groupQuantity != null) {
                    availableQuantity -= groupQuantity
                }
            }
            if (availableQuantity < 0) {
                availableQuantity = 0
            }

            transitionIntent.putExtra("availableQuantity", availableQuantity)
        }
        startActivityForResult(
            transitionIntent, CHECK_OUT_CODE)
        overridePendingTransition(R.anim.slide_up, R.anim.no_animation)
    }

    /**
     * Confirms before checking in the group with groupId. The dialog cannot be dismissed with the
     * back key or an outside tap, so only Check In or Cancel closes it.
     */
    fun handleCheckIn(groupId: String) {
        // Get asset type
        var assetTypeString = "Asset"
        val configuration = AppDelegate.instance.configuration
        if (configuration != null) {
            val scan = configuration["scan"]!!
            val typeSchemas = scan.get("type_schemas") as Map<String, Any>
            val selectedTypeObject = typeSchemas.get(selectedType) as Map<String, Any>
            assetTypeString = selectedTypeObject["display"] as String
        }

        // Dialog
        val builder = AlertDialog.Builder(this)
            .setCancelable(false)
        builder.setTitle("Check In $assetTypeString")
        builder.setMessage("Are You Ready To Check In Your $assetTypeString?")
        builder.setPositiveButton("Check In") { dialog, which ->
            this.performCheckIn(assetTypeString, groupId)
        }
        builder.setNegativeButton("Cancel") { dialog, which ->
            dialog.cancel()
        }
        val dialog = builder.create()
        dialog.show()
    }

    /**
     * Sends the check-in. For a non-null response, groups whose id equals the response's id are
     * removed, the change is copied into assetData["groups"] and the list is redrawn. A null
     * response shows an error alert. Nothing is sent when the asset has no String id.
     */
    private fun performCheckIn(assetTypeString: String, group: String) {
        val assetId: String? = assetData["id"] as? String
        assetId?.let {
            WebUtilities.checkInAsset(this, it, group, onCheckIn = { responseObject: HashMap<String, *>? ->
                if (responseObject != null) {
                    val responseAsset = responseObject["id"] as? String
                    responseAsset?.let { assetIdToRemove ->
                        assetGroups = ArrayList(assetGroups.filter {
                            // filter returns a read-only list, so it is wrapped in ArrayList to
                            // keep assetGroups appendable for onActivityResult.
                            it["id"] as String != assetIdToRemove
                        })
                        assetData["groups"] = assetGroups
                        adapter?.notifyDataSetChanged()
                    }
                }
                else {
                    displayGeneralAlert(this, "Check In $assetTypeString", "We're Having Trouble Checking In Your $assetTypeString. Please Try Again.")
                }
            })
        }
    }

    /**
     * Same transition as handleAssetHistory, but with mode "activity".
     */
    fun handleCheckInActivity() {
        activityMode = "activity"
        val transitionIntent = Intent(applicationContext,
            AssetActivityActivity::class.java)
        transitionIntent.putExtra("mode", activityMode)
        transitionIntent.putExtra("assetData", assetData)
        startActivity(transitionIntent)
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)
    }

    /**
     * Adds one unit of this asset to the cart and opens the cart on success. A null or false
     * result counts as failure and shows an alert. Nothing happens without a String id.
     */
    internal fun handlePurchaseAsset() {
        // Get asset id
        val assetId: String? = this.assetData["id"] as? String

        assetId?.let {
            val assets = arrayListOf<HashMap<String, Any?>>()
            assets.add(hashMapOf(
                "id" to it,
                "quantity" to 1,
                "action" to "add"
            ))
            WebUtilities.updateCart(this, assets, onCartUpdated = { success: Boolean? ->
                if (success != null && success) {
                    // Segue to cart
                    val transitionIntent = Intent(this,
                        CartActivity::class.java)
                    startActivity(transitionIntent)
                    overridePendingTransition(R.anim.slide_up, R.anim.no_animation)
                }
                else {
                    displayGeneralAlert(this, "Whoops!", "We're Having Trouble Adding This Asset To Your Cart. Please Try Again.")
                }
            })
        }
    }

    /**
     * Writes a text field's content back into assetData. position is the adapter row: the row
     * equal to checkInOutRows is the identifier, and rows after it map to inputArray once the
     * identifier, type and owner rows (typeRows) and the rows above the identifier are subtracted.
     * This arithmetic must match the row layout in setupEnumerateView.
     */
    internal fun textFieldDidChange(field: EditText, position: Int) {
        val shouldShowOwner: Boolean = userRole == "leader" || userRole == "super" || userRole == "admin"
        val shouldShowOwnerBool: Boolean = shouldShowOwner && assetData["user"] != null
        availableTypes!!.let { types ->
            var typeRows = if (types.count() > 1) 2 else 1
            // typeRows mirrors the adapter's offset: 1 for the identifier, 1 more for the type
            // spinner when there are several types, and 1 more for the owner row. Example: 3
            // types, owner shown, widget and check-in/out on, no purchase gives typeRows 3 and
            // checkInOutRows 2, so row 2 is the identifier and row 5 is inputArray[0].
            if (shouldShowOwnerBool) { typeRows += 1 }
            val widgetRows = if (showStockLevelWidget) 1 else 0
            var checkInOutRows = widgetRows
            if (showPurchaseOption) { checkInOutRows += 1 }
            if (checkInOutEnabled) { checkInOutRows += 1 }
            if (position == checkInOutRows) {
                assetData["identifier"] = field.text.toString()
            }
            else {
                // Rows outside inputArray, such as the owner row, the organization row or the
                // footer, fall through with no change.
                val inputIndex = position - typeRows - checkInOutRows
                if (inputIndex < inputArray!!.count() && inputIndex >= 0) {
                    val inputItem = inputArray!![position - typeRows - checkInOutRows]
                    val type = inputItem["type"] as String
                    var ref = inputItem["ref"] as List<String>
                    val isEditable = inputItem["editable"] as Boolean
                    // Read-only inputs are ignored even when their field reports a change.
                    if (isEditable) {
                        val value: String = field.text.toString()
                        var typeArray: ArrayList<String>? = null
                        // Array inputs are split on commas and each part is trimmed. Example:
                        // "red, blue ,green" becomes [red, blue, green].
                        if (type == "array") {
                            typeArray = ArrayList(value.split(","))
                            for (i in 0..typeArray.count() - 1) {
                                typeArray[i] = typeArray[i].trim()
                            }
                        }

                        // Update type data
                        var tempTypeData: HashMap<String, Any> = assetData["data"] as HashMap<String, Any>
                        if (ref.count() > 1) {
                            for (i in 0..ref.count() - 2) {
                                if (tempTypeData[ref[i]] == null) {
                                    tempTypeData[ref[i]] = hashMapOf<String, String>()
                                }
                                tempTypeData = tempTypeData[ref[i]] as HashMap<String, Any>
                            }
                        }
                        // An array input stores the list, and any other input stores the raw
                        // string, numeric types included.
                        typeArray?.also { typeArray ->
                            tempTypeData[ref[ref.count() - 1]] = typeArray
                        } ?: kotlin.run {
                            tempTypeData[ref[ref.count() - 1]] = value
                        }
                        var typeData = tempTypeData

                        // Same bottom-up re-linking as in incrementStockLevel, leaving the root
                        // data map in typeData.
                        for (index in 1..ref.count() - 1) {
                            ref = ref.dropLast(1)
                            tempTypeData = assetData["data"] as HashMap<String, Any>
                            if (ref.count() > 1) {
                                for (i in 0..ref.count() - 2) {
                                    if (tempTypeData[ref[i]] == null) {
                                        tempTypeData[ref[i]] = hashMapOf<String, String>()
                                    }
                                    tempTypeData = tempTypeData[ref[i]] as HashMap<String, Any>
                                }
                            }
                            tempTypeData[ref[ref.count() - 1]] = typeData
                            typeData = tempTypeData
                        }

                        assetData["data"] = typeData
                        // A quantity edit redraws only the stock widget, row widgetRows - 1, which
                        // is row 0 when the widget is shown.
                        if (type == "quantity" && showStockLevelWidget) {
                            adapter?.notifyItemChanged(widgetRows - 1)
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles the list's spinners, told apart by tag: -2 is the organization spinner, -1 the type
     * spinner, and any other tag is the inputArray index of a choice input. row is the selected
     * spinner row.
     */
    internal fun spinnerSelectionDidChange(position: Int, tag: Int, parent: AdapterView<*>, view: View, row: Int, id: Long) {
        if (tag == -2) {
            selectedOrganization = availableOrganizations[row]["id"] as? String
            assetData["organizationId"] = selectedOrganization
        }
        else if (tag == -1) {
            // A type change rebuilds the schema and redraws all rows, because the inputs, the
            // flags and the row count depend on the type.
            selectedType = availableTypes!![row]["value"]
            assetData["type"] = selectedType
            populateAssetSchema()
            adapter?.notifyDataSetChanged()
        }
        else {
            val inputItem = inputArray!![tag]
            var choice = ""
            // Row 0 is the placeholder and stores an empty string; row n stores the id of
            // choices[n - 1]. Example: choices [a, b] with row 2 stores b's id.
            if (row > 0) {
                val choices = inputItem["choices"] as? ArrayList<Map<String, Any>>
                if (choices != null) {
                    choice = choices[row - 1]["id"] as String? ?: ""
                }
            }
            val type = inputItem["type"] as String
            var ref = inputItem["ref"] as List<String>
            val isEditable = inputItem["editable"] as Boolean

            // Only editable choice inputs are written, and no row is redrawn here.
            if (isEditable && type == "choice") {

                // Update type data
                var tempTypeData = assetData["data"] as HashMap<String, Any>
                if (ref.count() > 1) {
                    for (i in 0..ref.count() - 2) {
                        if (tempTypeData[ref[i]] == null) {
                            tempTypeData[ref[i]] = hashMapOf<String, String>()
                        }
                        tempTypeData = tempTypeData[ref[i]] as HashMap<String, Any>
                    }
                }
                tempTypeData[ref[ref.count() - 1]] = choice
                var typeData = tempTypeData

                for (index in 1..ref.count() - 1) {
                    ref = ref.dropLast(1)
                    tempTypeData = assetData["data"] as HashMap<String, Any>
                    if (ref.count() > 1) {
                        for (i in 0..ref.count() - 2) {
                            if (tempTypeData[ref[i]] == null) {
                                tempTypeData[ref[i]] = hashMapOf<String, String>()
                            }
                            tempTypeData = tempTypeData[ref[i]] as HashMap<String, Any>
                        }
                    }
                    tempTypeData[ref[ref.count() - 1]] = typeData
                    typeData = tempTypeData
                }
                assetData["data"] = typeData
            }
        }
    }

    /**
     * Leaves the screen, asking first unless shouldAlert was cleared. On confirmation, an asset
     * marked isNew that has a String id is first sent to removeTemporaryAssetsWithParameters. Both
     * paths use the same slide-down exit.
     */
    override fun back() {
        if (shouldAlert) {
            val builder = AlertDialog.Builder(this)
                .setCancelable(true)
            val applicationName = resources.getString(R.string.app_name)
            builder.setTitle(applicationName)
                .setMessage("Are You Sure You Want To Cancel Editing This Asset?")
                .setPositiveButton("Yes") { dialog, which ->
                    val isNew: Boolean? = assetData["isNew"] as? Boolean
                    // The removal request is not awaited; the screen closes right after it is
                    // sent.
                    if (isNew != null && isNew == true) {
                        val assetId: String? = assetData["id"] as? String
                        assetId?.let {
                            WebUtilities.removeTemporaryAssetsWithParameters(this, arrayListOf(assetId), onRemoved = { })
                        }
                    }
                    super.back()
                    overridePendingTransition(R.anim.no_animation, R.anim.slide_down)
                }
                .setNegativeButton("No") { dialog, which ->
                    dialog.cancel()
                }
            val dialog = builder.create()
            dialog.show()
        }
        else {
            super.back()
            overridePendingTransition(R.anim.no_animation, R.anim.slide_down)
        }
    }

    /**
     * Only a check-out result with code 1122 and a groupToUpdate map changes anything: the group
     * is appended, mirrored to assetData["groups"] and the list is redrawn.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            CHECK_OUT_CODE -> {
                if (resultCode == 1122) {
                    data?.let { outerData ->
                        val groupToUpdate = outerData.getSerializableExtra("groupToUpdate") as? Map<String, Any>
                        groupToUpdate?.let {
                            // After this, assetGroups and assetData["groups"] refer to the same
                            // list.
                            assetGroups.add(groupToUpdate)
                            assetData["groups"] = assetGroups
                            adapter?.notifyDataSetChanged()
                        }
                    }
                }
            }
        }
    }

    /**
     * Applies named theme colors to the views, then redraws the list so the row holders recolor
     * when they bind.
     */
    override fun setupColorsForView() {
        super.setupColorsForView()
        // statusBarColor exists only from API 21 (Lollipop), hence the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.statusBarColor = getColorWithName(this, "TableBackground")
        }
        bgView?.setBackgroundColor(getColorWithName(this, "TableBackground"))
        recyclerView?.setBackgroundColor(getColorWithName(this, "TableBackground"))
        loadingView?.setBackgroundColor(getColorWithName(this, "TableBackground"))
        titleLabel?.setTextColor(getColorWithName(this, "PrimaryText"))
        loadingLabel?.setTextColor(getColorWithName(this, "InstructionText"))
        backButtonContainer?.setCardBackgroundColor(getColorWithName(this, "White"))
        // mutate() gives each drawable its own state, so tinting it does not change other views
        // that share the same drawable resource.
        setColorFilter(backButtonContainer?.background?.mutate(), getColorWithName(this, "White"), null)
        setColorFilter(backIcon?.background?.mutate(), getColorWithName(this, "DarkGrey"), null)
        saveButton?.setBackgroundColor(getColorWithName(this, "BrandPrimary"))
        saveButton?.setTextColor(getColorWithName(this, "White"))
        optionsButton?.setTextColor(getColorWithName(this, "SecondaryButton"))
        setColorFilter(progressIndicator?.indeterminateDrawable?.mutate(), getColorWithName(this, "White"), null)
        setColorFilter(loadingProgressIndicator?.indeterminateDrawable?.mutate(), getColorWithName(this, "InstructionText"), null)
        adapter?.notifyDataSetChanged()
    }

    /**
     * Builds the list from the activity's state. setupEnumerateView serves two modes: with
     * enumerate true it returns a row's view type, otherwise it binds the holder for that row.
     * From the top, the rows are stock widget, purchase button, check-in/out, identifier, type
     * spinner, owner, the inputs, organization spinner and footer. The identifier and the footer
     * are always present; the others appear only when their condition holds.
     */
    inner class RecyclerViewAdapter : BaseRecyclerViewAdapter(this@AssetActivity) {
        /**
         * View type ids. They must stay distinct because onCreateViewHolder picks the layout by
         * this number.
         */
        private val CHECK_IN_OUT_VIEW = 0
        private val IMAGE_VIEW = 1
        private val FIELD_VIEW = 2
        private val FIELD_VIEW_NUMERIC = 3
        private val FIELD_VIEW_NUMERIC_DOUBLE = 4
        private val FIELD_SPINNER_VIEW = 5
        private val FOOTER_VIEW = 6
        private val ASSET_FOOTER_VIEW = 7
        private val STOCK_LEVEL_WIDGET = 8
        private val PURCHASE_OPTION = 9

        /**
         * The 2 covers the identifier row and the footer. Example: widget, purchase and
         * check-in/out shown, three types, an admin with an asset user, and four inputs gives 2 +
         * 1 + 1 + 1 + 1 + 1 + 1 + 4 = 12 rows.
         */
        fun numberOfRowsInTable(): Int {
            val shouldShowOwner: Boolean = userRole == "leader" || userRole == "super" || userRole == "admin"
            val shouldShowOwnerBool: Boolean = shouldShowOwner && assetData["user"] != null
            val typeViewCount = if (availableTypes!!.count() > 1) 1 else 0
            val userViewCount = if (shouldShowOwnerBool) 1 else 0
            val widgetCount = if (showStockLevelWidget) 1 else 0
            val purchaseOptionCount = if (showPurchaseOption) 1 else 0
            val checkInOutCount = if (checkInOutEnabled) 1 else 0
            // The organization row is counted for super and admin users even before the
            // organization list loads; until then it shows read-only text.
            val organizationCountTemp = if ((userRole == "super" || userRole == "admin")) {
                1
            } else {
                0
            }
            return (2 + widgetCount + purchaseOptionCount + checkInOutCount + userViewCount + typeViewCount + organizationCountTemp + (inputArray?.count() ?: 0))
        }

        override fun getItemCount(): Int {
            return numberOfRowsInTable()
        }

        /**
         * Position tests run in a fixed order and the first match wins. This matters when optional
         * rows are off: with check-in/out disabled, checkInOffset - 1 equals the purchase or
         * widget row, which an earlier branch claims. In the 12-row example: 0 widget, 1 purchase,
         * 2 check-in/out, 3 identifier, 4 type, 5 owner, 6 to 9 inputs, 10 organization, 11
         * footer.
         */
        override fun setupEnumerateView(holder: RecyclerView.ViewHolder?, position: Int, enumerate: Boolean): Int {
            val shouldShowOwner: Boolean = userRole == "leader" || userRole == "super" || userRole == "admin"
            val shouldShowOwnerBool: Boolean = shouldShowOwner && assetData["user"] != null
            // Anonymous users may delete assets that already exist
            val anonymousObject = AppDelegate.instance.isAnonymous && !assetIsNew
            val typeViewCount = if (availableTypes!!.count() > 1) 1 else 0
            val userViewCount = if (shouldShowOwnerBool) 1 else 0
            // Rows between the identifier field and the input fields
            val offset = 1 + typeViewCount + userViewCount
            val widgetCount = if (showStockLevelWidget) 1 else 0
            val purchaseOptionCount = if (showPurchaseOption) 1 else 0
            val checkInOutCount = if (checkInOutEnabled) 1 else 0
            // Rows placed above the identifier field
            val checkInOffset = widgetCount + purchaseOptionCount + checkInOutCount

            // Shows the current quantity: the string found along the ref path of the last quantity
            // input that has one, or "0" when there is none.
            if (widgetCount > 0 && position == widgetCount - 1) {
                if (enumerate) {
                    return STOCK_LEVEL_WIDGET
                }
                val levelViewHolder = holder as NumericLevelWidgetViewHolder
                levelViewHolder.setupColorsForView(this@AssetActivity)
                var stockLevel = "0"
                for (inputItem in inputArray!!) {
                    val type = inputItem["type"] as String
                    val ref = inputItem["ref"] as List<String>
                    if (type == "quantity") {
                        var currentTypeData = assetData["data"] as Map<*, *>
                        ref.forEach { refValue ->
                            val data = currentTypeData[refValue]
                            if (data is String) {
                                stockLevel = data
                            }
                            else if (data is Map<*, *>) {
                                currentTypeData = data
                            }
                        }
                    }
                }
                levelViewHolder.getFieldLabel().text = "Stock Level"
                levelViewHolder.getValueLabel().text = stockLevel
                // The increment and decrement buttons get listener objects that hold this
                // activity.
                levelViewHolder.setIncrementListener(IncrementStockAction(this@AssetActivity))
                levelViewHolder.setDecrementListener(DecrementStockAction(this@AssetActivity))
            }
            else if (widgetCount + purchaseOptionCount > 0 && position == widgetCount + purchaseOptionCount - 1) {
                // Reached only when purchase is shown, because without it this position equals the
                // widget row, already taken above. The button text comes from
                // features.purchase_option_configuration.flow_action, or "Purchase Asset" when
                // that is absent.
                if (enumerate) {
                    return PURCHASE_OPTION
                }
                val buttonWidgetViewHolder = holder as ButtonWidgetViewHolder
                buttonWidgetViewHolder.setupColorsForView(this@AssetActivity)
                val configuration = AppDelegate.instance.configuration
                var purchaseOption = "Purchase Asset"
                if (configuration != null) {
                    val features = configuration["features"]
                    val purchaseOptionConfiguration = features?.get("purchase_option_configuration") as? Map<*, *>
                    val flowAction = purchaseOptionConfiguration?.get("flow_action") as? String
                    purchaseOption = flowAction?.let {
                        it
                    } ?: kotlin.run {
                        "Purchase Asset"
                    }
                }
                buttonWidgetViewHolder.getActionButton().text = purchaseOption
                buttonWidgetViewHolder.setActionListener(PurchaseAssetAction(this@AssetActivity))
            }
            else if (checkInOffset > 0 && position == checkInOffset - 1) {
                // The title is "Check Out" plus the selected type's display name, and the
                // container is rebuilt from assetGroups on every bind.
                if (enumerate) {
                    return CHECK_IN_OUT_VIEW
                }
                val checkInOutViewHolder = holder as CheckInOutViewHolder
                checkInOutViewHolder.setupColorsForView(this@AssetActivity)

                // Set title
                val configuration = AppDelegate.instance.configuration
                if (configuration != null) {
                    val scan = configuration["scan"]!!
                    val typeSchemas = scan.get("type_schemas") as Map<String?, Any>
                    val selectedTypeObject = typeSchemas.get(selectedType) as Map<String, Any>
                    val assetTypeString = selectedTypeObject["display"] as String
                    checkInOutViewHolder.getActionLabel().text = "Check Out $assetTypeString"
                }

                // Check out details
                checkInOutViewHolder.getContainerView().removeAllViews()

                // Append new rows to container
                for (group in assetGroups) {
                    // The container was emptied above because a recycled holder may still hold
                    // rows from an earlier bind. One CheckedOutRow is added per group, with the
                    // person's name, the check-out time and the quantity.
                    val id = group["id"] as String
                    val quantity = group["quantity"] as Int
                    val createdAt = group["createdAt"] as Date
                    val personnel = group["personnel"] as Map<String, Any>
                    val checkedOutRow = CheckedOutRow(this@AssetActivity)
                    // Formats createdAt in the device locale as month, day and year, then hour and
                    // minute with AM/PM.
                    val createdAtString = DateFormat.format("MMM d, yyyy 'at' h:mm a", createdAt).toString()
                    checkedOutRow.getTitleLabel().text = personnel["name"] as? String
                    checkedOutRow.getSubtitleLabel().text = "Checked out $createdAtString"
                    checkedOutRow.getDetailLabel().text = quantity.toString()
                    checkInOutViewHolder.getContainerView().addView(checkedOutRow)
                    // Each row's check-in listener carries the group's id, the argument
                    // handleCheckIn takes.
                    checkedOutRow.setCheckInActionListener(CheckInAction(this@AssetActivity, id))
                }

                checkInOutViewHolder.setActionListener(CheckOutAction(this@AssetActivity))
                checkInOutViewHolder.setActivityListener(CheckInActivityAction(this@AssetActivity))
            }
            else if (position == checkInOffset) {
                // Identifier row, right below the rows above it. Its label is scan.general.prompt,
                // and it expects assetData["identifier"] to be a String.
                if (enumerate) {
                    return FIELD_VIEW
                }
                val fieldViewHolder = holder as FieldViewHolder
                fieldViewHolder.setupColorsForView(this@AssetActivity)
                val configuration = AppDelegate.instance.configuration
                if (configuration != null) {
                    val scan = configuration["scan"]
                    val generalData = scan?.get("general") as Map<String, Any>
                    fieldViewHolder.label.text = generalData["prompt"] as String
                    val identifier = assetData["identifier"] as String
                    fieldViewHolder.setViewValue(identifier, position)
                    fieldViewHolder.updateFieldLabel(false)
                    fieldViewHolder.field.isEnabled = true
                    fieldViewHolder.field.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
                    fieldViewHolder.setTextChangedListener(FieldTextChangedListener(this@AssetActivity, fieldViewHolder, position))
                    // The field's action commits the text through textFieldDidChange, redraws this
                    // row and then runs FocusNextFieldAction for this position.
                    fieldViewHolder.setFieldActionListener {
                        textFieldDidChange(fieldViewHolder.field, position)
                        notifyItemChanged(position)
                        FocusNextFieldAction(this, this@AssetActivity, fieldViewHolder, position)()
                    }
                }
            }
            else if (position == checkInOffset + 1 && availableTypes!!.count() > 1) {
                // Type spinner, present only with more than one type. It selects the entry
                // matching the asset's type, or index 0 with an empty display text when none
                // matches; passing false to setSelection positions it without animation.
                if (enumerate) {
                    return FIELD_SPINNER_VIEW
                }
                val fieldViewHolder = holder as FieldViewHolder
                fieldViewHolder.setupColorsForView(this@AssetActivity)
                fieldViewHolder.label.text = "Type"
                val selectedTypeString: String? = assetData["type"] as? String
                var selectedTypeIndex = 0
                var display = ""
                for (i in 0..availableTypes!!.count() - 1) {
                    if (availableTypes!![i]["value"] as String == selectedTypeString) {
                        selectedTypeIndex = i
                        display = availableTypes!![i]["display"] as String
                        break
                    }
                }
                fieldViewHolder.setViewValue(display, position)
                fieldViewHolder.spinner.adapter = TypeSpinnerAdapter(this@AssetActivity, availableTypes!!)
                fieldViewHolder.spinner.setSelection(selectedTypeIndex, false)
                fieldViewHolder.updateFieldLabel(false)
                fieldViewHolder.setSpinnerChangedListener(TypeSpinnerListener(this@AssetActivity, position))
            }
            else if ((position == checkInOffset + 2 && availableTypes!!.count() > 1 && shouldShowOwnerBool)
                || (position == checkInOffset + 1 && availableTypes!!.count() <= 1 && shouldShowOwnerBool)) {
                // Owner row, directly after the type spinner when there is one and otherwise
                // directly after the identifier. Its field is disabled, so it only displays
                // assetData["user"] under customOwnerField.
                if (enumerate) {
                    return FIELD_VIEW
                }
                val fieldViewHolder = holder as FieldViewHolder
                fieldViewHolder.setupColorsForView(this@AssetActivity)
                fieldViewHolder.label.text = customOwnerField
                fieldViewHolder.setViewValue(assetData["user"] as String, position)
                fieldViewHolder.updateFieldLabel(false)
                fieldViewHolder.field.isEnabled = false
                fieldViewHolder.setTextChangedListener(FieldTextChangedListener(this@AssetActivity, fieldViewHolder, position))
                fieldViewHolder.setFieldActionListener {
                    textFieldDidChange(fieldViewHolder.field, position)
                    notifyItemChanged(position)
                    FocusNextFieldAction(this, this@AssetActivity, fieldViewHolder, position)()
                }
            }
            else if (position - offset - checkInOffset < inputArray!!.count()) {

                // Get input item
                val inputItem = inputArray!![position - offset - checkInOffset]
                // The inputArray index is position - offset - checkInOffset; in the 12-row
                // example, position 6 is inputArray[0].
                val prompt = inputItem["prompt"] as? String
                val type = inputItem["type"] as String
                val ref = inputItem["ref"] as List<String>
                val isEditable = inputItem["editable"] as Boolean
                var currentTypeData = assetData["data"] as Map<String, *>
                var value = ""
                // Same ref walk as in populateAssetSchema, giving the display string the row
                // shows.
                for (refValue in ref) {
                    val data = currentTypeData[refValue]
                    if (data is List<*>) {
                        for (i in data.indices) {
                            if (i != 0) {
                                value += ", "
                            }
                            value += data[i]
                        }
                    }
                    else if (data is String) {
                        value = data
                    }
                    else if (data is Map<*, *>) {
                        currentTypeData = data as Map<String, Any>
                    }
                }

                // Set up enumerated view
                when (type) {
                    "choice" -> {
                        if (enumerate) {
                            return FIELD_SPINNER_VIEW
                        }
                        val fieldViewHolder = holder as FieldViewHolder
                        fieldViewHolder.setupColorsForView(this@AssetActivity)
                        fieldViewHolder.label.text = prompt
                        val choices = inputItem["choices"] as? List<*>
                        choices?.let { choicesList ->
                            // Index 0 of the spinner is the "Select an Option" placeholder
                            var selectedChoiceIndex = 0
                            var choice = ""
                            // A match at choices index i selects spinner row i + 1, and no match
                            // leaves row 0. Example: a value equal to the id of choices[1] selects
                            // row 2 and shows that choice's value text.
                            for (i in choicesList.indices) {
                                val choiceItem = choicesList[i] as Map<*, *>
                                if (choiceItem["id"] == value) {
                                    selectedChoiceIndex = i + 1
                                    choice = choiceItem["value"] as String
                                    break
                                }
                            }
                            fieldViewHolder.setViewValue(choice, position)
                            fieldViewHolder.spinner.adapter = PropertySpinnerAdapter(this@AssetActivity, choicesList, "Select an Option")
                            fieldViewHolder.spinner.setSelection(selectedChoiceIndex, false)
                            fieldViewHolder.updateFieldLabel(false)
                        }
                        // The spinner is disabled for read-only choices, and
                        // spinnerSelectionDidChange also skips writes for them.
                        fieldViewHolder.spinner.isEnabled = isEditable
                        // The listener receives the same position, offset and checkInOffset used
                        // above to find the input.
                        fieldViewHolder.setSpinnerChangedListener(SpinnerSelectionListener(this@AssetActivity, position, offset, checkInOffset))
                    }
                    "quantity", "number", "stockLevelThreshold" -> {
                        // Quantity, number and stock threshold inputs use the numeric holder with
                        // signed decimal entry.
                        if (enumerate) {
                            return FIELD_VIEW_NUMERIC
                        }
                        val fieldViewHolder = holder as FieldViewHolder
                        fieldViewHolder.setupColorsForView(this@AssetActivity)
                        fieldViewHolder.label.text = prompt
                        fieldViewHolder.setViewValue(value, position)
                        fieldViewHolder.updateFieldLabel(false)
                        fieldViewHolder.field.isEnabled = isEditable
                        fieldViewHolder.field.inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_SIGNED or InputType.TYPE_NUMBER_FLAG_DECIMAL
                        fieldViewHolder.setTextChangedListener(FieldTextChangedListener(this@AssetActivity, fieldViewHolder, position))
                        fieldViewHolder.setFieldActionListener {
                            textFieldDidChange(fieldViewHolder.field, position)
                            notifyItemChanged(position)
                            FocusNextFieldAction(this, this@AssetActivity, fieldViewHolder, position)()
                        }
                    }
                    "price" -> {
                        if (enumerate) {
                            return FIELD_VIEW_NUMERIC_DOUBLE
                        }
                        val fieldViewHolder = holder as FieldViewHolder
                        fieldViewHolder.setupColorsForView(this@AssetActivity)
                        // The currency defaults to "USD" and is appended to the label. Example:
                        // prompt "Cost" with no currency reads "Cost (USD)".
                        val currency = if (inputItem["currency"] != null) inputItem["currency"] as String else "USD"
                        fieldViewHolder.label.text = "$prompt ($currency)"
                        fieldViewHolder.setViewValue(value, position)
                        fieldViewHolder.updateFieldLabel(false)
                        fieldViewHolder.field.isEnabled = isEditable
                        fieldViewHolder.field.inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_SIGNED or InputType.TYPE_NUMBER_FLAG_DECIMAL
                        fieldViewHolder.setTextChangedListener(FieldTextChangedListener(this@AssetActivity, fieldViewHolder, position))
                        fieldViewHolder.setFieldActionListener {
                            textFieldDidChange(fieldViewHolder.field, position)
                            notifyItemChanged(position)
                            FocusNextFieldAction(this, this@AssetActivity, fieldViewHolder, position)()
                        }
                    }
                    "image" -> {
                        if (enumerate) {
                            return IMAGE_VIEW
                        }
                        val imageFieldViewHolder = holder as ImageFieldViewHolder
                        imageFieldViewHolder.setupColorsForView(this@AssetActivity)
                        // The view waits for no download unless a cache miss below starts one.
                        imageFieldViewHolder.imageView.tag = null
                        if (value.count() > 0) {
                            // The URL is switched to https before use, and that https string is
                            // also the cache key, so the http and https forms of one address share
                            // an entry.
                            val secureUrlString = value.replace("http://", "https://")
                            // The cache keeps at most five bitmaps, counted per entry, because
                            // sizeOf is not overridden.
                            val bitmap = imageCache.get(secureUrlString)
                            if (bitmap != null) {
                                imageFieldViewHolder.imageView.setImageBitmap(null)
                                imageFieldViewHolder.imageView.setImageBitmap(bitmap)
                            } else {
                                // The download runs off the main thread and the bitmap is set back
                                // on the UI thread, only while the view still waits for this URL.
                                // A failed or undecodable download is ignored and the view stays
                                // empty.
                                imageFieldViewHolder.imageView.setImageBitmap(null)
                                imageFieldViewHolder.imageView.tag = secureUrlString
                                GlobalScope.launch {
                                    ImageLoadAction(secureUrlString, this@AssetActivity, imageFieldViewHolder)()
                                }
                            }
                        }
                    }
                    else -> {
                        if (enumerate) {
                            return FIELD_VIEW
                        }
                        val fieldViewHolder = holder as FieldViewHolder
                        fieldViewHolder.setupColorsForView(this@AssetActivity)
                        fieldViewHolder.label.text = prompt
                        fieldViewHolder.setViewValue(value, position)
                        fieldViewHolder.updateFieldLabel(false)
                        fieldViewHolder.field.isEnabled = isEditable
                        fieldViewHolder.field.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
                        fieldViewHolder.setTextChangedListener(FieldTextChangedListener(this@AssetActivity, fieldViewHolder, position))
                        fieldViewHolder.setFieldActionListener {
                            textFieldDidChange(fieldViewHolder.field, position)
                            notifyItemChanged(position)
                            FocusNextFieldAction(this, this@AssetActivity, fieldViewHolder, position)()
                        }
                    }
                }
            }
            else if ((userRole == "super" || userRole == "admin") && position == numberOfRowsInTable() - 2) {
                if (enumerate) {
                    return FIELD_SPINNER_VIEW
                }
                val fieldViewHolder = holder as FieldViewHolder
                fieldViewHolder.setupColorsForView(this@AssetActivity)
                fieldViewHolder.label.text = "Owner Organization"
                val organizationString: String? = assetData["organization"] as? String
                if (ownerOrgIsEnabled) {
                    var selectedOrganizationIndex = 0
                    var display = ""
                    for (i in 0..availableOrganizations.count() - 1) {
                        if (availableOrganizations[i]["id"] as String == selectedOrganization) {
                            selectedOrganizationIndex = i
                            display = availableOrganizations[i]["name"] as String
                            break
                        }
                    }
                    fieldViewHolder.setViewValue(display, position)
                    fieldViewHolder.spinner.adapter = OrganizationSpinnerAdapter(this@AssetActivity, availableOrganizations)
                    fieldViewHolder.spinner.setSelection(selectedOrganizationIndex, false)
                } else if (organizationString != null) {
                    fieldViewHolder.setViewValue(organizationString, position)
                }
                fieldViewHolder.updateFieldLabel(false)
                fieldViewHolder.spinner.isEnabled = ownerOrgIsEnabled
                fieldViewHolder.setSpinnerChangedListener(OrganizationSpinnerListener(this@AssetActivity, position))
            }
            else {
                // The footer offers delete only when the owner row is shown or an anonymous user
                // views an existing asset. Otherwise it is the plain footer, returned in both
                // modes.
                if (!shouldShowOwnerBool && !anonymousObject) {
                    return FOOTER_VIEW
                }
                if (enumerate) {
                    return ASSET_FOOTER_VIEW
                }
                // The delete action is an ArchiveAssetAction built with this activity, and the
                // button shows deleteTitle.
                val assetFooterViewHolder = holder as AssetFooterViewHolder
                assetFooterViewHolder.setupColorsForView(this@AssetActivity)
                assetFooterViewHolder.setActionListener(ArchiveAssetAction(this@AssetActivity))
                assetFooterViewHolder.getDeleteButton().text = deleteTitle
            }
            // In binding mode every path ends by returning this constant.
            return FOOTER_VIEW
        }

        /**
         * Maps each view type to its layout and holder. The four field types share list_item_field
         * and differ only in the constructor flags; any other type, FOOTER_VIEW included, gets the
         * medium options footer.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val layoutInflater: LayoutInflater = LayoutInflater.from(parent.context)
            val viewHolder: RecyclerView.ViewHolder
            if (viewType == CHECK_IN_OUT_VIEW) {
                val view = layoutInflater.inflate(R.layout.list_item_check_in_out, parent, false)
                viewHolder = CheckInOutViewHolder(view)
            }
            else if (viewType == STOCK_LEVEL_WIDGET) {
                val view = layoutInflater.inflate(R.layout.list_item_numeric_level_widget, parent, false)
                viewHolder = NumericLevelWidgetViewHolder(view)
            }
            else if (viewType == PURCHASE_OPTION) {
                val view = layoutInflater.inflate(R.layout.list_item_button_widget, parent, false)
                viewHolder = ButtonWidgetViewHolder(view)
            }
            else if (viewType == IMAGE_VIEW) {
                val view = layoutInflater.inflate(R.layout.list_item_image_field, parent, false)
                viewHolder = ImageFieldViewHolder(view)
            }
            else if (viewType == FIELD_VIEW) {
                val view = layoutInflater.inflate(R.layout.list_item_field, parent, false)
                viewHolder = FieldViewHolder(view, this@AssetActivity, false, false)
            }
            else if (viewType == FIELD_VIEW_NUMERIC) {
                val view = layoutInflater.inflate(R.layout.list_item_field, parent, false)
                viewHolder = FieldViewHolder(view, this@AssetActivity, false, true)
            }
            else if (viewType == FIELD_VIEW_NUMERIC_DOUBLE) {
                val view = layoutInflater.inflate(R.layout.list_item_field, parent, false)
                viewHolder = FieldViewHolder(view, this@AssetActivity, false, true, true)
            }
            else if (viewType == FIELD_SPINNER_VIEW) {
                val view = layoutInflater.inflate(R.layout.list_item_field, parent, false)
                viewHolder = FieldViewHolder(view, this@AssetActivity, true, false)
            }
            else if (viewType == ASSET_FOOTER_VIEW) {
                val view = layoutInflater.inflate(R.layout.list_item_asset_footer, parent, false)
                viewHolder = AssetFooterViewHolder(view)
            }
            else {
                val view = layoutInflater.inflate(R.layout.list_item_options_footer_medium, parent, false)
                viewHolder = FooterViewHolder(view)
            }
            return viewHolder
        }
    }
}
