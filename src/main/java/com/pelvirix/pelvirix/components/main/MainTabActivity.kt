/*
 * Hosts a scan screen and a search screen as two fragments stacked in one container, and shows one
 * at a time by hiding the other. onCreate finds the tab-bar views, reuses fragments the fragment
 * manager restored or creates new ones, and picks the starting tab from the app configuration.
 * Both tab taps and recolouring go through changeTab. changeTab switches fragments only when the
 * index differs from currentTabIndex and canUpdateTab is set, then always restyles the icons,
 * backgrounds and status bar. pushFragment runs the hide/show transaction and sets canUpdateTab
 * back to true.
 */
package com.pelvirix.pelvirix.components.main

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.RelativeLayout

import androidx.cardview.widget.CardView
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.Fragment

import com.pelvirix.pelvirix.AppDelegate
import com.pelvirix.pelvirix.R
import com.pelvirix.pelvirix.components.general.NotificationPromptActivity
import com.pelvirix.pelvirix.components.shared.BaseActivity
import com.pelvirix.pelvirix.getColorWithName
import com.pelvirix.pelvirix.isDarkMode
import com.pelvirix.pelvirix.setColorFilter
import com.pelvirix.pelvirix.utilities.WebUtilities

class MainTabActivity : BaseActivity(), View.OnClickListener {

    private var fragmentContainer: FrameLayout? = null
    private var tabBarContainer: RelativeLayout? = null
    private var tabBar: LinearLayout? = null
    private var firstTabIcon: View? = null
    private var secondTabIcon: View? = null
    private var firstTabBackground: View? = null
    private var secondTabBackground: View? = null
    private var scanFragment: ScanFragment? = null
    private var searchFragment: SearchFragment? = null
    private var firstTabButton: Button? = null
    private var secondTabButton: Button? = null
    private var tabBarCard: CardView? = null
    /**
     * Request code for starting the notification prompt activity in showNotificationPrompt.
     */
    private val NOTIFICATION_PERMISSION_CODE: Int = 1111

    /**
     * Cleared by changeTab just before a fragment switch and set again at the end of pushFragment,
     * so a second switch cannot start while one is in progress.
     */
    var canUpdateTab = true
    /**
     * -1 means no tab has been selected yet, so the first changeTab(0) or changeTab(1) differs
     * from it and always switches fragments.
     */
    private var currentTabIndex = -1

    // overridden functions

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        this.setContentView(R.layout.activity_main)

        this.fragmentContainer = findViewById(R.id.fragment_container)
        this.tabBarContainer = findViewById(R.id.tab_bar_container)
        this.tabBar = findViewById(R.id.tab_bar)
        this.firstTabIcon = findViewById(R.id.scan_icon_view)
        this.secondTabIcon = findViewById(R.id.search_icon_view)
        this.firstTabBackground = findViewById(R.id.scan_bg_view)
        this.secondTabBackground = findViewById(R.id.search_bg_view)
        this.firstTabButton = findViewById(R.id.scan_button)
        this.secondTabButton = findViewById(R.id.search_button)
        this.tabBarCard = findViewById(R.id.tab_bar_card)

        // After a recreation (rotation, dark-mode switch) the fragment manager has brought both
        // fragments back, and those are kept.
        this.scanFragment = supportFragmentManager.fragments.filterIsInstance<ScanFragment>().firstOrNull() ?: ScanFragment.newInstance()
        this.searchFragment = supportFragmentManager.fragments.filterIsInstance<SearchFragment>().firstOrNull() ?: SearchFragment.newInstance()

        val ft = supportFragmentManager.beginTransaction()
        // Only fragments that are not yet attached are added, so a recreated activity does not
        // attach a second copy. Both fragments share fragment_container, and pushFragment hides
        // whichever is not selected.
        if (!this.scanFragment!!.isAdded) ft.add(R.id.fragment_container, this.scanFragment!!)
        if (!this.searchFragment!!.isAdded) ft.add(R.id.fragment_container, this.searchFragment!!)
        ft.commit()

        // get the "initial_view" from the configuration and pass it to `changeTab`
        var startTabIndex = 0
        // Each level of the nested configuration map is an optional cast, so a missing key or a
        // non-string value gives null and the start tab stays 0. For example, "library" maps to 1,
        // while "scan" or any other string maps to 0.
        val initialView = (AppDelegate.instance.configuration?.get("general")?.get("mobile") as? Map<*, *>)?.get("initial_view") as? String
        if (initialView != null) {
            startTabIndex = when (initialView) {
                "scan" -> 0
                "library" -> 1
                else -> 0
            }
        }
        // Because currentTabIndex is still -1, this call always pushes the start fragment and
        // styles its tab.
        changeTab(startTabIndex)

        // The prompt is shown only while AppDelegate reports that notification permissions have
        // not yet been requested.
        if (!AppDelegate.instance.didRequestNotificationPermissions()) {
            this.showNotificationPrompt()
        }

