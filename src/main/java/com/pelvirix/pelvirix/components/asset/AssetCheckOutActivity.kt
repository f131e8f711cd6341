/*
 * Lets the user check out a quantity of one asset to a chosen person. Intent extras supply the
 * asset type text, the asset id and the available count. A fixed four-row list collects the
 * quantity and the person, and the adapter's callbacks copy them into the `quantity` and
 * `personnel` fields. `handleCheckOut` validates both, calls `WebUtilities.checkOutAsset`, and on
 * success returns the resulting group with result code 1122 before finishing. The person list
 * comes from the `AppDelegate` cache or from a fetch, and a person created in
 * `CreatePersonnelActivity` comes back through `onActivityResult`.
 */
package com.pelvirix.pelvirix.components.asset

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.text.InputType
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.Spinner
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.pelvirix.pelvirix.AppDelegate
import com.pelvirix.pelvirix.R
import com.pelvirix.pelvirix.adapters.PersonnelSpinnerAdapter
import com.pelvirix.pelvirix.components.personnel.CreatePersonnelActivity
import com.pelvirix.pelvirix.components.shared.BaseActivity
import com.pelvirix.pelvirix.components.shared.BaseRecyclerViewAdapter
import com.pelvirix.pelvirix.utilities.WebUtilities
import com.pelvirix.pelvirix.views.CheckOutLimitViewHolder
import com.pelvirix.pelvirix.views.FieldViewHolder
import com.pelvirix.pelvirix.views.FooterViewHolder
import com.pelvirix.pelvirix.displayGeneralAlert
import com.pelvirix.pelvirix.getColorWithName
import com.pelvirix.pelvirix.hideKeyboard
import com.pelvirix.pelvirix.setColorFilter

class AssetCheckOutActivity : BaseActivity(), View.OnClickListener {

    /**
     * Request code for `CreatePersonnelActivity`; `onActivityResult` acts only on results that
     * carry this code.
     */
    private val CREATE_PERSONNEL_CODE = 1113
    private var navigationBar : LinearLayout? = null
    private var closeButtonContainer : CardView? = null
    private var titleLabel : TextView? = null
    private var checkOutButton : Button? = null
    private var closeButton : Button? = null
    private var closeIcon : View? = null
    private var progressIndicator : ProgressBar? = null
    private var adapter : RecyclerViewAdapter? = null

