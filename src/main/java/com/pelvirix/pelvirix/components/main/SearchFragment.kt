/*
 * Shows the user's asset library as a paged, filterable list that ends in a footer row, and sends
 * toolbar taps to the account screen, the cart or the demo exit. Pages from
 * WebUtilities.fetchAssetsForUser go into assetArray, the full loaded list, and displayArray, the
 * list the adapter shows. Typing rebuilds displayArray from assetArray with a local filter, then
 * after 800 ms without typing merges server search results into it. The flags isReloading,
 * isSearching and shouldReload, together with currentPageNumber and maxPageNumber, decide whether
 * a page fetch runs and whether its rows replace the lists or are appended. The inner adapter
 * binds each row from per-type schemas in the app configuration, following key paths into each
 * asset's data map, and uses expandedRows to show or hide its detail fields.
 */
package com.pelvirix.pelvirix.components.main

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Typeface
import android.os.Bundle
import android.os.Handler
import android.text.Editable
import android.text.TextWatcher
import android.transition.TransitionManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.res.ResourcesCompat
import androidx.core.view.ViewCompat
import androidx.recyclerview.widget.RecyclerView

import com.pelvirix.pelvirix.AppDelegate
import com.pelvirix.pelvirix.R
import com.pelvirix.pelvirix.components.account.AccountActivity
import com.pelvirix.pelvirix.components.asset.AssetActivity
import com.pelvirix.pelvirix.components.purchase.CartActivity
import com.pelvirix.pelvirix.components.shared.BaseFragment
import com.pelvirix.pelvirix.components.shared.BaseRecyclerViewAdapter
import com.pelvirix.pelvirix.utilities.WebUtilities
import com.pelvirix.pelvirix.views.AssetViewHolder
import com.pelvirix.pelvirix.views.FooterViewHolder
import com.pelvirix.pelvirix.getColorWithName
import com.pelvirix.pelvirix.setColorFilter
import com.pelvirix.pelvirix.px

import java.util.Locale

import kotlin.math.abs

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * Fragment that receives clicks on the profile and cart buttons and on the background and empty
 * views. onCreateView builds the views, the adapter, the typefaces and both lists, and every other
 * method reads them, so it must run first.
 */
class SearchFragment : BaseFragment(), View.OnClickListener {
    
    /**
     * Factory that returns a fragment with an empty argument Bundle; nothing in this class reads
     * arguments.
     */
    companion object {
        @JvmStatic
        fun newInstance() = SearchFragment().apply {
            arguments = Bundle()
        }
    }
    
    /**
     * onCreateView sets this bar's top margin to the window's top inset.
     */
    var navigationBar: RelativeLayout? = null
    /**
     * Registered for clicks, which go to areaTapped like background taps; setupColorsForView gives
     * it the table background colour.
     */
    private var emptyView: RelativeLayout? = null
    
    /**
     * Its background turns transparent when displayArray is empty or null and table-coloured when
     * it has rows; see updateTableElements.
     */
    private var recyclerViewBG: View? = null
    private var searchFieldContainer: androidx.cardview.widget.CardView? = null
    private var profileButtonContainer: androidx.cardview.widget.CardView? = null
    private var cartButtonContainer: androidx.cardview.widget.CardView? = null
    
    /**
     * Holds "Loading…" or "Searching…" while the spinner shows, and the no-matching-assets text
     * after updateTableDisplay hides the spinner.
     */
    private var emptyLabel: TextView? = null
    private var emptyInstructionLabel: TextView? = null
    private var progressIndicator: ProgressBar? = null
    
    /**
     * Every text change, including the setText("") after each page fetch, runs performSearch.
     */
    private var searchField: EditText? = null
    private var profileButton: Button? = null
    private var cartButton: Button? = null
    private var profileIcon: View? = null
    private var cartIcon: View? = null
    
    private var refreshControl: androidx.swiperefreshlayout.widget.SwipeRefreshLayout? = null
    
    private var recyclerView: RecyclerView? = null
    private var adapter: RecyclerViewAdapter? = null
    
    /**
     * Every asset loaded so far across pages, in page order, with no filter applied; performSearch
     * copies or filters it into displayArray.
     */
    private var assetArray: ArrayList<HashMap<String, Any?>>? = null
    /**
     * Rows shown by the adapter. Each position below size is an asset, and position size is the
     * footer. Server search results may be appended here without being added to assetArray.
     */
    private var displayArray: ArrayList<HashMap<String, Any?>>? = null
    
    /**
     * Page asked for last, starting at 0; reloadAssets resets it and the scroll listener raises
     * it.
     */
    private var currentPageNumber = 0
    /**
     * Set to the first page number that came back empty, so no page at or past it is fetched.
     * Int.MAX_VALUE means the last page is not known yet.
     */
    private var maxPageNumber = Int.MAX_VALUE
    /**
     * When true, the next fetched page replaces both lists instead of being appended; the fetch
     * callback clears it.
     */
    private var shouldReload = false
    /**
     * True from the start of a page fetch until its callback runs; while it is set,
     * fetchAssetsForUser drops new calls and the scroll listener does not page.
     */
    private var isReloading = false
    /**
     * True while the search field holds text, so paging stops while a filter is active;
     * reloadAssets clears it so a reload can fetch.
     */
    private var isSearching = false
    
    /**
     * Set by editAsset to the tapped row and its asset map before both are passed to
     * AssetActivity.
     */
    private var selectedAssetData: HashMap<String, Any?>? = null
    private var selectedIndex = -1
    
    /**
     * Pending delayed server search. Each keystroke replaces it, and onDestroy cancels it.
     */
    private var globalSearchTimer: java.util.Timer? = null
    
    /**
     * Set in onCreateView and used for the detail field views made while binding rows, so a row
     * must not be bound before onCreateView runs.
     */
    lateinit var labelTypeface: Typeface
    lateinit var fieldTypeface: Typeface
    
    /**
     * displayArray positions, not asset ids, whose detail fields are shown. Positions stop
     * matching once displayArray is rebuilt, so each rebuild resets this list.
     */
    private var expandedRows: ArrayList<Int>? = null
    