        // The personnel list arrives in a callback and is stored on AppDelegate for other screens
        // to read; nothing here waits for it.
        WebUtilities.fetchPersonnelForAssignment(this, null, 0) {
            AppDelegate.instance.availablePersonnel = it
        }

        this.firstTabButton?.setOnClickListener(this)
        this.secondTabButton?.setOnClickListener(this)
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.scan_button -> this.changeTab(0)
            R.id.search_button -> this.changeTab(1)
        }
    }

    override fun setupColorsForView() {
        super.setupColorsForView()

        // mutate() gives this view its own drawable state, so the tint does not spread to other
        // views that share the same drawable.
        this.tabBar?.background?.mutate().setColorFilter(this.getColorWithName("TabBarBackground"), null)
        this.tabBarCard?.setCardBackgroundColor(this.getColorWithName("TabBarBackground"))
        // The index equals currentTabIndex, so no fragment switch happens and only the colours are
        // reapplied. While the index is still -1, neither styling branch matches and nothing
        // changes.
        this.changeTab(this.currentTabIndex)
    }

    // private functions

    private fun showNotificationPrompt () {
        // Handler() posts to the looper of the calling thread, here the main thread, so the prompt
        // opens 2000 ms after onCreate with a slide-up animation.
        Handler().postDelayed( {
            val intent = Intent(this, NotificationPromptActivity::class.java)
            startActivityForResult(intent, NOTIFICATION_PERMISSION_CODE)
            overridePendingTransition(R.anim.slide_up, R.anim.no_animation)
        }, 2000 )
    }

    private fun changeTab(index: Int) {
        if (this.canUpdateTab) {
            if (this.currentTabIndex != index) {
                // Any index other than 0 or 1 gives a null fragment here.
                this.canUpdateTab = false
                this.currentTabIndex = index
                val fragment = when (index) {
                    0 -> this.scanFragment ?: ScanFragment.newInstance()
                    1 -> this.searchFragment ?: SearchFragment.newInstance()
                    else -> null
                }
                this.pushFragment(fragment)
            }
        }

        // Styling runs even when no fragment switch happened, which lets setupColorsForView
        // repaint the current tab.
        when (index) {
            0 -> {
                // scan
                this.firstTabIcon?.background?.mutate().setColorFilter(this.getColorWithName("White"), null)
                this.secondTabIcon?.background?.mutate().setColorFilter(this.getColorWithName("TabBarIcon"), null)
                this.tabBarContainer?.setBackgroundColor(this.getColorWithName("PrimaryBackground"))
                this.firstTabBackground?.background = ResourcesCompat.getDrawable(this.resources, R.drawable.blue_rounded_rectangle, null)
                this.secondTabBackground?.setBackgroundColor(ResourcesCompat.getColor(this.resources, android.R.color.transparent, null))

                val window = this.window
                window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
                // Assigning the whole value also drops SYSTEM_UI_FLAG_LIGHT_STATUS_BAR if the
                // library tab had set it.
                window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                // statusBarColor and FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS require API 21.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
                    window.statusBarColor = ResourcesCompat.getColor(this.resources, android.R.color.transparent, null)
                }
            }
            1 -> {
                // library
                this.firstTabIcon?.background?.mutate().setColorFilter(this.getColorWithName("TabBarIcon"), null)
                this.secondTabIcon?.background?.mutate().setColorFilter(this.getColorWithName("White"), null)
                this.tabBarContainer?.setBackgroundColor(this.getColorWithName("TableBackground"))
                this.firstTabBackground?.setBackgroundColor(ResourcesCompat.getColor(this.resources, android.R.color.transparent, null))
                this.secondTabBackground?.background = ResourcesCompat.getDrawable(this.resources, R.drawable.blue_rounded_rectangle, null)

                val window = this.window
                window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
                window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
                    window.statusBarColor = this.getColorWithName("TableBackground")
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // Light status bar icons are an API 23 feature. In light mode the flag is ORed
                    // in, so the icons turn dark on the light TableBackground. In dark mode the
                    // flag is masked out with inv().
                    window.decorView.systemUiVisibility = when (isDarkMode()) {
                        false -> window.decorView.systemUiVisibility or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                        true -> window.decorView.systemUiVisibility and View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR.inv()
                    }
                }
            }
        }
    }

    /**
     * Both fragments stay added, so switching keeps each one's state and views. Only hide and show
     * are used, never replace.
     */
    private fun pushFragment(fragment: Fragment?) {
        if (fragment == null) return

        val ft = supportFragmentManager.beginTransaction()
        try {
            if (fragment is ScanFragment) {
                this.searchFragment?.let { ft.hide(it) }
                ft.show(fragment)
            } else if (fragment is SearchFragment) {
                this.scanFragment?.let { ft.hide(it) }
                ft.show(fragment)
            }
            // An exception from the transaction, such as committing after the state has been
            // saved, is printed and swallowed instead of crashing the activity.
            ft.commit()
        } catch (ex: Exception) { ex.printStackTrace() }

        // Runs for every non-null fragment, whether or not the commit succeeded, so the tab bar
        // can switch again.
        this.canUpdateTab = true
    }
}
