package com.pelvirix.pelvirix.components.shared

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import android.view.View

import androidx.appcompat.app.AppCompatActivity
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.pelvirix.pelvirix.R
import com.pelvirix.pelvirix.getColorWithName
import com.pelvirix.pelvirix.hideKeyboard
import com.pelvirix.pelvirix.isDarkMode

/**
 * Base for app screens. It recolours the status bar and background when dark mode changes, and
 * finishes itself when the "shouldFinishActiveActivity" broadcast arrives.
 */
open class BaseActivity: AppCompatActivity() {

    var bgView: View? = null// app wide background view
    private var prevConfig: Configuration? = null// Configuration from previous onConfigurationChanged() call

    /**
     * Life Cycle
     */

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This stays null when the layout has no R.id.bg_view. setupColorsForView skips the
        // background in that case.
        bgView = findViewById(R.id.bg_view)
        // This is a copy, used as the baseline in isNightConfigChanged. It must be set before any
        // onConfigurationChanged call, or prevConfig!! throws.
        this.prevConfig = Configuration(resources.configuration) // Initialize prevConfig

        LocalBroadcastManager.getInstance(this).run {
            registerReceiver(darkModeDidChangeReceiver, IntentFilter("darkModeDidChange"))
            // AppUtilities.clearApplicationStack sends this action, so every live BaseActivity
            // finishes.
            registerReceiver(finishActivityReceiver, IntentFilter("shouldFinishActiveActivity"))
        }
    }

    override fun onStart() {
        super.onStart()
        // Running on each start catches a mode change that happened while the screen was stopped.
        setupColorsForView()
    }

    override fun onDestroy() {
        super.onDestroy()

        // Unregister failures are only printed, so onDestroy always completes.
        try {
            LocalBroadcastManager.getInstance(this).run {
                unregisterReceiver(darkModeDidChangeReceiver)
                unregisterReceiver(finishActivityReceiver)
            }
        } catch (e: Exception) { e.printStackTrace() }
    }

    /**
     * Colors
     */

    private val darkModeDidChangeReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            setupColorsForView()
        }
    }

    open fun setupColorsForView() {
        // status bar color
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The colour is looked up by name on every call, so it follows the current mode.
            window.statusBarColor = getColorWithName(context = this, name = "PrimaryBackground")
        }

        // status bar text color - SDK 23+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            window.decorView.systemUiVisibility = if (this.isDarkMode()) {
                // Clearing the flag gives light status bar icons for the dark background, and
                // setting it gives dark icons.
                window.decorView.systemUiVisibility.and(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR.inv())
            } else {
                window.decorView.systemUiVisibility.or(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR)
            }
        }

        // background view color
        bgView?.setBackgroundColor(getColorWithName(context = this,name = "PrimaryBackground"))
    }

    /**
     * User Actions
     */

    open fun areaTapped() {
        hideKeyboard()
        currentFocus?.clearFocus()
    }

    override fun onBackPressed() {
        // Back presses always go through back(), so subclasses override back() rather than this.
        back()
    }

    open fun back() {
        finish()
    }

    /**
     * Activity
     */

    private val finishActivityReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            finish()
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // This must run before prevConfig is replaced, because the check compares against the
        // previous configuration.
        this.configurationChanged(newConfig)

        // updates configuration state
        this.prevConfig = Configuration(newConfig)
    }

    /**
     * Called in onConfigurationChanged and in child classes to perform actions on configuration change
     * @param newConfig new applied Configuration
     */
    protected open fun configurationChanged(newConfig: Configuration) {
        if(isNightConfigChanged(newConfig)) {
            setupColorsForView()

            // Notify Fragments about Dark Mode Did Change
            val intent = Intent()
            // BaseFragment listens for this action to recolour its views.
            intent.action = "activityDarkModeDidChange"
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent)
        }
    }

    /**
     * Verifies any night mode change between the configuration passed in and the previous configuration
     * @param newConfig The new Configuration passed from onConfigurationChanged()
     * @return true   If Dark/Light mode changed
     */
    protected open fun isNightConfigChanged(newConfig: Configuration): Boolean {
        if (newConfig.diff(prevConfig!!) and ActivityInfo.CONFIG_UI_MODE != 0) {
            // The UI_MODE diff bit also covers non-night uiMode changes, so the night bits are
            // compared on their own.
            if (isOnDarkMode(newConfig) != isOnDarkMode(prevConfig!!)) {
                return true
            }
        }
        return false
    }

    /**
     * Returns whether device is on dark mode from a given Configuration object
     * @param configuration Configuration
     * @return isOnDarkMode(configuration)
     */
    open fun isOnDarkMode(configuration: Configuration): Boolean {
        // The mask drops the uiMode type bits, leaving only the night setting.
        return configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES
    }

}
