/*
 * Shows a list of three dark-mode choices followed by a footer row, marks the stored choice with a
 * check icon, and applies a new choice when a row is tapped. onCreate reads the stored setting
 * into darkModeOption and attaches RecyclerViewAdapter. The adapter's setupEnumerateView both
 * reports view types and binds option rows from darkModeOption. A tap goes through handleOnClick,
 * which stores the choice, switches AppCompat's night mode, broadcasts "darkModeDidChange" and
 * rebinds the list, while setupColorsForView repaints the fixed views and rebinds rows in the
 * current palette.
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

import androidx.appcompat.app.AppCompatDelegate
import androidx.cardview.widget.CardView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.pelvirix.pelvirix.AppDelegate
import com.pelvirix.pelvirix.R
import com.pelvirix.pelvirix.getColorWithName
import com.pelvirix.pelvirix.setColorFilter
import com.pelvirix.pelvirix.components.shared.BaseActivity
import com.pelvirix.pelvirix.components.shared.BaseRecyclerViewAdapter
import com.pelvirix.pelvirix.views.FooterViewHolder
import com.pelvirix.pelvirix.views.OptionViewHolder

class DarkModeSettingsActivity : BaseActivity(), View.OnClickListener {

    private var navigationBar : LinearLayout? = null
    private var backButtonContainer : CardView? = null
    private var titleLabel : TextView? = null
    private var backButton : Button? = null
    private var backIcon : View? = null
    private var recyclerView : RecyclerView? = null
    private var adapter : RecyclerViewAdapter? = null
    /**
     * Current choice as "automatic", "light" or "dark"; the row bindings read it to place the
     * check icon, and handleOnClick compares against it to skip unchanged taps.
     */
    private var darkModeOption : String? = null

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_dark_mode_settings)

        // bgView is inherited from BaseActivity; it is assigned here so setupColorsForView can
        // colour it.
        bgView = findViewById(R.id.bg_view)
        navigationBar = findViewById(R.id.navigation_bar)
        backButtonContainer = findViewById(R.id.back_button_container)
        titleLabel = findViewById(R.id.title_label)
        backButton = findViewById(R.id.back_button)
        backIcon = findViewById(R.id.back_icon)
        recyclerView = findViewById(R.id.recycler_view)

        backButton?.setOnClickListener(this)

        // A missing stored setting is treated as "automatic", so row 0 carries the check until the
        // user picks another row.
        darkModeOption = AppDelegate.instance.darkModeSetting() ?: "automatic"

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
        // Slides back in from the left, the reverse of the slide-in-from-right that
        // SettingsActivity uses when it opens this screen.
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

        // mutate() gives this view its own drawable state, so the colour filter does not leak to
        // other views sharing the same drawable.
        setColorFilter(backButtonContainer?.background?.mutate(), getColorWithName(this, "White"), null)

        setColorFilter(backIcon?.background?.mutate(), getColorWithName(this, "DarkGrey"), null)

        // Rebinding makes each visible option row call OptionViewHolder.setupColorsForView again
        // with the new palette.
        adapter?.notifyDataSetChanged()
    }

    inner class RecyclerViewAdapter: BaseRecyclerViewAdapter(this@DarkModeSettingsActivity) {
        private var OPTION_VIEW = 0
        private val FOOTER_VIEW = 1

        /**
         * With enumerate true the call returns only the view type for position, which
         * onCreateViewHolder compares against OPTION_VIEW; with enumerate false it fills the
         * holder. Rows 0 to 2 are the options, and row 3, the last of the four from getItemCount,
         * is the footer, which receives no binding here.
         */
        override fun setupEnumerateView(holder: RecyclerView.ViewHolder?, position: Int, enumerate: Boolean): Int {
            if (position < 3) {
                if (enumerate) {
                    return OPTION_VIEW
                }

                // The cast relies on onCreateViewHolder having built an OptionViewHolder for the
                // OPTION_VIEW type reported for positions 0 to 2.
                val optionViewHolder = holder as OptionViewHolder

                // The listener is set on every bind because recycled holders move between
                // positions; the captured position ties the tap to this row.
                optionViewHolder.bgView.setOnClickListener {
                    handleOnClick(position)
                }

                optionViewHolder.setupColorsForView(this@DarkModeSettingsActivity)

                // Option rows on this screen carry no detail text.
                optionViewHolder.detailLabel.visibility = View.GONE

                when(position) {
                    0 -> {
                        optionViewHolder.primaryLabel.text = "Automatic (follow Android setting)"
                        // Row 0 accepts null as well as "automatic", matching the default applied
                        // in onCreate; for each of the three valid values exactly one row shows
                        // the check.
                        optionViewHolder.checkIcon.visibility = if (darkModeOption == null || darkModeOption == "automatic") View.VISIBLE else View.GONE
                    }
                    1 -> {
                        optionViewHolder.primaryLabel.text = "Light Mode"
                        optionViewHolder.checkIcon.visibility = if (darkModeOption == "light") View.VISIBLE else View.GONE
                    }
                    2 -> {
                        optionViewHolder.primaryLabel.text = "Dark Mode"
                        optionViewHolder.checkIcon.visibility = if (darkModeOption == "dark") View.VISIBLE else View.GONE
                    }
                }

                return FOOTER_VIEW
            } else {
                return FOOTER_VIEW
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val inflater = LayoutInflater.from(parent.context)

            var viewHolder: RecyclerView.ViewHolder

            if (viewType == OPTION_VIEW) {
                val view = inflater.inflate(R.layout.list_item_settings_option, parent, false)
                viewHolder = OptionViewHolder(view)
            } else {
                val view = inflater.inflate(R.layout.list_item_options_footer, parent, false)
                viewHolder = FooterViewHolder(view)
            }

            return viewHolder
        }

        private fun handleOnClick(row: Int) {

            val newOption = when(row) {
                0 -> "automatic"
                1 -> "light"
                2 -> "dark"
                else -> ""
            }

            // Tapping the already-checked row skips storing, the night-mode switch and the
            // broadcast, but the list is still rebound below. Example: with darkModeOption
            // "automatic", tapping row 2 yields "dark", stores it, sets MODE_NIGHT_YES and
            // broadcasts, and the rebind moves the check from row 0 to row 2.
            if (newOption != darkModeOption) {
                AppDelegate.instance.setDarkModeSetting(newOption)
                // Each stored string maps to one AppCompatDelegate default night mode: follow the
                // system, forced off, or forced on.
                when(newOption) {
                    "automatic" -> AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)
                    "light" -> AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
                    "dark" -> AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES)
                }

                // Receivers registered with LocalBroadcastManager for the "darkModeDidChange"
                // action are notified within this app process.
                val intent = Intent("darkModeDidChange")
                LocalBroadcastManager.getInstance(this@DarkModeSettingsActivity).sendBroadcast(intent)
            }

            // Assigned only after the comparison above, so that test still sees the previous
            // choice.
            darkModeOption = newOption

            adapter?.notifyDataSetChanged()
        }

        override fun getItemCount(): Int {
            // Three option rows plus one footer row.
            return 4
        }


    }
}