    /**
     * Downloaded row images keyed by their https URL. Since sizeOf is not overridden, the LruCache
     * counts entries, so it keeps at most 5 bitmaps and evicts the least recently used one.
     */
    internal val imageCache = android.util.LruCache<String, Bitmap>(5)
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
    }
    
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // attachToRoot is false because the fragment manager attaches the returned view to the
        // container.
        val rootView = inflater.inflate(R.layout.fragment_search, container, false)
        
        bgView = rootView.findViewById(R.id.bg_view)
        
        emptyView = rootView.findViewById(R.id.empty_view)
        
        recyclerViewBG = rootView.findViewById(R.id.recycler_view_bg)
        
        navigationBar = rootView.findViewById(R.id.navigation_bar)
        
        profileButtonContainer = rootView.findViewById(R.id.profile_button_container)
        cartButtonContainer = rootView.findViewById(R.id.cart_button_container)
        searchFieldContainer = rootView.findViewById(R.id.search_field_container)
        
        emptyLabel = rootView.findViewById(R.id.empty_label)
        emptyInstructionLabel = rootView.findViewById(R.id.empty_instruction_label)
        
        searchField = rootView.findViewById(R.id.search_field)
        profileButton = rootView.findViewById(R.id.profile_button)
        cartButton = rootView.findViewById(R.id.cart_button)
        profileIcon = rootView.findViewById(R.id.profile_icon)
        cartIcon = rootView.findViewById(R.id.cart_icon)
        
        progressIndicator = rootView.findViewById(R.id.progress_indicator)
        
        refreshControl = rootView.findViewById(R.id.swipe_refresh)
        
        recyclerView = rootView.findViewById(R.id.recycler_view)
        
        // Both buttons and both tap areas report to onClick, which dispatches on the view id.
        profileButton?.setOnClickListener(this)
        cartButton?.setOnClickListener(this)
        
        bgView?.setOnClickListener(this)
        emptyView?.setOnClickListener(this)
        
        // An anonymous user is in demo mode, where the left button ends the demo (see
        // handleLeftButton), so it shows a back icon instead of the profile icon.
        if (AppDelegate.instance.isAnonymous) {
            profileIcon?.background = ResourcesCompat.getDrawable(requireActivity().resources, R.drawable.web_back_icon, null)
        } else {
            profileIcon?.background = ResourcesCompat.getDrawable(requireActivity().resources, R.drawable.profile_icon, null)
        }
        
        // Brand fonts for the label and value views that the adapter creates for each detail
        // field.
        labelTypeface = Typeface.create(ResourcesCompat.getFont(requireContext(), R.font.brand_font_semibold), Typeface.NORMAL)
        fieldTypeface = Typeface.create(ResourcesCompat.getFont(requireContext(), R.font.brand_font_medium), Typeface.NORMAL)
        
        // Vertical, not reversed; the scroll listener depends on this manager type to find the
        // last fully visible row.
        val layoutManager = androidx.recyclerview.widget.LinearLayoutManager(requireContext(), RecyclerView.VERTICAL, false)
        recyclerView?.layoutManager = layoutManager
        
        adapter = RecyclerViewAdapter()
        
        recyclerView?.adapter = adapter
        
        // Only the IME search action without a key event runs areaTapped. Returning false leaves
        // the action unconsumed, so the IME's default handling still runs.
        searchField?.setOnEditorActionListener { _, actionId, event ->
            if (event == null) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    areaTapped()
                }
            }
            
            false
        }
        
        // Filtering runs in onTextChanged, so each keystroke filters at once and restarts the
        // server search delay.
        searchField?.addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(charSequence: CharSequence, start: Int, before: Int, count: Int) {
                performSearch(charSequence.toString())
            }
            
            override fun beforeTextChanged(charSequence: CharSequence, start: Int, count: Int, after: Int) {
            
            }
            
            override fun afterTextChanged(editable: Editable) {
            
            }
        })
        
        // The cart stays hidden unless configuration features.show_purchase_option is the Boolean
        // true. A missing key, false or any non-Boolean value keeps it hidden.
        cartButtonContainer?.visibility = View.GONE
        
        AppDelegate.instance.configuration?.get("features")?.let { features ->
            (features as? Map<String, Any?>)?.let { featuresDict ->
                 (featuresDict["show_purchase_option"] as? Boolean)?.let { showPurchaseOption ->
                    if (showPurchaseOption) {
                        cartButtonContainer?.visibility = View.VISIBLE
                    }
                }
            }
        }
        
        // Loading state shown until the first page arrives; updateTableDisplay then hides the
        // spinner and swaps in the no-matching-assets text.
        emptyLabel?.text = "Loading Your Assets..."
        emptyInstructionLabel?.visibility = View.GONE
        
        progressIndicator?.visibility = View.VISIBLE
        
        // Pull to refresh starts over from page 0 and replaces both lists; updateTableDisplay
        // stops the refresh spinner once the page is shown.
        refreshControl?.setOnRefreshListener {
            reloadAssets()
        }
        
        // Both lists exist before the first fetch returns, so getItemCount returns 1 (just the
        // footer) and performSearch can copy assetArray in the meantime.
        assetArray = ArrayList()
        displayArray = ArrayList()
        
        // First fetch, page 0, run off the main thread by reloadAssets.
        reloadAssets()
        
        recyclerView?.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // Load the next page once the footer, the last row, is fully visible
                val isBottomReached = !isReloading && !isSearching && !AppDelegate.instance.isAnonymous && (recyclerView.layoutManager as? androidx.recyclerview.widget.LinearLayoutManager)?.let {
                    // itemCount is size + 1, so position size is the footer; with 20 assets the
                    // footer is position 20, and the check passes only when it is fully on screen.
                    it.findLastCompletelyVisibleItemPosition() == displayArray!!.size
                } == true
                
                if (isBottomReached) {
                    // The page counter is bumped inside the delayed runnable, 2 s later on the
                    // main thread, only when no fetch is running and no filter is active, so the
                    // scroll events of one swipe add one page and a page is never skipped.
                    // fetchAssetsForUser's guard drops calls made while a fetch is running,
                    // while a filter is active or after the last page.
                    Handler().postDelayed({
                        if (!isReloading && !isSearching) currentPageNumber++
                        fetchAssetsForUser()
                    }, 2000)
                }
            }
        })
        
        // Gives the navigation bar a top margin equal to the system window's top inset, so it sits
        // below the status bar. The insets are returned unconsumed for other listeners.
        ViewCompat.setOnApplyWindowInsetsListener(navigationBar!!) { v, insets ->
            val params = v.layoutParams as ConstraintLayout.LayoutParams
            
            params.topMargin = insets.systemWindowInsetTop
            
            insets
        }
        
        return rootView
    }
    
    /**
     * Cancelling the timer keeps a pending debounced search from calling performGlobalSearch after
     * the fragment is destroyed.
     */
    override fun onDestroy() {
        super.onDestroy()
        
        globalSearchTimer?.cancel()
    }
    
    /**
     * Acts on flags that AppDelegate holds when this screen comes back into view. A pending row
     * removal is applied before a pending full reload.
     */
    override fun onResume() {
        super.onResume()
        
        // A value above -1 is taken as a displayArray position to drop. It is reset to -1
        // afterwards so the same row is removed only once.
        if (AppDelegate.instance.shouldRemoveRowAssetLibrary() > -1) {
            displayArray?.removeAt(AppDelegate.instance.shouldRemoveRowAssetLibrary())
            
            adapter?.notifyDataSetChanged()
            
            AppDelegate.instance.setShouldRemoveRowAssetLibrary(-1)
        }
        
        // The flag is cleared before the reload so it triggers one reload only.
        if (AppDelegate.instance.shouldUpdateAssetLibrary()) {
            AppDelegate.instance.setShouldUpdateAssetLibrary(false)
            
            reloadAssets()
        }
    }
    
    /**
     * Both tap areas go to areaTapped; the profile button goes to the account screen or demo exit,
     * and the cart button opens the cart.
     */
    override fun onClick(v: View) {
        when (v.id) {
            R.id.profile_button  -> {
                handleLeftButton()
            }
            R.id.cart_button -> {
                displayCart()
            }
            R.id.bg_view -> {
                areaTapped()
            }
            R.id.empty_view -> {
                areaTapped()
            }
        }
    }
    
    /**
     * If the demo parameters hold a String identifier, asks the server to end that demo with an
     * empty completion. It does not wait for the reply: the demo state and last scanned asset are
     * cleared, then the activity finishes at once with a slide-right animation.
     */
    private fun endDemo() {        
        (AppDelegate.instance.demoParameters?.get("identifier") as? String)?.let { identifier ->
            WebUtilities.endDemoWithParameters(requireActivity(),
                    identifier) { }
        }
                
        AppDelegate.instance.destroyDemoParameters()
        AppDelegate.instance.lastScannedAsset = null
        
        activity?.finish()
        activity?.overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right)
    }
    
    /**
     * Filters the loaded assets locally right away and, for a signed-in user, schedules a server
     * search. The earlier timer is cancelled first, so fast typing yields one server call: typing
     * "a" then "b" within 800 ms cancels the "a" search and searches only for "ab".
     */
    private fun performSearch(searchText: String?) {        
        if (globalSearchTimer != null) {
            globalSearchTimer?.cancel()
            globalSearchTimer?.purge()
            globalSearchTimer = null
        }
        
        // displayArray is null only before onCreateView; the null check on searchText guards
        // callers other than the text watcher.
        if (displayArray != null && searchText != null) {
            // The rebuilt list changes positions, so no row stays expanded.
            expandedRows = ArrayList()
            
            // Start from a full copy of assetArray. With empty text this copy is the final list,
            // which drops server search results appended earlier.
            displayArray = ArrayList(assetArray!!)
            
            var localSearchText = searchText
            
            // isSearching is set as soon as there is raw text, before normalising, so paging stops
            // while the filter is computed.
            if (localSearchText.isNotEmpty()) {
                isSearching = true
                
                // Lowercases the text and keeps only letters and digits, so "Red-Box 2" becomes
                // "redbox2". Text of only punctuation or spaces becomes empty, matches every asset
                // and clears isSearching below.
                localSearchText = localSearchText.lowercase(Locale.ROOT).filter { it.isLetterOrDigit() }
                
                // Case-insensitive substring match on each asset's searchTag. Every asset in
                // assetArray must carry a String searchTag, because the cast throws otherwise.
                displayArray = ArrayList(assetArray!!.filter { (it["searchTag"] as String).contains(localSearchText, true) })
            }
            
            // updateTableDisplay hides the spinner if it is showing, so the "Searching…" state is
            // set again after it for a signed-in user with text.
            updateTableDisplay(true)
            
            // An empty normalised text means no filter, which lets the scroll listener and
            // fetchAssetsForUser page again.
            if (localSearchText.isEmpty()) {
                isSearching = false
            } else {
                // Anonymous users get no server search, so they see the result of the local filter
                // without the searching state.
                if (!AppDelegate.instance.isAnonymous) {
                    emptyLabel?.text = "Searching Your Assets..."
                    emptyInstructionLabel?.visibility = View.INVISIBLE
                    
                    progressIndicator?.visibility = View.VISIBLE
                }
            }
            
            // java.util.Timer runs the task on its own background thread, so performGlobalSearch
            // starts off the main thread.
            if (localSearchText.isNotEmpty() && !AppDelegate.instance.isAnonymous) {
                // Debounce the server-side search while the user is typing
                globalSearchTimer = java.util.Timer("globalSearchTimer")
                globalSearchTimer!!.schedule(object : java.util.TimerTask() {
                    override fun run() {
                        performGlobalSearch(localSearchText)
                    }
                }, 800)
            }
        }
    }
    
    /**
     * Runs the server search and appends hits not already shown. Null or empty text does nothing.
     * The text is normalised the same way as in performSearch; text that was already normalised
     * comes out unchanged.
     */
    private fun performGlobalSearch(search: String?) {
        if (search != null && search != "") {
            val sanitizedSearch = search.lowercase(Locale.ROOT).filter { it.isLetterOrDigit() }
            
            // The results are merged into the current displayArray, which may be a filtered copy.
            // They are not added to assetArray, so clearing or changing the filter drops them.
            WebUtilities.performAssetSearchWithParameters(requireActivity(), sanitizedSearch) { assetResults ->
                var newAssetCount = 0
                
                if (displayArray != null) {
                    // An asset counts as shown when some displayed row has the same String id.
                    // Results without a String id never match and are always appended. A hit
                    // repeated in the results matches its first copy once that copy is added, so
                    // it is added once.
                    for (asset in assetResults) {
                        var existsInLibrary = false
                        
                        for (loadedAsset in displayArray!!) {
                            val assetId = asset["id"] as? String
                            val loadedAssetId = loadedAsset["id"] as? String
                            
                            if (assetId != null && loadedAssetId != null && assetId == loadedAssetId) {
                                existsInLibrary = true
                            }
                        }
                        
                        if (!existsInLibrary) {
                            newAssetCount++
                            
                            displayArray?.add(asset)
                        }
                    }
                } else {
                    // Only before the lists exist do the server results become displayArray
                    // outright.
                    newAssetCount = assetResults.size
                    
                    displayArray = assetResults
                }
                
                // Read after merging, so it includes the new rows and the footer. With 5 rows
                // before and 2 new ones, itemCount is 8, and 8 - 1 - 2 = 5 is where the insert
                // starts.
                val previousCount = adapter?.itemCount
                
                if (newAssetCount > 0 && previousCount != null) {
                    // The new rows sit before the footer, right after the earlier rows.
                    adapter?.notifyItemRangeInserted(previousCount - 1 - newAssetCount, newAssetCount)
                }
                
                // No full refresh, because the range insert above already told the adapter. This
                // call only hides the spinner and updates the empty-state text and background.
                updateTableDisplay(false)
            }
        }
    }
    
    /**
     * Restarts paging from page 0 and marks the next page to replace both lists. isSearching is
     * cleared so the fetch guard passes even while the field still holds text; the fetch callback
     * later clears the field.
     */
    private fun reloadAssets() {
        currentPageNumber = 0
        maxPageNumber = Int.MAX_VALUE
        shouldReload = true
        isSearching = false
        
        // GlobalScope.launch without a dispatcher runs on Dispatchers.Default, so the fetch starts
        // off the main thread. If a fetch is already running, the guard drops this call, and the
        // running fetch's page check picks up the reload.
        GlobalScope.launch {
            fetchAssetsForUser()
        }
    }
    
    /**
     * Fetches currentPageNumber and merges it into the lists. The guard skips the call while a
     * filter is active, while another fetch runs, or once the page has reached maxPageNumber.
     */
    private fun fetchAssetsForUser() {        
        if (!isSearching && !isReloading && currentPageNumber < maxPageNumber) {
            isReloading = true
            // Captured so the callback can tell that reloadAssets reset the page number while this
            // page was loading.
            val pageNumber = currentPageNumber
            
            WebUtilities.fetchAssetsForUser(requireActivity(), currentPageNumber) { assetArray ->
                // A reload asked for while this page loaded was dropped and reset the page number.
                // This page is dropped in its turn and the first page is fetched for the reload.
                if (pageNumber != currentPageNumber) {
                    isReloading = false
                    fetchAssetsForUser()
                    return@fetchAssetsForUser
                }
                
                // If pages 0 to 2 have rows and page 3 comes back empty, maxPageNumber becomes 3
                // and no later page is asked for until reloadAssets resets it. An empty page on
                // reload still replaces both lists with the empty result.
                if (assetArray.isEmpty()) {
                    maxPageNumber = currentPageNumber
                }
                
                // On reload, both fields are set to the fetched list object; later pages are
                // appended through both references.
                if (shouldReload) {
                    shouldReload = false
                    
                    this.assetArray = assetArray
                    this.displayArray = assetArray
                } else {
                    this.assetArray?.addAll(assetArray)
                    this.displayArray?.addAll(assetArray)
                }
                
                // Cleared before the UI update so the scroll listener can page again once the rows
                // are shown.
                if (isReloading) {
                    isReloading = false
                }
                
                // For every displayed row whose type schema under configuration
                // search.type_schemas has initial_state_expanded true, its position is recorded as
                // expanded. A type with no schema, or without that Boolean, starts collapsed.
                AppDelegate.instance.configuration?.let { configuration ->
                    val searchDict = configuration["search"]
                    
                    (searchDict?.get("type_schemas") as? Map<String, Any?>)?.let { typeSchemas ->
                        expandedRows = ArrayList()
                        
                        if (displayArray != null && displayArray!!.size > 0) {
                            for (i in displayArray!!.indices) {
                                (typeSchemas[displayArray!![i]["type"]] as? Map<String, Any?>)?.let { typeSchema ->
                                    if (typeSchema["initial_state_expanded"] as? Boolean == true) {
                                        expandedRows!!.add(i)
                                    }
                                }
                            }
                        }
                    }
                }
                
                activity?.runOnUiThread {
                    // Clearing the field fires the text watcher, so any active filter is dropped
                    // and the list is rebuilt from assetArray. The watcher also clears the
                    // expanded set; the rows found above keep their positions in the rebuilt list,
                    // so they are put back.
                    val initialExpandedRows = expandedRows
                    searchField?.setText("")
                    expandedRows = initialExpandedRows
                    
                    // Full refresh, because reload may have replaced the whole list; this also
                    // stops the pull-to-refresh spinner and hides the loading spinner.
                    updateTableDisplay(true)
                }
            }
        }
    }
    
    /**
     * With rows, the table background colour shows behind the list; with an empty list the
     * background is transparent. The list is turned off only while displayArray is null.
     */
    private fun updateTableElements() {
        if (displayArray != null) {
            if (displayArray!!.size == 0) {
                recyclerViewBG?.setBackgroundColor(ResourcesCompat.getColor(resources, android.R.color.transparent, null))
                
                recyclerView?.isEnabled = true
            } else {
                recyclerViewBG?.setBackgroundColor(getColorWithName(requireContext(), "TableBackground"))
                
                recyclerView?.isEnabled = true
            }
        } else {
            recyclerViewBG?.setBackgroundColor(ResourcesCompat.getColor(resources, android.R.color.transparent, null))
            
            recyclerView?.isEnabled = false
        }
    }
    
    /**
     * Updates the background, stops a running pull-to-refresh and, when the spinner is visible,
     * hides it and swaps in the no-matching-assets text. reloadTable true runs a full
     * notifyDataSetChanged; callers that already sent finer notifications pass false.
     */
    private fun updateTableDisplay(reloadTable: Boolean) {
        updateTableElements()
        
        if (refreshControl!!.isRefreshing) {
            refreshControl?.isRefreshing = false
        }
        
        if (progressIndicator?.visibility == View.VISIBLE) {
            progressIndicator?.visibility = View.INVISIBLE
            
            emptyLabel?.text = "You Don't Have Any Matching Assets In Your Library. Add One To Get Started."
            emptyInstructionLabel?.visibility = View.VISIBLE
        }
        
        if (reloadTable) {
            adapter?.notifyDataSetChanged()
        }
    }
    
    /**
     * Opens AssetActivity for the asset at a displayArray position; EditAssetAction is built with
     * that position when a row is bound. The asset HashMap goes into the intent as a Serializable
     * extra with the position, and the screen slides up.
     */
    fun editAsset(index: Int) {
        if (displayArray != null) {
            selectedIndex = index
            selectedAssetData = displayArray!!.get(index)
            
            var intent = Intent(requireContext(), AssetActivity::class.java)
            intent.putExtra("selectedIndex", selectedIndex)
            intent.putExtra("assetData", selectedAssetData)
            startActivity(intent)
            activity?.overridePendingTransition(R.anim.slide_up, R.anim.no_animation)
        }
    }
    
    /**
     * An anonymous user gets a confirmation dialog that back or an outside tap cannot dismiss:
     * "Yes" ends the demo, "No" closes the dialog. A signed-in user goes to the account screen.
     */
    private fun handleLeftButton() {
        if (AppDelegate.instance.isAnonymous) {
            val appName = resources.getString(R.string.app_name)
            
            val builder = AlertDialog.Builder(requireContext()).setCancelable(false)
            
            builder.setTitle("$appName Demo")
            builder.setMessage("Thanks For Checking Out the $appName Demo. Are You Ready to Go Back?")
            builder.setPositiveButton("Yes") { dialog, which ->
                endDemo()
            }
            builder.setNegativeButton("No",
                    DialogInterface.OnClickListener { dialog, which -> dialog.cancel() })
            
            val dialog = builder.create()
            dialog.show()
        } else {
            val intent = Intent(requireContext(), AccountActivity::class.java)
            startActivity(intent)
            activity?.overridePendingTransition(R.anim.slide_up, R.anim.no_animation)
        }
    }
    
    /**
     * Opens the cart with the same slide-up animation used for the account and asset screens.
     */
    private fun displayCart() {
        val intent = Intent(requireContext(), CartActivity::class.java)
        startActivity(intent)
        activity?.overridePendingTransition(R.anim.slide_up, R.anim.no_animation)
    }
    
    /**
     * Applies named colours to the fragment's views. Each drawable is mutated before tinting, so
     * the tint changes only this view's copy and not the drawable state shared by other views from
     * the same resource.
     */
    override fun setupColorsForView() {
        super.setupColorsForView()
        
        bgView?.setBackgroundColor(getColorWithName(requireContext(), "TableBackground"))
        
        profileButtonContainer?.setCardBackgroundColor(getColorWithName(requireContext(), "White"))
        cartButtonContainer?.setCardBackgroundColor(getColorWithName(requireContext(), "White"))
        searchFieldContainer?.setCardBackgroundColor(getColorWithName(requireContext(), "FieldBackground"))
        
        emptyView?.setBackgroundColor(getColorWithName(requireContext(), "TableBackground"))
        
        emptyLabel?.setTextColor(getColorWithName(requireContext(), "InstructionText"))
        emptyInstructionLabel?.setTextColor(getColorWithName(requireContext(), "InstructionText"))
        
        progressIndicator?.indeterminateDrawable?.mutate().setColorFilter(getColorWithName(requireContext(), "InstructionText"), null)
        
        profileButtonContainer?.background?.mutate().setColorFilter(getColorWithName(requireContext(), "White"), null)
        cartButtonContainer?.background?.mutate().setColorFilter(getColorWithName(requireContext(), "White"), null)
        
        profileIcon?.background?.mutate().setColorFilter(getColorWithName(requireContext(), "DarkGrey"), null)
        cartIcon?.background?.mutate().setColorFilter(getColorWithName(requireContext(), "DarkGrey"), null)
        
        searchField?.background?.mutate().setColorFilter(getColorWithName(requireContext(), "FieldBackground"), null)
        searchField?.setTextColor(getColorWithName(requireContext(), "PrimaryText"))
        searchField?.setHintTextColor(getColorWithName(requireContext(), "FieldPlaceholder"))
        
        // The table background depends on whether displayArray has rows, so it is worked out again
        // here, and every row is rebound so rows pick up the new colours.
        updateTableElements()
        
        adapter?.notifyDataSetChanged()
    }
    
    /**
     * One asset row per displayArray entry, followed by one footer. setupEnumerateView has two
     * roles chosen by its flag: with enumerate true it only returns the view type for a position;
     * with false it binds the holder.
     */
    inner class RecyclerViewAdapter : BaseRecyclerViewAdapter(requireActivity()) {
        private val ASSET_VIEW = 0
        private val FOOTER_VIEW = 1
        
        override fun getItemCount(): Int {
            // The extra 1 is the footer, so an empty or null list still shows one row.
            return if (displayArray != null) displayArray!!.size + 1 else 1
        }
        
        /**
         * Row ids come from the hashCode of each asset's "id" value, and the footer's id is 0.
         */
        override fun getItemId(position: Int): Long {
            return if (position < displayArray!!.size) displayArray!![position]["id"].hashCode().toLong() else 0
        }
        
        override fun setupEnumerateView(holder: RecyclerView.ViewHolder?, position: Int, enumerate: Boolean): Int {
            if (position < displayArray!!.size) {
                if (enumerate) {
                    return ASSET_VIEW
                } else {
                    // Positions below size are created with ASSET_VIEW, so the holder bound here
                    // is an AssetViewHolder.
                    holder as AssetViewHolder
                    
                    holder.setupColorsForView(requireContext())
                    
                    // Edit and tap handlers are set again on each bind because a recycled holder
                    // still holds the listeners of the position it showed before.
                    holder.setEditActionListener(EditAssetAction(this@SearchFragment, position))
                    
                    holder.bgView.setOnClickListener {
                        handleOnClick(position, holder)
                    }
                    
                    // Without a configuration, only the colours and listeners above are set for
                    // the row.
                    AppDelegate.instance.configuration?.let { configuration ->
                        val scanSchemas = configuration["scan"]?.get("type_schemas") as Map<String, Map<String, Any?>>
                        val searchSchemas = configuration["search"]?.get("type_schemas") as Map<String, Any?>
                        
                        val assetData = displayArray!![position]
                        val assetType = assetData["type"] as String
                        val data = assetData["data"] as Map<String, Any?>
                        // quantity and quantityAvailable default to 0 when absent or not Int.
                        // source defaults to "asset", which gives "Edit this item"; any other
                        // source gives "Create this item".
                        val quantity = assetData["quantity"] as? Int ?: 0
                        val quantityAvailable = assetData["quantityAvailable"] as? Int ?: 0
                        val user = assetData["user"]
                        val source = assetData["source"] as? String ?: "asset"
                        
                        holder.editAssetLabel.text = if (source == "asset") "Edit this item" else "Create this item"
                        
                        // Example: quantity 5 with 2 available gives 3 checked out.
                        val quantityCheckedOut = quantity - quantityAvailable
                        
                        val searchSchema = searchSchemas[assetType] as? Map<String, Any?>
                        val scanSchema = scanSchemas[assetType]
                        val scanSchemaInput = (scanSchema?.get("input")) as? ArrayList<Map<String, Any?>>
                        
                        // Detail content is filled in only when the asset's type has both a search
                        // schema and a scan input list; otherwise those views keep what they held
                        // before.
                        if (searchSchema != null && scanSchemaInput != null) {
                            // Expanded rows show the primary and secondary values in full;
                            // collapsed rows cut them to one line.
                            if (expandedRows!!.contains(position)) {
                                holder.primaryField.maxLines = Int.MAX_VALUE
                                holder.secondaryField.maxLines = Int.MAX_VALUE
                            } else {
                                holder.primaryField.maxLines = 1
                                holder.secondaryField.maxLines = 1
                            }
                            
                            // display, track_stock_threshold, primary, secondary and detail must
                            // exist in the search schema, and track_check_in_out_status in the
                            // scan schema; each non-null cast throws if a key is missing.
                            val display = searchSchema["display"] as String
                            val trackStockThreshold = searchSchema["track_stock_threshold"] as Boolean
                            val trackCheckInOutStatus = scanSchema!!["track_check_in_out_status"] as Boolean
                            val primary = searchSchema["primary"] as Map<String, Any?>
                            val secondary = searchSchema["secondary"] as Map<String, Any?>
                            val detail = searchSchema["detail"] as Map<String, Any?>
                            
                            val image = detail["image"] as? Map<String, Any?>
                            val fields = detail["fields"] as List<Map<String, Any?>>
                            
                            if (trackStockThreshold) {
                                // The first scan input of type "quantity" gives the key path to
                                // the stock level; with no such input the stock level stays 0.
                                val quantityInput = scanSchemaInput.firstOrNull { it["type"] == "quantity" }
                                
                                val quantityRef = quantityInput?.let { it["ref"] as List<String> }
                                
                                var stockLevel = 0
                                
                                // Follow the ref path through nested maps to the stock level
                                quantityRef?.let { quantityRefList ->
                                    var lastObject: Any? = data
                                    
                                    // A Number or numeric String sets the level, a Map becomes the
                                    // map for the next key, and any other value is skipped.
                                    // Example: path ["stock","count"] over {stock: {count: "7"}}
                                    // gives 7.
                                    for (quantityRefKey in quantityRefList) {
                                        val ref = lastObject as Map<String, Any?>
                                        val refValue = ref[quantityRefKey]
                                        
                                        if (refValue is Number) {
                                            stockLevel = refValue.toInt()
                                        } else if (refValue is String) {
                                            if (refValue.toIntOrNull() != null) {
                                                stockLevel = refValue.toInt()
                                            }
                                        } else if (refValue is Map<*, *>) {
                                            lastObject = refValue
                                        }
                                    }
                                }
                                
                                // The threshold is read from the top of data, not along the ref
                                // path. Only an Int or a numeric String is used; anything else,
                                // including other number types, gives 3.
                                val stockLevelThresholdValue = data["stockLevelThreshold"]
                                val stockLevelThreshold = when {
                                    stockLevelThresholdValue is Int -> stockLevelThresholdValue
                                    stockLevelThresholdValue is String && stockLevelThresholdValue.toIntOrNull() != null -> stockLevelThresholdValue.toInt()
                                    else -> 3
                                }
                                
                                val stockLevelDiff = stockLevel - stockLevelThreshold
                                
                                holder.stockLevelField.text = stockLevel.toString()
                                
                                // The bar is full at four times the threshold. With threshold 3
                                // and stock 6, progress is 6 / 12 × 100 = 50. A stock of 0 is
                                // counted as 1, giving 8, so the bar is not empty.
                                val progressBarMinWidth = stockLevelThreshold * 4
                                
                                holder.stockLevelProgressBar.progress = (((if (stockLevel == 0) 1 else stockLevel).toFloat() / progressBarMinWidth.toFloat()) * 100).toInt()
                                
                                // Stock equal to or below the threshold shows red, and above it
                                // shows green. Example: stock 1 with threshold 3 gives a diff of
                                // -2 and the label "2 below threshold".
                                if (stockLevelDiff == 0) {
                                    holder.stockLevelProgressBar.progressDrawable = ResourcesCompat.getDrawable(context.resources, R.drawable.red_progress_bar_rounded, null)
                                    holder.stockLevelDiffView.background?.mutate().setColorFilter(getColorWithName(requireContext(), "Red"), null)
                                    holder.stockLevelDiffLabel.text = "At threshold"
                                } else if (stockLevelDiff < 0) {
                                    holder.stockLevelProgressBar.progressDrawable = ResourcesCompat.getDrawable(context.resources, R.drawable.red_progress_bar_rounded, null)
                                    holder.stockLevelDiffView.background?.mutate().setColorFilter(getColorWithName(requireContext(), "Red"), null)
                                    holder.stockLevelDiffLabel.text = "${abs(stockLevelDiff)} below threshold"
                                } else {
                                    holder.stockLevelProgressBar.progressDrawable = ResourcesCompat.getDrawable(context.resources, R.drawable.green_progress_bar_rounded, null)
                                    holder.stockLevelDiffView.background?.mutate().setColorFilter(getColorWithName(requireContext(), "Green"), null)
                                    holder.stockLevelDiffLabel.text = "${abs(stockLevelDiff)} above threshold"
                                }
                                
                                holder.stockLevelView.visibility = View.VISIBLE
                            } else {
                                holder.stockLevelView.visibility = View.GONE
                            }
                            
                            // quantity 0, or nothing checked out, shows green "All copies checked
                            // in"; everything checked out shows red. Otherwise yellow with the
                            // count: quantity 5 with 3 available gives "2 copies checked out".
                            if (trackCheckInOutStatus) {
                                if (quantity == 0) {
                                    holder.checkInOutStatusView.background = ResourcesCompat.getDrawable(context.resources, R.drawable.green_circle, null)
                                    holder.checkInOutStatusLabel.text = "All copies checked in"
                                } else if (quantityCheckedOut == quantity) {
                                    holder.checkInOutStatusView.background = ResourcesCompat.getDrawable(context.resources, R.drawable.red_circle, null)
                                    holder.checkInOutStatusLabel.text = "All copies checked out"
                                } else if (quantityCheckedOut == 0) {
                                    holder.checkInOutStatusView.background = ResourcesCompat.getDrawable(context.resources, R.drawable.green_circle, null)
                                    holder.checkInOutStatusLabel.text = "All copies checked in"
                                } else {
                                    holder.checkInOutStatusView.background = ResourcesCompat.getDrawable(context.resources, R.drawable.yellow_circle, null)
                                    holder.checkInOutStatusLabel.text = if (quantityCheckedOut == 1) "1 copy checked out" else "$quantityCheckedOut copies checked out"
                                }
                                
                                holder.checkInOutView.visibility = View.VISIBLE
                            } else {
                                holder.checkInOutView.visibility = View.GONE
                            }
                            
                            val primaryLabel = primary["label"] as String
                            val primaryType = primary["type"] as String
                            
                            var primaryValue: Any? = null
                            
                            // An "identifier" type reads the asset's top-level identifier. Any
                            // other type walks primary.ref through nested maps; the value kept is
                            // the last List or String met along the path, and other values are
                            // skipped.
                            if (primaryType == "identifier") {
                                primaryValue = assetData["identifier"] as String
                            } else {
                                val primaryRef = primary["ref"] as List<String>
                                var lastObject: Any? = data
                                
                                for (primaryRefKey in primaryRef) {
                                    val prevValue = primaryValue
                                    
                                    val ref = lastObject as Map<String, Any?>
                                    val refValue = ref[primaryRefKey]
                                    primaryValue = refValue
                                    
                                    if (refValue is List<*> || refValue is String) {
                                    } else {
                                        if (refValue is Map<*, *>) {
                                            lastObject = refValue
                                        }
                                        primaryValue = prevValue
                                    }
                                }
                            }
                            
                            // Formats the resolved value. Example: an "array" value ["a","b"]
                            // shows as "a, b". A "choice" value is an id looked up in the schema's
                            // choices and replaced by that entry's value; an id with no match
                            // stays as is. A missing value becomes "".
                            if (primaryValue != null) {
                                if (primaryType == "array") {
                                    (primaryValue as? List<*>)?.let { primaryValue = it.joinToString(", ") }
                                } else if (primaryType == "choice") {
                                    val choices = primary["choices"] as? List<Map<String, Any?>>
                                    (primaryValue as? String)?.let { choiceValue ->
                                        choices?.firstOrNull { it["id"] == choiceValue }?.let { choice ->
                                            primaryValue = choice["value"]
                                        }
                                    }
                                }
                            } else {
                                primaryValue = ""
                            }
                            
                            val secondaryLabel = secondary["label"] as String
                            val secondaryType = secondary["type"] as String
                            
                            var secondaryValue: Any? = null
                            
                            // Resolved like the primary value: the last List or String along
                            // secondary.ref wins, and maps are descended into.
                            if (secondaryType == "identifier") {
                                secondaryValue = assetData["identifier"] as String
                            } else {
                                val secondaryRef = secondary["ref"] as List<String>
                                var lastObject: Any? = data
                                
                                for (secondaryRefKey in secondaryRef) {
                                    val ref = lastObject as Map<String, Any?>
                                    val refValue = ref[secondaryRefKey]
                                    
                                    if (refValue is List<*> || refValue is String) {
                                        secondaryValue = refValue
                                    } else if (refValue is Map<*, *>) {
                                        lastObject = refValue
                                    }
                                }
                            }
                            
                            // Same formatting rules as the primary value: join arrays, map choice
                            // ids to values, and use "" for a missing value.
                            if (secondaryValue != null) {
                                if (secondaryType == "array") {
                                    (secondaryValue as? List<*>)?.let { secondaryValue = it.joinToString(", ") }
                                } else if (secondaryType == "choice") {
                                    val choices = secondary["choices"] as? List<Map<String, Any?>>
                                    (secondaryValue as? String)?.let { choiceValue ->
                                        choices?.firstOrNull { it["id"] == choiceValue }?.let { choice ->
                                            secondaryValue = choice["value"]
                                        }
                                    }
                                }
                            } else {
                                secondaryValue = ""
                            }
                            
                            holder.typeLabel.text = "      $display      "
                            
                            holder.primaryLabel.text = primaryLabel
                            // A value that is not a String here, such as a List under a type other
                            // than "array", sets null and the field shows no text.
                            holder.primaryField.text = primaryValue as? String
                            
                            holder.secondaryLabel.text = secondaryLabel
                            holder.secondaryField.text = secondaryValue as? String
                            
                            // Recycled holders still hold the detail views of their earlier row,
                            // so the container is emptied before the fields are rebuilt.
                            holder.additionalContainer.removeAllViews()
                            
                            val secondaryTextColor = getColorWithName(requireContext(), "SecondaryText")
                            val primaryTextColor = getColorWithName(requireContext(), "PrimaryText")
                            
                            // Each detail field is resolved and formatted by the same rules as the
                            // primary value. Only non-empty values get a label view (13sp,
                            // secondary colour) and a value view (18sp, primary colour) below it.
                            for (field in fields) {
                                val fieldLabel = field["label"] as String
                                val fieldType = field["type"] as String
                                
                                var fieldValue: Any? = null
                                
                                if (fieldType == "identifier") {
                                    fieldValue = assetData["identifier"] as String
                                } else {
                                    val fieldRef = field["ref"] as List<String>
                                    var lastObject: Any? = data
                                    
                                    for (fieldRefKey in fieldRef) {
                                        val ref = lastObject as Map<String, Any?>
                                        val refValue = ref[fieldRefKey]
                                        
                                        if (refValue is List<*> || refValue is String) {
                                            fieldValue = refValue
                                        } else if (refValue is Map<*, *>) {
                                            lastObject = refValue
                                        }
                                    }
                                }
                                
                                if (fieldValue != null) {
                                    if (fieldType == "array") {
                                        (fieldValue as? List<*>)?.let { fieldValue = it.joinToString(", ") }
                                    } else if (fieldType == "choice") {
                                        val choices = field["choices"] as? List<Map<String, Any?>>
                                        (fieldValue as? String)?.let { choiceValue ->
                                            choices?.firstOrNull { it["id"] == choiceValue }?.let { choice ->
                                                fieldValue = choice["value"]
                                            }
                                        }
                                    }
                                } else {
                                    fieldValue = ""
                                }
                                
                                // Every field value must end up as a String here, so list values
                                // need the "array" type and choice values must map to Strings, or
                                // the cast throws.
                                if ((fieldValue as String) != "") {
                                    val fieldLabelView = TextView(requireContext())
                                    fieldLabelView.typeface = labelTypeface
                                    fieldLabelView.setTextColor(secondaryTextColor)
                                    fieldLabelView.textSize = 13f
                                    fieldLabelView.text = fieldLabel
                                    
                                    val labelLayoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
                                    labelLayoutParams.setMargins(0, 14.px, 0, 0)
                                    fieldLabelView.layoutParams = labelLayoutParams
                                    
                                    holder.additionalContainer.addView(fieldLabelView)
                                    
                                    val fieldValueView = TextView(requireContext())
                                    fieldValueView.typeface = fieldTypeface
                                    fieldValueView.setTextColor(primaryTextColor)
                                    fieldValueView.textSize = 18f
                                    fieldValueView.text = fieldValue as String
                                    
                                    val valueLayoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
                                    valueLayoutParams.setMargins(0, 1.px, 0, 0)
                                    fieldValueView.layoutParams = valueLayoutParams
                                    
                                    holder.additionalContainer.addView(fieldValueView)
                                }
                            }
                            
                            // The container shows only for an expanded row whose schema lists
                            // detail fields; an expanded row whose field values are all empty
                            // shows an empty container.
                            if (fields.isNotEmpty()) {
                                if (expandedRows!!.contains(position)) {
                                    holder.additionalContainer.visibility = View.VISIBLE
                                } else {
                                    holder.additionalContainer.visibility = View.GONE
                                }
                            } else {
                                holder.additionalContainer.visibility = View.GONE
                            }
                            
                            if (image != null) {
                                val imageRef = image["ref"] as List<String>
                                var imageValue: Any? = ""
                                var lastObject: Any? = data
                                
                                for (imageRefKey in imageRef) {
                                    val ref = lastObject as Map<String, Any?>
                                    val refValue = ref[imageRefKey]
                                    
                                    if (refValue is String) {
                                        imageValue = refValue
                                    } else if (refValue is Map<*, *>) {
                                        lastObject = refValue
                                    }
                                }
                                
                                val imageURL = imageValue as String
                                
                                if (imageURL.length > 0) {
                                    val httpsImageURL = imageURL.replace("http://", "https://")
                                    
                                    val cachedImage = imageCache.get(httpsImageURL)
                                    
                                    // The view waits for this URL; a download for the row this
                                    // holder showed before is not shown.
                                    holder.imageView.tag = httpsImageURL
                                    
                                    if (cachedImage != null) {
                                        // Clearing first drops the recycled holder's old bitmap
                                        // before the cached one is set.
                                        holder.imageView.setImageBitmap(null)
                                        holder.imageView.setImageBitmap(cachedImage)
                                        
                                        holder.imageView.visibility = View.VISIBLE
                                    } else {
                                        // The earlier row's image is cleared while this one loads.
                                        holder.imageView.setImageBitmap(null)
                                        // Downloaded off the main thread; ImageLoadCallback caches and shows it
                                        loadAssetImage(httpsImageURL, holder)
                                    }
                                } else {
                                    // Clearing the tag keeps a download still running for this
                                    // holder's earlier URL from being shown; the image view is
                                    // then hidden.
                                    holder.imageView.tag = null
                                    holder.imageView.setImageBitmap(null)
                                    
                                    holder.imageView.visibility = View.GONE
                                }
                            } else {
                                // No image schema for this type: the tag is cleared and the image
                                // view hidden, as with an empty URL.
                                holder.imageView.tag = null
                                holder.imageView.setImageBitmap(null)
                                
                                holder.imageView.visibility = View.GONE
                            }
                        }
                    }
                    
                    return FOOTER_VIEW
                }
            } else {
                return FOOTER_VIEW
            }
        }
        
        /**
         * ASSET_VIEW inflates an asset row; any other type inflates the footer layout.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val inflater = LayoutInflater.from(parent.context)
            
            return if (viewType == ASSET_VIEW) {
                AssetViewHolder(inflater.inflate(R.layout.list_item_asset, parent, false))
            } else {
                FooterViewHolder(inflater.inflate(R.layout.list_item_options_footer_medium, parent, false))
            }
        }
        
        /**
         * Toggles whether a bound row's detail fields show. The row's position is added to or
         * removed from expandedRows, and the container's visibility is set directly without
         * rebinding. Then a delayed transition on the list animates the change; the footer
         * position is ignored.
         */
        private fun handleOnClick(row: Int, holder: AssetViewHolder) {
            if (row < displayArray!!.size) {
                if (expandedRows!!.contains(row)) {
                    // removeAt with indexOf removes the entry holding this row position, not the
                    // entry at index row.
                    expandedRows!!.removeAt(expandedRows!!.indexOf(row))
                    
                    holder.additionalContainer.visibility = View.GONE
                } else {
                    expandedRows?.add(row)
                    
                    holder.additionalContainer.visibility = View.VISIBLE
                }
                
                TransitionManager.beginDelayedTransition(recyclerView)
            }
        }
        
    }
    
}
