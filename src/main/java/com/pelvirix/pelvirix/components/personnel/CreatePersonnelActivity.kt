/*
 * Presents a scrolling form for creating one personnel record and saves it through WebUtilities.
 * The configured personnel_type_schemas drive which rows appear. populatePersonnelSchema picks a
 * schema type, seeds default values from the current user, and filters that schema's input fields
 * into inputArray, which the inner RecyclerViewAdapter turns into rows. Edits flow back through
 * textFieldDidChange and spinnerSelectionDidChange, which write into the shared personnelData map
 * using the same row-to-index offsets the adapter uses for layout. handleSave validates, copies
 * personnelData into the request parameters, and on success hands the new record back as the
 * activity result.
 */
package com.pelvirix.pelvirix.components.personnel

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.text.InputType
import android.util.LruCache
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.pelvirix.pelvirix.AppDelegate
import com.pelvirix.pelvirix.R
import com.pelvirix.pelvirix.adapters.OrganizationSpinnerAdapter
import com.pelvirix.pelvirix.adapters.PropertySpinnerAdapter
import com.pelvirix.pelvirix.adapters.TypeSpinnerAdapter
import com.pelvirix.pelvirix.components.shared.BaseActivity
import com.pelvirix.pelvirix.components.shared.BaseRecyclerViewAdapter
import com.pelvirix.pelvirix.utilities.WebUtilities
import com.pelvirix.pelvirix.views.FieldViewHolder
import com.pelvirix.pelvirix.views.FooterViewHolder
import com.pelvirix.pelvirix.views.ImageFieldViewHolder
import com.pelvirix.pelvirix.displayGeneralAlert
import com.pelvirix.pelvirix.getColorWithName
import com.pelvirix.pelvirix.hideKeyboard
import com.pelvirix.pelvirix.setColorFilter

/**
 * Acts as its own click listener for the background, save and close views. textFieldDidChange and
 * spinnerSelectionDidChange are public entry points that take a row position or spinner tag and
 * update personnelData.
 */
class CreatePersonnelActivity : BaseActivity(), View.OnClickListener
{
    private var navigationBar: LinearLayout? = null
    private var closeButtonContainer: CardView? = null
    private var closeIcon: View? = null
    private var titleLabel: TextView? = null
    private var saveButton: Button? = null
    private var closeButton: Button? = null
    private var progressIndicator: ProgressBar? = null
    var recyclerView: RecyclerView? = null
    // Becomes true only after the organization request for super or admin users returns a
    // non-empty list. It gates both the owner organization spinner and the fallback to the first
    // organization.
    private var ownerOrgIsEnabled = false
    private var userRole: String? = null
    private var selectedType: String? = null
    // Organization id sent with the save. It can come from personnelData, the first available
    // organization, or the owner spinner; for standard and leader users it is replaced at save
    // time by their own organization.
    private var selectedOrganization: String? = null
    // Filled from AppDelegate when the organization request completes. Indexes here match the
    // owner spinner rows one to one, since that spinner has no placeholder.
    private var availableOrganizations: List<Map<String, Any>> = listOf()
    // One entry per configured personnel type, holding "value" (the schema key) and "display". Its
    // size decides whether a Type row exists, and that row shifts every later row down by one.
    private var availableTypes: ArrayList<MutableMap<String, String>>? = null
    // The current schema's input fields after empty, non-editable image fields are removed. Row
    // positions and spinner tags index into this filtered list, not into the raw schema list.
    private var inputArray: ArrayList<MutableMap<String,Any>>? = null
    // The record being built. Top-level keys include identifier, type, email, phone and
    // organizationId. Schema field values live in a nested map under "data", addressed by each
    // field's ref path.
    private var personnelData: HashMap<String, Any?> = hashMapOf()
    private var buttonTitle: String? = null
    private var adapter: RecyclerViewAdapter? = null
    // Holds at most five bitmaps, since LruCache counts each entry as one by default. Keys are
    // image URLs already rewritten to https.
    var imageCache = LruCache<String, Bitmap>(5)

