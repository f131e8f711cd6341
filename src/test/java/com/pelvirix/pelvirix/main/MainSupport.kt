package com.pelvirix.pelvirix.main

import android.app.Activity
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.pelvirix.pelvirix.AppDelegate
import com.pelvirix.pelvirix.Backend
import com.pelvirix.pelvirix.components.main.MainTabActivity
import com.pelvirix.pelvirix.utilities.WebUtilities
import com.pelvirix.pelvirix.views.AssetViewHolder
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLooper

/**
 * Signs a new user of a new organization (active subscription, [configuration]) in and sets what
 * LoginActivity sets after its password check, through the same WebUtilities calls. [prompted]
 * records the notification prompt as already shown. Answers the organization id.
 */
fun signInNewUser(configuration: Map<String, Any?> = mapOf(), prompted: Boolean = true): String {
    val organization = Backend.organization(configuration)
    val email = Backend.unique("main") + "@example.com"
    Backend.user(email, "secret-1", organization)
    Backend.signIn(email, "secret-1")
    val host = Robolectric.buildActivity(Activity::class.java).setup().get()
    var done = false
    WebUtilities.fetchRoleForCurrentUser(host) { role, _ ->
        AppDelegate.instance.userRole = role
        WebUtilities.setConfigurationForUser(host) { AppDelegate.instance.setAnonymousState(false); done = it }
    }
    assertTrue(Backend.waitFor { done })
    AppDelegate.instance.setDidRequestNotificationPermissions(prompted)
    return organization
}

/** An asset of type "item" of [organization]; answers its id. */
fun asset(organization: String, identifier: String, data: Map<String, Any?> = mapOf("name" to identifier), extra: Map<String, Any?> = mapOf()): String =
    Backend.create("Asset", mapOf("identifier" to identifier, "type" to "item", "data" to data,
        "organization" to Backend.pointer("Organization", organization)) + extra)

fun mainTabsController(): ActivityController<MainTabActivity> = Robolectric.buildActivity(MainTabActivity::class.java).setup()

fun mainTabs(): MainTabActivity = mainTabsController().get()

/** A screen on which the library shows a few rows and its footer at once. */
const val TALL = "w360dp-h2000dp"

/** The asset rows the library's list shows now. */
fun rows(list: RecyclerView): List<AssetViewHolder> {
    ShadowLooper.idleMainLooper()
    return (0 until list.childCount).map { list.getChildViewHolder(list.getChildAt(it)) }.filterIsInstance<AssetViewHolder>()
}

fun names(list: RecyclerView) = rows(list).map { it.primaryField.text.toString() }

inline fun <reified T : Fragment> MainTabActivity.tab(): T = supportFragmentManager.fragments.filterIsInstance<T>().first()