    var recyclerView : RecyclerView? = null
    private var assetTypeString  = ""
    private var assetId  = ""
    /**
     * Shown only in the row 0 label text.
     */
    private var availableQuantity  = 0
    /**
     * Set from a successful checkout response and sent back in the result intent; cleared in
     * `back`.
     */
    private var groupToUpdate : Map<String, Any>? = null
    /**
     * Selected person map; the code reads "id" and "name" from it and casts both to `String`.
     */
    private var personnel : Map<String, Any>? = null
    /**
     * Stays null until a cache or fetch supplies it; spinner position p above 1 maps to list index
     * p-2.
     */
    private var availablePersonnel: List<Map<String, Any>>? = null
    /**
     * Raw text of the quantity field, so rebinding row 1 restores exactly what was typed; parsed
     * only at checkout.
     */
    private var quantity = ""

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_asset_check_out)

        // Setup Views //
        bgView = findViewById(R.id.bg_view)
        navigationBar = findViewById(R.id.navigation_bar)
        closeButtonContainer = findViewById(R.id.close_button_container)
        titleLabel = findViewById(R.id.title_label)
        checkOutButton = findViewById(R.id.check_out_button)
        closeButton = findViewById(R.id.close_button)
        closeIcon = findViewById(R.id.close_icon)
        progressIndicator = findViewById(R.id.progress_indicator)
        recyclerView = findViewById(R.id.recycler_view)

        // Setup On Click //
        bgView?.setOnClickListener(this)
        checkOutButton?.setOnClickListener(this)
        closeButton?.setOnClickListener(this)

        // Setup Data //
        availablePersonnel = AppDelegate.instance.availablePersonnel
        // If no shared list is cached yet, a fetch starts with no search text. The result is
        // stored asynchronously, replaces availablePersonnel and rebinds the person row.
        if (availablePersonnel == null) {
            updatePersonnel(null)
        }
        // The `as String` cast throws if either extra is absent, so callers must pass both.
        assetTypeString = intent.getStringExtra("assetTypeString") as String
        assetId = intent.getStringExtra("assetId") as String
        // Falls back to 0 when the extra is missing.
        availableQuantity = intent.getIntExtra("availableQuantity", 0)

        titleLabel?.setText("Check Out " + assetTypeString)

        // Setup Table //
        val layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        recyclerView?.layoutManager = layoutManager
        adapter = RecyclerViewAdapter()
        recyclerView?.adapter = adapter
    }

    override fun onClick(v: View) {

        when (v.id) {
            R.id.bg_view -> areaTapped()
            R.id.check_out_button -> handleCheckOut()
            R.id.close_button -> back()
        }

    }

    // Check Out //

    private fun handleCheckOut() {

        // Focus is cleared before validation so the keyboard closes even when an alert follows.
        hideKeyboard()
        currentFocus?.clearFocus()

        // Text that is not an integer becomes -1, so "2.5", "abc" and "-3" all fail the check
        // below, while "3" gives 3.
        val quantity = this.quantity.toIntOrNull() ?: -1

        if ((this.quantity == "") or (quantity <= 0)) {
            displayGeneralAlert(this, "Check Out", "Please Enter The Quantity To Check Out.")
            return
        }

        // `return` inside `run` leaves `handleCheckOut` entirely when no person is selected.
        val personnel = this.personnel ?: run {
            displayGeneralAlert(this, "Check Out", "Please Select A Person To Check Out This " + assetTypeString + ".")
            return
        }

        val personnelId = personnel["id"] as String
        // The original title is kept here so the failure path can restore it after the text is
        // blanked.
        val previousTitle = checkOutButton?.text
        // Both buttons are disabled so neither a second request nor closing the screen can happen
        // mid-request.
        checkOutButton?.isEnabled = false
        closeButton?.isEnabled = false
        checkOutButton?.text = ""
        progressIndicator?.visibility = View.VISIBLE

        // A null group means the request failed: the alert is shown and the buttons, progress bar
        // and title are reset so the user can retry.
        WebUtilities.checkOutAsset(this, assetId, quantity, personnelId, null) { group ->
            if (group == null) {
                displayGeneralAlert(this, "Check Out " + assetTypeString, "We're Having Trouble Checking Out Your " + assetTypeString + ". Please Try Again.")
                checkOutButton?.isEnabled = true
                closeButton?.isEnabled = true
                progressIndicator?.visibility = View.INVISIBLE
                checkOutButton?.text = previousTitle
            } else {
                this.groupToUpdate = group
                // The cast to `HashMap` supplies a `Serializable` for the extra; it throws if the
                // returned map is another `Map` type.
                val intent = Intent().putExtra("groupToUpdate", this.groupToUpdate as HashMap<String, Any>)
                setResult(1122, intent)
                finish()
            }
        }

    }

    // Person Info //

    private fun updatePersonnel(searchText : String?) {

        // The callback replaces the cached list and rebinds only row 2, the person spinner row.
        WebUtilities.fetchPersonnelForAssignment(this, searchText, 0) { list ->
            availablePersonnel = list
            adapter?.notifyItemChanged(2)
        }

    }

    private fun createNewPersonnel() {

        val intent = Intent(this, CreatePersonnelActivity::class.java)
        startActivityForResult(intent, CREATE_PERSONNEL_CODE)
        // Slide-up entry, paired with the slide-down exit used in `back`.
        overridePendingTransition(R.anim.slide_up, R.anim.no_animation)

    }

    // View Updates //

    internal fun textFieldDidChange(field: EditText, position: Int) {

        // Only row 1 holds a text field; other positions are ignored.
        when (position) {
            1 -> quantity = field.text.toString()
        }

    }

    internal fun spinnerSelectionDidChange(position: Int, spinner: Spinner) {

        // Spinner layout: 0 means no choice, 1 means create a new person, and 2 onward are people,
        // e.g. position 4 selects `availablePersonnel[2]`. Position 0 leaves `personnel`
        // unchanged.
        if (position > 1) {
            personnel = availablePersonnel?.get(position-2)
        } else if (position == 1) {
            createNewPersonnel()
            // Resetting to 0 keeps the "create" entry from staying selected; the listener then
            // fires with 0, which changes nothing.
            spinner.setSelection(0,true)
        }

    }

    // Generic //

    override fun back() {

        groupToUpdate = null
        super.back()
        overridePendingTransition(R.anim.no_animation, R.anim.slide_down)

    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {

        super.onActivityResult(requestCode, resultCode, data)

        // 1122 is the success code from `CreatePersonnelActivity`. The new person becomes the
        // selection, and the list is reread from the shared cache so the spinner can find them
        // when rebound.
        if (requestCode == CREATE_PERSONNEL_CODE && resultCode == 1122) {

            val person = data?.getSerializableExtra("personnel") as? HashMap<String, Any>
            if (person != null) {
                this.personnel = person
                availablePersonnel = AppDelegate.instance.availablePersonnel
                adapter?.notifyDataSetChanged()
            }

        }

    }

    override fun setupColorsForView() {

        super.setupColorsForView()

        // `statusBarColor` exists only from API 21.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.statusBarColor = getColorWithName(this, "TableBackground")
        }
        bgView?.setBackgroundColor(getColorWithName(this, "TableBackground"))
        recyclerView?.setBackgroundColor(getColorWithName(this, "TableBackground"))
        titleLabel?.setTextColor(getColorWithName(this, "PrimaryText"))
        closeButtonContainer?.setCardBackgroundColor(getColorWithName(this, "White"))
        // `mutate` makes the tint apply to this drawable instance alone rather than to every view
        // sharing the resource.
        var drawable = closeButtonContainer?.background?.mutate()
        setColorFilter(drawable, getColorWithName(this, "White"), null)
        drawable = closeIcon?.background?.mutate()
        setColorFilter(drawable, getColorWithName(this, "DarkGrey"), null)
        checkOutButton?.setBackgroundColor(getColorWithName(this, "BrandPrimary"))
        checkOutButton?.setTextColor(getColorWithName(this, "White"))
        drawable = progressIndicator?.indeterminateDrawable?.mutate()
        setColorFilter(drawable, getColorWithName(this, "White"), null)
        // Rebinds every row so the view holders apply the current colors.
        adapter?.notifyDataSetChanged()

    }

    // Recycler View //

    inner class RecyclerViewAdapter : BaseRecyclerViewAdapter(this@AssetCheckOutActivity) {

        private var LIMIT_VIEW = 0
        private val FIELD_VIEW = 1
        private val SPINNER_VIEW = 2
        private val FOOTER_VIEW = 3

        /**
         * With `enumerate` true it returns the view type for the position without touching
         * `holder`; with false it binds `holder`. Position 3 matches no branch, so it gets
         * `FOOTER_VIEW`.
         */
        override fun setupEnumerateView(holder: RecyclerView.ViewHolder?, position: Int, enumerate: Boolean): Int {

            when(position) {
                0 -> {
                    if (enumerate) {
                        return LIMIT_VIEW
                    }
                    val limitHolder = holder as CheckOutLimitViewHolder
                    limitHolder.setupColorsForView(this@AssetCheckOutActivity)
                    // Singular only for exactly 1, e.g. 0 gives "0 copies available to check out".
                    limitHolder.label.text = if (availableQuantity == 1) { "1 copy available to check out"} else { availableQuantity.toString() + " copies available to check out"}
                }
                1 -> {
                    if (enumerate) {
                        return FIELD_VIEW
                    }
                    val field = holder as FieldViewHolder
                    field.setupColorsForView(this@AssetCheckOutActivity)
                    field.label.text = "Quantity"
                    field.setViewValue(quantity, position)
                    field.updateFieldLabel(false)
                    field.field.isEnabled = true
                    // The keyboard accepts signed and decimal input, but `handleCheckOut` accepts
                    // only positive integers.
                    field.field.inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_SIGNED or InputType.TYPE_NUMBER_FLAG_DECIMAL
                    // Each edit writes the field text into `quantity` through
                    // `textFieldDidChange`.
                    field.setTextChangedListener {
                        textFieldDidChange(field.field, position)
                    }
                    field.setFieldActionListener {
                        focusNextField(recyclerView, field.field, position)
                    }
                }
                2 -> {
                    if (enumerate) {
                        return SPINNER_VIEW
                    }
                    val spinnerHolder = holder as FieldViewHolder
                    spinnerHolder.setupColorsForView(this@AssetCheckOutActivity)
                    spinnerHolder.label.text = "Select a Person"
                    var personName = ""
                    var personIndex = 0
                    // The selected person's list index i becomes spinner index i+2. For example, a
                    // match at i=2 increments `index` from 1 to 3 and sets `personIndex` to 4.
                    // With no match it stays 0 and the spinner shows no choice, though `personnel`
                    // stays set.
                    if (personnel != null) {
                        val person = personnel!!
                        personName = person["name"] as String
                        if (availablePersonnel != null) {
                            // Spinner rows for people start after the two leading entries
                            var index = 1
                            for (availablePerson in availablePersonnel!!) {
                                if (person["id"] == availablePerson["id"]) {
                                    personIndex = index + 1
                                    break
                                }
                                index++
                            }
                        }
                    }
                    spinnerHolder.setViewValue(personName, position)
                    // A new spinner adapter is built on each bind from the current list, which may
                    // still be null.
                    val spinnerAdapter = PersonnelSpinnerAdapter(this@AssetCheckOutActivity, availablePersonnel)
                    spinnerHolder.spinner.adapter = spinnerAdapter
                    // Passing `false` for animation selects the matching row without animating it.
                    spinnerHolder.spinner.setSelection(personIndex, false)
                    spinnerHolder.updateFieldLabel(false)
                    spinnerHolder.spinner.isEnabled = true
                    spinnerHolder.setSpinnerChangedListener { _, _, selected, _ ->
                        spinnerSelectionDidChange(selected, spinnerHolder.spinner)
                    }
                }
            }
            return FOOTER_VIEW

        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {

            val inflater = LayoutInflater.from(parent.context)
            // The quantity and spinner rows inflate the same layout; the two boolean flags passed
            // to `FieldViewHolder` differ between them.
            if (viewType == LIMIT_VIEW) {
                val limitView = inflater.inflate(R.layout.list_item_check_out_limit, parent, false)
                return CheckOutLimitViewHolder(limitView)
            } else if (viewType == FIELD_VIEW) {
                val field = inflater.inflate(R.layout.list_item_field, parent, false)
                return FieldViewHolder(field, this@AssetCheckOutActivity, false, true)
            } else if (viewType == SPINNER_VIEW) {
                val spinner = inflater.inflate(R.layout.list_item_field, parent, false)
                return FieldViewHolder(spinner, this@AssetCheckOutActivity, true, false)
            }
            val footer = inflater.inflate(R.layout.list_item_options_footer_medium, parent, false)
            return FooterViewHolder(footer)

        }

        override fun getItemCount(): Int {

            // Always four rows: limit label, quantity, person and footer.
            return 4

        }

    }

}
