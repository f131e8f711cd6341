/*
 * Shows the top-level settings list: a notification row, a dark-mode row whose detail names the
 * stored choice, and a footer with the app name and version. onCreate wires the views and attaches
 * RecyclerViewAdapter, whose setupEnumerateView reports view types when enumerating and otherwise
 * binds each row. Tapping an option row goes through handleOnClick, which opens the matching
 * settings screen with a slide transition. setupColorsForView repaints the screen's fixed views
 * and rebinds the rows so they pick up the current palette.
 */
package com.pelvirix.pelvirix.components.settings

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.pelvirix.pelvirix.AppDelegate
import com.pelvirix.pelvirix.R
import com.pelvirix.pelvirix.getAppVersionName
import com.pelvirix.pelvirix.getColorWithName
import com.pelvirix.pelvirix.setColorFilter
import com.pelvirix.pelvirix.components.shared.BaseActivity
import com.pelvirix.pelvirix.components.shared.BaseRecyclerViewAdapter
import com.pelvirix.pelvirix.views.OptionViewHolder
import com.pelvirix.pelvirix.views.SettingsFooterViewHolder

class SettingsActivity : BaseActivity(), View.OnClickListener {

    private var navigationBar : LinearLayout? = null
    private var backButtonContainer : CardView? = null
    private var titleLabel : TextView? = null
    private var backButton : Button? = null
    private var backIcon : View? = null
    private var recyclerView : RecyclerView? = null
    private var adapter : RecyclerViewAdapter? = null

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)

        // bgView is inherited from BaseActivity and assigned here so setupColorsForView can colour
        // it.
        bgView = findViewById(R.id.bg_view)
        navigationBar = findViewById(R.id.navigation_bar)
        backButtonContainer = findViewById(R.id.back_button_container)
        titleLabel = findViewById(R.id.title_label)
        backButton = findViewById(R.id.back_button)
        backIcon = findViewById(R.id.back_icon)
        recyclerView = findViewById(R.id.recycler_view)

        backButton?.setOnClickListener(this)

        val layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        recyclerView?.layoutManager = layoutManager

        adapter = RecyclerViewAdapter()
        recyclerView?.adapter = adapter
    }

    override fun onClick(v: View) {
        if (v.id == R.id.back_button) {
            back()
        }
    }

    override fun back() {
        super.back()
        // Slides back in from the left, the reverse of the slide-in-from-right used in
        // handleOnClick when a sub-screen opens.
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right)
    }

    override fun setupColorsForView() {
        super.setupColorsForView()

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            window.statusBarColor = getColorWithName(this, "TableBackground")

        bgView?.setBackgroundColor(getColorWithName(this, "TableBackground"))

        navigationBar?.setBackgroundColor(getColorWithName(this, "TableBackground"))

        recyclerView?.setBackgroundColor(getColorWithName(this, "TableBackground"))

        titleLabel?.setTextColor(getColorWithName(this, "PrimaryText"))

        backButtonContainer?.setCardBackgroundColor(getColorWithName(this, "White"))

        // mutate() keeps this colour filter on this view's own drawable instead of any drawable it
        // shares with other views.
        setColorFilter(backButtonContainer?.background?.mutate(), getColorWithName(this, "White"), null)

        setColorFilter(backIcon?.background?.mutate(), getColorWithName(this, "DarkGrey"), null)

        // Rebinding lets each option and footer holder reapply colours through its own
        // setupColorsForView.
        adapter?.notifyDataSetChanged()
    }

    inner class RecyclerViewAdapter: BaseRecyclerViewAdapter(this@SettingsActivity) {
        private var OPTION_VIEW = 0
        private val FOOTER_VIEW = 1

        /**
         * Rows 0 and 1 are options, and row 2, the last of the three from getItemCount, is the
         * footer. With enumerate true the call returns OPTION_VIEW or FOOTER_VIEW without touching
         * the holder, and onCreateViewHolder uses that type to inflate the matching layout; with
         * enumerate false the holder is bound.
         */
        override fun setupEnumerateView(holder: RecyclerView.ViewHolder?, position: Int, enumerate: Boolean): Int {
            if (position < 2) {
                if (enumerate) {
                    return OPTION_VIEW
                }

                val optionViewHolder = holder as OptionViewHolder

                // Set on every bind because recycled holders can change rows; the captured
                // position selects which screen opens.
                optionViewHolder.bgView.setOnClickListener {
                    handleOnClick(position)
                }

                optionViewHolder.setupColorsForView(this@SettingsActivity)

                // Hidden on each bind because a recycled holder keeps whatever visibility it had
                // before.
                optionViewHolder.checkIcon.visibility = View.GONE

                when(position) {
                    0 -> {
                        optionViewHolder.primaryLabel.text = "Notification Options"
                        // Cleared so a holder recycled from the dark-mode row does not keep that
                        // row's detail text.
                        optionViewHolder.detailLabel.text = ""
                    }
                    1 -> {
                        // Read again on each bind, so the detail shows the stored value whenever
                        // the list is rebound; null or any value other than "light" or "dark"
                        // shows "Automatic".
                        val darkModeSetting = AppDelegate.instance.darkModeSetting()
                        val detailText = when(darkModeSetting) {
                            "light" -> "Always Light"
                            "dark" -> "Always Dark"
                            else -> "Automatic"
                        }
                        optionViewHolder.primaryLabel.text = "Dark Mode"
                        optionViewHolder.detailLabel.text = detailText
                    }
                }
            } else {
                if (enumerate) {
                    return FOOTER_VIEW
                }

                // The cast relies on onCreateViewHolder having built a SettingsFooterViewHolder
                // for every type other than OPTION_VIEW.
                val footerViewHolder = holder as SettingsFooterViewHolder

                footerViewHolder.setupColorsForView(this@SettingsActivity)

                // The app_name string and the result of getAppVersionName, joined by a single
                // space.
                val text = resources.getString(R.string.app_name) + " " + getAppVersionName(this@SettingsActivity)
                footerViewHolder.detailLabel.text = text
            }
            return FOOTER_VIEW
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val inflater = LayoutInflater.from(parent.context)

            var viewHolder: RecyclerView.ViewHolder

            if (viewType == OPTION_VIEW) {
                val view = inflater.inflate(R.layout.list_item_settings_option, parent, false)
                viewHolder = OptionViewHolder(view)
            } else {
                val view = inflater.inflate(R.layout.list_item_settings_footer, parent, false)
                viewHolder = SettingsFooterViewHolder(view)
            }

            return viewHolder
        }

        private fun handleOnClick(row: Int)
        {
            when(row) {
                0 -> {
                    // overridePendingTransition is called right after startActivity so the
                    // slide-in-right animation applies to this launch.
                    val intent = Intent(this@SettingsActivity.applicationContext, NotificationSettingsActivity::class.java)
                    this@SettingsActivity.startActivity(intent)
                    this@SettingsActivity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)
                }
                1 -> {
                    // Opens the screen that lists the automatic, light and dark choices.
                    val intent = Intent(this@SettingsActivity.applicationContext, DarkModeSettingsActivity::class.java)
                    this@SettingsActivity.startActivity(intent)
                    this@SettingsActivity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)
                }
            }
        }

        override fun getItemCount(): Int {
            // Two option rows plus the footer.
            return 3
        }

    }
}