    // Binds the views, builds availableTypes from the configuration, then builds the schema and
    // the adapter. availableTypes must be set before setUpPersonnelSchema, because the adapter
    // reads its size with a non-null assertion.
    override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_create_personnel)

        bgView = findViewById(R.id.bg_view)
        navigationBar = findViewById(R.id.navigation_bar)
        closeButtonContainer = findViewById(R.id.close_button_container)
        titleLabel = findViewById(R.id.title_label)
        saveButton = findViewById(R.id.save_button)
        closeButton = findViewById(R.id.close_button)
        closeIcon = findViewById(R.id.close_icon)
        progressIndicator = findViewById(R.id.progress_indicator)
        recyclerView = findViewById(R.id.recycler_view)

        bgView?.setOnClickListener(this)
        saveButton?.setOnClickListener(this)
        closeButton?.setOnClickListener(this)

        userRole = AppDelegate.instance.userRole
        val configuration = AppDelegate.instance.configuration
        if (configuration != null)
        {
            availableTypes = arrayListOf()
            val configInput = configuration.get("input") as Map<String,Any>
            val schemas = configInput.get("personnel_type_schemas") as Map<String,Any>
            // Iteration follows the configuration map's own order, so the Type spinner lists types
            // in that order. This differs from the alphabetical fallback used when choosing the
            // default type.
            for ((key,value) in schemas)
            {
                val schemasInfo = hashMapOf<String,String>()
                schemasInfo["value"] = key
                schemasInfo["display"] = (value as Map<String,Any>).get("display") as String
                availableTypes?.add(schemasInfo)
            }
        }
        // Cleared here; populatePersonnelSchema sets the real "Create ..." title once a schema has
        // been chosen.
        titleLabel?.text = ""
        setUpPersonnelSchema()
    }

    // A background tap calls areaTapped, close goes back with a slide-down exit, and save runs
    // validation and then the request.
    override fun onClick(v: View)
    {
        when (v.id)
        {
            R.id.bg_view -> { areaTapped() }
            R.id.close_button ->
            {
                back()
            }
            R.id.save_button ->
            {
                handleSave()
            }
        }
    }

    // Builds inputArray first so the adapter's first layout already has rows. For super and admin
    // users it then requests organizations asynchronously. When the list arrives, the callback
    // enables the owner spinner, selects the first organization if none is set, and refreshes only
    // the owner row.
    private fun setUpPersonnelSchema()
    {
        populatePersonnelSchema()
        if (userRole == "super" || userRole == "admin")
        {
            WebUtilities.setOrganizationsForUser(this)
            {
                availableOrganizations = AppDelegate.instance.platformOrganizations
                if (availableOrganizations.isNotEmpty())
                {
                    ownerOrgIsEnabled = true
                    if (selectedOrganization == null)
                    {
                        selectedOrganization = availableOrganizations[0]["id"] as? String
                    }
                    // The owner organization row is always second to last, just above the footer,
                    // so numberOfRowsInTable() - 2 names it without recomputing the other offsets.
                    adapter?.notifyItemChanged(adapter!!.numberOfRowsInTable() - 2)
                }
            }
        }
        recyclerView?.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        adapter = RecyclerViewAdapter()
        recyclerView?.adapter = adapter
    }

    // Runs at setup and again whenever the Type spinner changes. It keeps personnelData["data"],
    // fills defaults only into keys that are still null, rebuilds inputArray from scratch, and
    // retitles the header and save button.
    private fun populatePersonnelSchema()
    {
        val user = WebUtilities.getCurrentUser()
        val configuration = AppDelegate.instance.configuration
        if (configuration != null)
        {
            //Set the current person type
            val personnelTypeSchemas = configuration["input"]?.get("personnel_type_schemas") as Map<String,Map<String,Any>>
            // Type precedence is selectedType first, then personnelData["type"], then the user's
            // stored last_personnel_type when it is non-empty, and only then the alphabetically
            // first schema key. For keys "b" and "a", the fallback is "a".
            var currentSchemaType = personnelTypeSchemas.keys.sorted().first()
            if (selectedType != null)
            {
                currentSchemaType = selectedType!!
            }
            else if (personnelData["type"] is String)
            {
                currentSchemaType = personnelData["type"] as String
            }
            else {
                if (user != null)
                {
                    val userData = user.get("data") as? Map<String,Any?>
                    if (userData != null)
                    {
                        val lastPersonnelType = userData["last_personnel_type"] as? String
                        if (lastPersonnelType != null && lastPersonnelType != "")
                        {
                            currentSchemaType = lastPersonnelType
                        }
                    }
                }
            }
            // An organizationId already in personnelData wins over the current selection.
            // Otherwise, once organizations are loaded, the first one is used.
            if (personnelData["organizationId"] is String)
            {
                selectedOrganization = personnelData["organizationId"] as String
            }
            if (selectedOrganization == null)
            {
                if (ownerOrgIsEnabled)
                {
                    selectedOrganization = availableOrganizations[0]["id"] as? String
                }
            }
            val currentSchema = personnelTypeSchemas[currentSchemaType]
            inputArray = currentSchema?.get("input") as? ArrayList<MutableMap<String, Any>>
            selectedType = currentSchemaType
            // Sets the type only when it is absent, so a value already written by the Type spinner
            // is kept.
            if (personnelData["type"] == null)
            {
                personnelData["type"] = currentSchemaType
            }

            //Set any default values for this person
            var formValues = personnelData["data"] as? HashMap<String,Any> ?: hashMapOf()
            // Defaults are keyed by the first ref element only, so they land at the top level of
            // the data map. For firstName, lastName and email the value comes from the user object
            // itself; any other user_default name is read from the user's data map. A field that
            // already holds a value is never overwritten.
            if (user != null)
            {
                for (inputItem in inputArray!!)
                {
                    val ref = inputItem["ref"] as? List<String>
                    if (ref != null)
                    {
                        if (ref.isNotEmpty())
                        {
                            val defaultString = inputItem["user_default"] as? String
                            if (defaultString != null)
                            {
                                if (formValues[ref[0]] == null)
                                {
                                    if (defaultString != "lastName" && defaultString != "email" && defaultString != "firstName")
                                    {
                                        val userData = user.get("data") as Map<String,Any>
                                        if (userData[defaultString] != null)
                                        {
                                            formValues[ref[0]] = userData[defaultString]!!
                                        }
                                    }
                                    else {
                                        if (user.get(defaultString) != null)
                                        {
                                            formValues[ref[0]] = user.get(defaultString)!!
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // Writing the map back matters when data was missing or not a HashMap, because
            // formValues is then a fresh map that personnelData does not hold yet.
            personnelData["data"] = formValues

            //Check to get array of values which should be displayed for this person type
            val validFields = arrayListOf<MutableMap<String,Any>>()
            // Finds each field's display value by walking its ref path. A map steps down one
            // level, a string becomes the value, and a list is joined with ", ". For refs
            // ["a","b"] and data {a: {b: "x"}} the value is "x"; a list ["p","q"] gives "p, q".
            for ((i, field) in inputArray!!.withIndex())
            {
                val type = field["type"] as String
                val editable = field["editable"] as Boolean
                var value = ""
                var currentObject = personnelData["data"] as Map<*, *>

                val refs = field["ref"] as List<*>
                for (ref in refs)
                {
                    val obj = currentObject[ref]
                    if (obj is List<*>)
                    {
                        //We need to add all of the strings in this array
                        for ((j, item) in obj.withIndex())
                        {
                            if (j != 0)
                            {
                                value += ", "
                            }
                            value += item
                        }
                    }
                    else if (obj is String)
                    {
                        value = obj
                    }
                    else if (obj is Map<*, *>)
                    {
                        currentObject = obj
                    }
                }

                // Keeps every non-image field. An image field is dropped only when it has no value
                // and is not editable, so no empty read-only picture row is shown.
                if (type != "image" || value != "" || editable)
                {
                    validFields.add(inputArray!![i])
                }
            }

            // From here on, indexes into inputArray refer to this filtered list. The adapter,
            // textFieldDidChange and spinnerSelectionDidChange all depend on that same list.
            inputArray = validFields

            // Copies an existing id to objectId, so both keys are carried in the cloned save
            // parameters.
            if (personnelData["id"] != null)
            {
                personnelData["objectId"] = personnelData["id"]
            }

            //Set Header Strings
            val currentSchemaName = personnelTypeSchemas[currentSchemaType]?.get("display") as String
            titleLabel?.text = "Create $currentSchemaName"

            buttonTitle = "Save $currentSchemaName"
            saveButton?.text = buttonTitle
        }
    }

    // Checks the identifier first and the type second, shows one alert for the first problem, and
    // stops there. Otherwise it locks both buttons and shows the progress indicator in place of
    // the save text until the callback runs.
    private fun handleSave()
    {
        hideKeyboard()
        this.currentFocus?.clearFocus()

        val alertTitle = resources.getString(R.string.app_name)
        var alertMessage = ""
        if (personnelData["identifier"] == null || personnelData["identifier"] == "")
        {
            alertMessage = "Please Enter an Identifier."
        }
        else if (personnelData["type"] == null || personnelData["type"] == "")
        {
            alertMessage = "Please Select a Person Type."
        }

        if (alertMessage != "")
        {
            displayGeneralAlert(this, alertTitle, alertMessage)
            return
        }

        saveButton?.isEnabled = false
        closeButton?.isEnabled = false
        saveButton?.text = ""
        progressIndicator?.visibility = View.VISIBLE

        // Blank or non-string email and phone keys are removed from personnelData itself, not just
        // from the copy, so a retry after failure also sees them absent.
        if ((personnelData["email"] as? String ?: "").isEmpty())
        {
            personnelData.remove("email")
        }

        if ((personnelData["phone"] as? String ?: "").isEmpty())
        {
            personnelData.remove("phone")
        }

        // HashMap.clone is shallow, so the nested field map is shared with personnelData. Renaming
        // keys on the copy still leaves personnelData's own "data" key intact. The field map is
        // sent as "personnelData", and the copy keeps a "data" key whose value is null.
        val saveValues: HashMap<String,Any?> = personnelData.clone() as HashMap<String, Any?>
        saveValues["personnelData"] = saveValues["data"]
        saveValues["data"] = null

        val userOrganizations = AppDelegate.instance.getUserOrganizations()
        // Standard and leader users always save into their own organization from AppDelegate,
        // replacing any earlier selection.
        if (userRole == "standard" || userRole == "leader")
        {
            val organization = userOrganizations["organization"]
            if (organization != null)
            {
                selectedOrganization = organization["id"]
            }
        }
        // The shown or computed organization is sent whether or not the spinner was changed.
        selectedOrganization?.let { saveValues["organizationId"] = it }

        // The callback receives a list, or null on failure. On success, its first element is the
        // newly created person.
        WebUtilities.savePersonnelWithParameters(this,saveValues) {
            if (it != null)
            {
                val newPerson = it.first() as HashMap<String,Any?>
                val availablePersonnel = AppDelegate.instance.availablePersonnel
                if (availablePersonnel != null)
                {
                    // Inserted at index 0 of the cached personnel list, which is then written back
                    // to AppDelegate. If no list is cached, nothing is stored.
                    availablePersonnel.add(0, it.first())
                    AppDelegate.instance.availablePersonnel = availablePersonnel
                }

                //Set the current person type for this user
                val currentUser = WebUtilities.getCurrentUser()
                if (currentUser != null)
                {
                    // Records the type just used in the current user's data, where
                    // populatePersonnelSchema's last_personnel_type fallback reads it.
                    val userData = currentUser.get("data") as HashMap<String, Any?>
                    userData["last_personnel_type"] = personnelData["type"]
                    currentUser.put("data", userData)
                }

                progressIndicator?.visibility = View.INVISIBLE
                saveButton?.text = "Successfully Saved"

                // Waits two seconds so the success text stays visible, then returns the record.
                // Both buttons remain disabled during the wait, so a second save cannot start.
                Handler().postDelayed({returnPersonnel(newPerson, this)},2000)
            }
            else {
                // Failure restores the buttons, hides the progress indicator and puts back the
                // save title. personnelData stays as edited, so the user can try again.
                val alertTitle = "Whoops!"
                val alertMessage = "We're Having Trouble Saving This Person. Please Try Again."
                displayGeneralAlert(this, alertTitle, alertMessage)
                saveButton?.isEnabled = true
                closeButton?.isEnabled = true
                progressIndicator?.visibility = View.INVISIBLE
                saveButton?.text = buttonTitle
            }
        }
    }

    // Sets result code 1122, puts the saved person under the "personnel" extra, and finishes the
    // given activity.
    private fun returnPersonnel(personnel: HashMap<String,Any?>, activity: Activity)
    {
        val returnIntent = Intent()
        returnIntent.putExtra("personnel", personnel)
        activity.setResult(1122, returnIntent)
        activity.finish()
    }

    // Maps a row position back to what it edits, using the same offsets as setupEnumerateView. Row
    // 0 is the identifier, the Type and Creator rows each shift inputs down by one, and the two
    // rows after the inputs are email and phone. With two or more types and a Creator row,
    // typePosition is 3, so row 5 edits inputArray[2].
    fun textFieldDidChange(field: EditText, position: Int)
    {
        val showCreator = ((userRole == "leader" || userRole == "super" || userRole == "admin") && personnelData["user"] != null)
        var typePosition = if (availableTypes!!.size > 1) 2 else 1
        if (showCreator)
        {
            typePosition++
        }
        val selectedPositionWithInputArray = position - typePosition
        if (position == 0)  //The identifier
        {
            personnelData["identifier"] = field.text.toString()
        }
        else {
            // Only editable fields are written. For an "array" field the text is split on commas
            // and each piece is trimmed, so "a, b" becomes ["a","b"] and empty text becomes [""].
            if (selectedPositionWithInputArray < inputArray!!.size && selectedPositionWithInputArray >= 0)
            {
                val item = inputArray!![selectedPositionWithInputArray]
                val type = item["type"] as String
                var refs = item["ref"] as List<String>
                val editable = item["editable"] as Boolean

                if (editable)
                {
                    var value: Any? = field.text.toString()
                    if (type == "array")
                    {
                        val valueArray = (value as String).split(",")
                        val newArray: ArrayList<String> = arrayListOf()
                        for (string in valueArray)
                        {
                            newArray.add(string.trim())
                        }

                        value = newArray
                    }
                    //Set the value
                    var newMap: HashMap<String,Any?> = personnelData["data"] as HashMap<String,Any?>
                    if (refs.size > 1)
                    {
                        for (i in 0 .. refs.size-2)
                        {
                            val tree = refs[i]
                            if (newMap[tree] == null)
                            {
                                newMap[tree] = hashMapOf<String,Any>()
                            }

                            newMap = newMap[tree] as HashMap<String,Any?>
                        }
                    }
                    newMap[refs.last()] = value

                    // Then re-walks from the root for each shorter prefix and assigns the child
                    // map back to its parent, ending with newMap as the root data map. For
                    // ["a","b","c"] it sets a.b and then data.a. The maps were changed in place,
                    // so these writes store the same objects again.
                    while (refs.size > 1)
                    {
                        refs = refs.dropLast(1)
                        var currentData: HashMap<String,Any?> = personnelData["data"] as HashMap<String, Any?>
                        if (refs.size > 1)
                        {
                            for (i in 0 .. refs.size - 2)
                            {
                                val tree = refs[i]
                                if (currentData[tree] == null)
                                {
                                    currentData[tree] = hashMapOf<String,Any>()
                                }

                                currentData = currentData[tree] as HashMap<String,Any?>
                            }
                        }
                        currentData[refs.last()] = newMap
                        newMap = currentData
                    }

                    personnelData["data"] = newMap
                }
            }
            else if (selectedPositionWithInputArray == inputArray!!.size)  //Email
            {
                personnelData["email"] = field.text.toString()
            }
            else if (selectedPositionWithInputArray == (inputArray!!.size + 1))  //Phone
            {
                // A "+" is prepended to the typed digits, once: a rebound row already shows it.
                // Empty input stays "" and is removed at save time.
                if (field.text.isNotEmpty())
                {
                    val modifiedPhone = "+" + field.text.toString().removePrefix("+")
                    personnelData["phone"] = modifiedPhone
                }
                else {
                    personnelData["phone"] = ""
                }
            }
        }
    }

    // Tag -2 is the owner organization spinner, -1 is the Type spinner, and any other tag indexes
    // a choice field in the filtered inputArray. row is the spinner row that was selected.
    fun spinnerSelectionDidChange(position: Int, tag: Int, parent: AdapterView<*>?, view: View?, row: Int, id: Long) {
        when(tag)
        {
            -2 -> { //Set owner organization ID
                // row indexes availableOrganizations directly, because the owner spinner has no
                // placeholder entry.
                val organizationId = availableOrganizations[row]["id"]
                selectedOrganization = (organizationId as? String)
                personnelData["organizationId"] = selectedOrganization!!
            }
            -1 -> { //Set Person type
                val typeValue = availableTypes!![row]["value"]
                selectedType = typeValue
                personnelData["type"] = typeValue!!
                // A type change rebuilds inputArray for the new schema and redraws every row,
                // since the field rows, their count and the titles all change. Values already
                // stored under data are kept.
                populatePersonnelSchema()
                adapter?.notifyDataSetChanged()
            }
            else -> {
                val item = inputArray!![tag]
                var value = ""
                // Row 0 is the "Select an Option" placeholder and stores "". Row n stores the id
                // of choices[n - 1], mirroring the i + 1 offset the adapter uses when preselecting
                // the current value.
                if (row > 0) { //Get value
                    val choices = item["choices"] as? ArrayList<MutableMap<String, Any>>
                    if (choices != null)
                    {
                        value = choices[row - 1]["id"] as String? ?: ""
                    }
                }
                val type = item["type"] as String
                var refs = item["ref"] as List<String>
                val editable = item["editable"] as Boolean

                // Uses the same nested write as textFieldDidChange, applied only to editable
                // choice fields.
                if (editable && type == "choice") {
                    //Set the value
                    var newMap: HashMap<String, Any?> = personnelData["data"] as HashMap<String, Any?>
                    if (refs.size > 1) {
                        for (i in 0..refs.size - 2) {
                            val tree = refs[i]
                            if (newMap[tree] == null) {
                                newMap[tree] = hashMapOf<String, Any>()
                            }

                            newMap = newMap[tree] as HashMap<String, Any?>
                        }
                    }
                    newMap[refs.last()] = value

                    while (refs.size > 1) {
                        refs = refs.dropLast(1)
                        var currentData: HashMap<String, Any?> =
                            personnelData["data"] as HashMap<String, Any?>
                        if (refs.size > 1) {
                            for (i in 0..refs.size - 2) {
                                val tree = refs[i]
                                if (currentData[tree] == null) {
                                    currentData[tree] = hashMapOf<String, Any>()
                                }

                                currentData = currentData[tree] as HashMap<String, Any?>
                            }
                        }
                        currentData[refs.last()] = newMap
                        newMap = currentData
                    }

                    personnelData["data"] = newMap
                }
            }
        }
    }

    // Adds a slide-down exit transition after the base class back handling.
    override fun back()
    {
        super.back()
        overridePendingTransition(R.anim.no_animation,R.anim.slide_down)
    }

    // Applies named theme colors to the screen frame, then redraws every row so the row holders
    // repaint with the same colors.
    override fun setupColorsForView()
    {
        super.setupColorsForView()

        //Status bar style
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            window.statusBarColor = getColorWithName(this, "TableBackground")
        }

        bgView?.setBackgroundColor(getColorWithName(this, "TableBackground"))
        recyclerView?.setBackgroundColor(getColorWithName(this, "TableBackground"))
        titleLabel?.setTextColor(getColorWithName(this, "PrimaryText"))
        closeButtonContainer?.setCardBackgroundColor(getColorWithName(this, "White"))

        //Close button
        var shapeDrawable = closeButtonContainer?.background?.mutate()
        // Each drawable is mutated first, so the color filter changes only this view's copy and
        // not every view that shares the drawable's state.
        setColorFilter(shapeDrawable, getColorWithName(this,"White"),null)
        shapeDrawable = closeIcon?.background?.mutate()
        setColorFilter(shapeDrawable, getColorWithName(this,"DarkGrey"),null)

        //Save button
        saveButton?.setBackgroundColor(getColorWithName(this,"BrandPrimary"))
        saveButton?.setTextColor(getColorWithName(this,"White"))
        // Tinted white, like the save text it replaces while a save is running.
        val progressIndicatorDrawable = progressIndicator?.indeterminateDrawable?.mutate()
        setColorFilter(progressIndicatorDrawable,getColorWithName(this,"White"),null)

        adapter?.notifyDataSetChanged()
    }

    //RecyclerView Code
    inner class RecyclerViewAdapter : BaseRecyclerViewAdapter(this@CreatePersonnelActivity)
    {
        /**
         * View type ids returned on the enumerate pass. onCreateViewHolder maps each id to a
         * layout, and any other id becomes a footer.
         */
        private val IMAGE_VIEW = 1
        private val FIELD_VIEW = 2
        private val FIELD_VIEW_NUMERIC = 3
        private val FIELD_VIEW_NUMERIC_DOUBLE = 4
        private val FIELD_SPINNER_VIEW = 5
        private val FOOTER_VIEW = 6

        /**
         * Counts the identifier and footer rows (2), plus the Creator row, a Type row when there
         * is more than one type, the owner organization row for super and admin, every filtered
         * input, and email and phone. For an admin with three types, no creator and four inputs: 2
         * + 1 + 1 + 4 + 2 = 10 rows, with the owner row at 8.
         */
        fun numberOfRowsInTable(): Int
        {
            var numberOfRows: Int
            val showCreator = ((userRole == "leader" || userRole == "super" || userRole == "admin") && personnelData["user"] != null)
            numberOfRows = if (showCreator) 3 else 2

            if (availableTypes!!.size > 1)
            {
                numberOfRows++
            }

            if (userRole == "super" || userRole == "admin")
            {
                numberOfRows++
            }
            return numberOfRows + ((inputArray?.size ?: 0) + 2)
        }

        override fun getItemCount(): Int {
            return numberOfRowsInTable()
        }

        /**
         * Decides each row's kind from its position. When enumerate is false it also binds the
         * holder; when it is true, only the view type is computed and the holder is not touched.
         * Branches are tried in order: identifier, Type, Creator, inputs, email, phone, owner
         * organization, footer. typePosition is the first input row: 1, plus one each for a Type
         * row and a Creator row.
         */
        override fun setupEnumerateView(holder: RecyclerView.ViewHolder?, position: Int, enumerate: Boolean): Int
        {
            var value: String
            var viewType: Int
            val showCreator = ((userRole == "leader" || userRole == "super" || userRole == "admin") && personnelData["user"] != null)
            var typePosition = 1
            if (availableTypes!!.size > 1)
            {
                typePosition += 1
            }
            if (showCreator)
            {
                typePosition += 1
            }
            if (position == 0) //Identifier
            {
                viewType = FIELD_VIEW
                val fieldHolder: FieldViewHolder
                if (!enumerate)
                {
                    fieldHolder = holder as FieldViewHolder
                    fieldHolder.setupColorsForView(this@CreatePersonnelActivity)
                    val config = AppDelegate.instance.configuration
                    if (config != null)
                    {
                        fieldHolder.label.text = "Person #"
                        val personType = personnelData["type"] as? String
                        var typeDisplay = ""
                        for (typeItem in availableTypes!!)
                        {
                            if (typeItem["value"] == personType)
                            {
                                typeDisplay = typeItem["display"] as String
                                break
                            }
                        }
                        // The label is the display name of the current type followed by " #".
                        fieldHolder.label.text = "$typeDisplay #"
                        value = (personnelData["identifier"] as? String) ?: ""
                        fieldHolder.setViewValue(value, position)
                        fieldHolder.updateFieldLabel(false)
                        fieldHolder.field.isEnabled = true
                        fieldHolder.field.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
                        // Listeners are set again on every bind because RecyclerView reuses
                        // holders across positions. Each listener carries this row position, which
                        // textFieldDidChange decodes.
                        fieldHolder.setTextChangedListener(TextChangeHandler(this@CreatePersonnelActivity, fieldHolder, position))
                        fieldHolder.setFieldActionListener(FocusNextHandler(this, this@CreatePersonnelActivity, fieldHolder, position))
                    }
                }
            }
            else if (position == 1 && availableTypes!!.size > 1) //Type
            {
                viewType = FIELD_SPINNER_VIEW
                val fieldHolder: FieldViewHolder
                if (!enumerate)
                {
                    fieldHolder = holder as FieldViewHolder
                    fieldHolder.setupColorsForView(this@CreatePersonnelActivity)
                    fieldHolder.label.text = "Type"
                    val personType = personnelData["type"] as? String
                    // Falls back to the first type when personnelData's type matches none of them.
                    var spinnerPos = 0
                    var spinnerPosValue = ""
                    for ((i,item) in availableTypes!!.withIndex())
                    {
                        if (item["value"] == personType)
                        {
                            spinnerPos = i
                            spinnerPosValue = item["display"] as String
                            break
                        }
                    }

                    fieldHolder.setViewValue(spinnerPosValue, position)
                    val adapter = TypeSpinnerAdapter(this@CreatePersonnelActivity, availableTypes!!)
                    fieldHolder.spinner.adapter = adapter
                    fieldHolder.spinner.setSelection(spinnerPos,false)
                    fieldHolder.updateFieldLabel(false)
                    fieldHolder.setSpinnerChangedListener(TypeSpinnerHandler(this@CreatePersonnelActivity, position))
                }
            }
            else if (position == typePosition - 1 && showCreator) //createdBy
            {
                viewType = FIELD_VIEW
                val fieldHolder: FieldViewHolder
                if (!enumerate)
                {
                    fieldHolder = holder as FieldViewHolder
                    fieldHolder.setupColorsForView(this@CreatePersonnelActivity)
                    fieldHolder.label.text = "Creator"
                    value = (personnelData["user"] as String)
                    fieldHolder.setViewValue(value, position)
                    fieldHolder.updateFieldLabel(false)
                    fieldHolder.field.isEnabled = false
                    fieldHolder.setTextChangedListener(TextChangeHandler(this@CreatePersonnelActivity, fieldHolder, position))
                    fieldHolder.setFieldActionListener(FocusNextHandler(this, this@CreatePersonnelActivity, fieldHolder, position))
                }
            }
            else if (position - typePosition < inputArray!!.size) //Input values
            {
                val field = inputArray!![position - typePosition]
                val prompt = field["prompt"] as? String
                val type = field["type"] as String
                val refs = field["ref"] as List<String>
                val editable = field["editable"] as Boolean

                //Get value of ref to display
                var formData = personnelData["data"] as Map<*, *>
                var formValue = ""
                for (ref in refs)
                {
                    val nextObj = formData[ref]
                    if (nextObj is List<*>)
                    {
                        //We need to add all of the strings in this array
                        for ((j, item) in nextObj.withIndex())
                        {
                            if (j != 0)
                            {
                                formValue += ", "
                            }
                            formValue += item
                        }
                    }
                    else if (nextObj is String)
                    {
                        formValue = nextObj
                    }
                    else if (nextObj is Map<*, *>)
                    {
                        formData = nextObj
                    }
                }

                val fieldHolder: FieldViewHolder
                val imageHolder: ImageFieldViewHolder
                when (type) {
                    "image" -> {
                        viewType = IMAGE_VIEW
                        if (!enumerate) {
                            imageHolder = holder as ImageFieldViewHolder
                            imageHolder.setupColorsForView(this@CreatePersonnelActivity)
                            if (formValue.isNotEmpty()) {
                                // URLs are rewritten to https before the cache lookup, so lookups
                                // use the https form. On a cache miss, ImageLoadTask loads the
                                // image for this holder.
                                formValue = formValue.replace("http://", "https://")
                                val img = imageCache[formValue]
                                if (img != null) {
                                    //Clear usual placeholder image to ensure the proper image is being shown in the recycler view
                                    imageHolder.imageView.setImageBitmap(null)
                                    imageHolder.imageView.setImageBitmap(img)
                                } else {
                                    ImageLoadTask(this@CreatePersonnelActivity, formValue, imageHolder).loadImage()
                                }
                            }
                        }
                    }
                    "number", "quantity", "stockLevelThreshold" -> {
                        viewType = FIELD_VIEW_NUMERIC
                        if (!enumerate) {
                            fieldHolder = holder as FieldViewHolder
                            fieldHolder.setupColorsForView(this@CreatePersonnelActivity)
                            fieldHolder.label.text = prompt
                            fieldHolder.setViewValue(formValue, position)
                            fieldHolder.updateFieldLabel(false)
                            fieldHolder.field.isEnabled = editable
                            fieldHolder.field.inputType =
                                InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL or InputType.TYPE_NUMBER_FLAG_SIGNED
                            fieldHolder.setTextChangedListener(TextChangeHandler(this@CreatePersonnelActivity, fieldHolder, position))
                            fieldHolder.setFieldActionListener(FocusNextHandler(this, this@CreatePersonnelActivity, fieldHolder, position))
                        }
                    }
                    "price" -> {
                        viewType = FIELD_VIEW_NUMERIC_DOUBLE
                        if (!enumerate) {
                            fieldHolder = holder as FieldViewHolder
                            fieldHolder.setupColorsForView(this@CreatePersonnelActivity)
                            // Price fields show the schema's currency in the label and default to
                            // USD when none is configured.
                            val currency = if (field["currency"] != null) field["currency"] as String else "USD"
                            fieldHolder.label.text = "$prompt ($currency)"
                            fieldHolder.setViewValue(formValue, position)
                            fieldHolder.updateFieldLabel(false)
                            fieldHolder.field.isEnabled = editable
                            fieldHolder.field.inputType =
                                InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL or InputType.TYPE_NUMBER_FLAG_SIGNED
                            fieldHolder.setTextChangedListener(TextChangeHandler(this@CreatePersonnelActivity, fieldHolder, position))
                            fieldHolder.setFieldActionListener(FocusNextHandler(this, this@CreatePersonnelActivity, fieldHolder, position))
                        }
                    }
                    "choice" -> {
                        viewType = FIELD_SPINNER_VIEW
                        if (!enumerate) {
                            fieldHolder = holder as FieldViewHolder
                            fieldHolder.setupColorsForView(this@CreatePersonnelActivity)
                            fieldHolder.label.text = prompt
                            val values = field["choices"] as? List<MutableMap<String, Any>>
                            if (values != null)
                            {
                                //Position 0 is the "Select an Option" placeholder
                                var currentPosition = 0
                                var currentVal = ""
                                for ((i, item) in values.withIndex())
                                {
                                    // A match by id gives spinner position i + 1. An unmatched or
                                    // empty value keeps the placeholder and an empty display
                                    // value.
                                    if (item["id"] == formValue)
                                    {
                                        currentPosition = i + 1
                                        currentVal = item["value"] as String
                                        break
                                    }
                                }

                                fieldHolder.setViewValue(currentVal, position)
                                val adapter = PropertySpinnerAdapter(this@CreatePersonnelActivity, values, "Select an Option")
                                fieldHolder.spinner.adapter = adapter
                                fieldHolder.spinner.setSelection(currentPosition, false)
                                fieldHolder.updateFieldLabel(false)
                            }

                            fieldHolder.spinner.isEnabled = editable
                            // Receives typePosition along with the row position; that is the same
                            // offset used to map rows to inputArray indexes.
                            fieldHolder.setSpinnerChangedListener(SpinnerOffsetHandler(this@CreatePersonnelActivity, position, typePosition))
                        }
                    }
                    else -> {
                        viewType = FIELD_VIEW
                        if (!enumerate) {
                            fieldHolder = holder as FieldViewHolder
                            fieldHolder.setupColorsForView(this@CreatePersonnelActivity)
                            fieldHolder.label.text = prompt
                            fieldHolder.setViewValue(formValue, position)
                            fieldHolder.updateFieldLabel(false)
                            fieldHolder.field.isEnabled = editable
                            fieldHolder.field.inputType =
                                InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
                            fieldHolder.setTextChangedListener(TextChangeHandler(this@CreatePersonnelActivity, fieldHolder, position))
                            fieldHolder.setFieldActionListener(FocusNextHandler(this, this@CreatePersonnelActivity, fieldHolder, position))
                        }
                    }
                }
            }
            else if (position - typePosition == inputArray!!.size) //Email
            {
                viewType = FIELD_VIEW
                val fieldHolder: FieldViewHolder
                if (!enumerate)
                {
                    fieldHolder = holder as FieldViewHolder
                    fieldHolder.setupColorsForView(this@CreatePersonnelActivity)
                    fieldHolder.label.text = "Email"
                    value = (personnelData["email"] as? String) ?: ""
                    fieldHolder.setViewValue(value, position)
                    fieldHolder.updateFieldLabel(false)
                    fieldHolder.field.isEnabled = true
                    fieldHolder.field.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
                    fieldHolder.setTextChangedListener(TextChangeHandler(this@CreatePersonnelActivity, fieldHolder, position))
                    fieldHolder.setFieldActionListener(FocusNextHandler(this, this@CreatePersonnelActivity, fieldHolder, position))
                }
            }
            else if (position - typePosition == inputArray!!.size + 1) //Phone
            {
                viewType = FIELD_VIEW
                val fieldHolder: FieldViewHolder
                if (!enumerate)
                {
                    fieldHolder = holder as FieldViewHolder
                    fieldHolder.setupColorsForView(this@CreatePersonnelActivity)
                    fieldHolder.label.text = "Phone Number"
                    value = (personnelData["phone"] as? String) ?: ""
                    fieldHolder.setViewValue(value, position)
                    fieldHolder.updateFieldLabel(false)
                    fieldHolder.field.isEnabled = true
                    fieldHolder.field.inputType = InputType.TYPE_CLASS_PHONE
                    fieldHolder.setTextChangedListener(TextChangeHandler(this@CreatePersonnelActivity, fieldHolder, position))
                    fieldHolder.setFieldActionListener(FocusNextHandler(this, this@CreatePersonnelActivity, fieldHolder, position))
                }
            }
            else if ((userRole == "super" || userRole == "admin") && position == (numberOfRowsInTable() - 2)) //Owner organization
            {
                viewType = FIELD_SPINNER_VIEW
                val fieldHolder: FieldViewHolder
                if (!enumerate)
                {
                    fieldHolder = holder as FieldViewHolder
                    fieldHolder.setupColorsForView(this@CreatePersonnelActivity)
                    fieldHolder.label.text = "Owner Organization"
                    val org = personnelData["organization"] as? String
                    // Before organizations load, the row shows personnelData's organization text,
                    // if any, in a disabled spinner. Afterwards it lists availableOrganizations
                    // with selectedOrganization preselected, or the first entry when no id
                    // matches.
                    if (ownerOrgIsEnabled)
                    {
                        var currentPosition = 0
                        var currentValue = ""
                        for ((i,organization) in availableOrganizations.withIndex())
                        {
                            if (organization["id"] as String == selectedOrganization)
                            {
                                currentPosition = i
                                currentValue = organization["name"] as String
                                break
                            }
                        }
                        fieldHolder.setViewValue(currentValue, position)
                        val adapter = OrganizationSpinnerAdapter(this@CreatePersonnelActivity, availableOrganizations)
                        fieldHolder.spinner.adapter = adapter
                        fieldHolder.spinner.setSelection(currentPosition, false)
                    }
                    else if (org != null)
                    {
                        fieldHolder.setViewValue(org, position)
                    }
                    fieldHolder.updateFieldLabel(false)
                    fieldHolder.spinner.isEnabled = ownerOrgIsEnabled
                    fieldHolder.setSpinnerChangedListener(OrganizationSpinnerHandler(this@CreatePersonnelActivity, position))
                }
            }
            else
            {
                // Any remaining position is the last row, the footer.
                viewType = FOOTER_VIEW
            }
            //The row's view type is only reported on the enumerate pass
            return if (enumerate) viewType else FOOTER_VIEW
        }

        /**
         * Every field type shares the list_item_field layout and differs only in the flags passed
         * to FieldViewHolder. Images get their own layout, and any other id, including
         * FOOTER_VIEW, inflates the footer.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder
        {
            var viewHolder: RecyclerView.ViewHolder? = null
            var view: View? = null
            val inflater = LayoutInflater.from(parent.context)
            if (viewType == IMAGE_VIEW)
            {
                //Image field view
                view = inflater.inflate(R.layout.list_item_image_field, parent, false)
                viewHolder = ImageFieldViewHolder(view)
            }
            else if (viewType == FIELD_VIEW)
            {
                //Single field view
                view = inflater.inflate(R.layout.list_item_field, parent, false)
                viewHolder = FieldViewHolder(view, this@CreatePersonnelActivity, false, false)
            }
            else if (viewType == FIELD_VIEW_NUMERIC)
            {
                //Single field view
                view = inflater.inflate(R.layout.list_item_field, parent, false)
                viewHolder = FieldViewHolder(view, this@CreatePersonnelActivity, false, true)
            }
            else if (viewType == FIELD_VIEW_NUMERIC_DOUBLE)
            {
                //Single field view
                view = inflater.inflate(R.layout.list_item_field, parent, false)
                viewHolder = FieldViewHolder(view, this@CreatePersonnelActivity, false, true, true)
            }
            else if (viewType == FIELD_SPINNER_VIEW)
            {
                //Single field view
                view = inflater.inflate(R.layout.list_item_field, parent, false)
                viewHolder = FieldViewHolder(view, this@CreatePersonnelActivity, true, false)
            }
            else
            {
                view = inflater.inflate(R.layout.list_item_options_footer_medium, parent, false)
                viewHolder = FooterViewHolder(view)
            }

            return viewHolder!!
        }
    }
}
