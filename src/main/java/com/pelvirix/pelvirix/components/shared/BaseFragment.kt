/*
 * Base fragment that recolors itself on dark mode changes: onCreate registers a single receiver
 * with the local broadcast manager, and both that receiver and onViewCreated call
 * setupColorsForView, which is empty here for subclasses to override. onCreateView returns null,
 * so subclasses must supply their own view.
 */
package com.pelvirix.pelvirix.components.shared

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.pelvirix.pelvirix.hideKeyboard

import kotlin.jvm.JvmStatic

open class BaseFragment: Fragment() {

    var bgView: View? = null

    /**
     * Life Cycle
     */

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return null
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        LocalBroadcastManager.getInstance(requireContext()).run {
            registerReceiver(darkModeDidChangeReceiver, IntentFilter("darkModeDidChange"))
            // The same receiver is registered a second time for the activity-level action, which
            // BaseActivity broadcasts from configurationChanged, so either broadcast recolors the
            // fragment.
            registerReceiver(darkModeDidChangeReceiver, IntentFilter("activityDarkModeDidChange"))
        }
    }

    override fun onDestroy() {
        super.onDestroy()

        try {
            LocalBroadcastManager.getInstance(requireContext()).run {
                // A single unregister call removes this receiver from both actions it was
                // registered for above.
                unregisterReceiver(darkModeDidChangeReceiver)
            }
        } catch (e: Exception) { e.printStackTrace() }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupColorsForView()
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

    }

    /**
     * User Actions
     */

    open fun areaTapped() {
        hideKeyboard()
        // Clears focus on the host activity's focused view; requireActivity throws if the fragment
        // is detached.
        requireActivity().currentFocus?.clearFocus()
    }

    companion object {
        @JvmStatic
        fun newInstance(): BaseFragment {
            return BaseFragment()
        }
    }
}
