/*
 * Sets up the app when the process starts and holds app-wide state that screens reach through the
 * companion's instance. onCreate publishes the instance, sets the environment and crash-reporting
 * flags, configures the server and platform, turns crash collection on or off, then applies the
 * stored dark-mode choice. Session data such as auth statuses, organizations, role and demo data
 * lives only in fields and is lost with the process. Configuration sections and flags are stored
 * in the "userdefaults" preferences file. configuration returns null until setConfiguration has
 * stored every section, and destroyConfiguration or destroyDemoParameters remove them again.
 */
package com.pelvirix.pelvirix

import android.content.SharedPreferences

import androidx.appcompat.app.AppCompatDelegate
import androidx.multidex.MultiDexApplication

import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.parse.ParseObject
import com.pelvirix.pelvirix.utilities.NotificationUtilities
import com.pelvirix.pelvirix.utilities.WebUtilities

class AppDelegate : MultiDexApplication() {
    /**
     * Status per auth key; getStatusForAuth reports "complete" for any key that is missing or
     * mapped to null.
     */
    private var statusForAuth = HashMap<String, String?>()
    var availablePersonnel: ArrayList<Map<String, Any>>? = null
    private var demoObject: Map<String, Any>? = null
    /**
     * These three levels are filled by setUserOrganization with index 0, 1 and 2 and read together
     * through getUserOrganizations.
     */
    private var organization: Map<String?, String?>? = null
    private var parentOrganization: Map<String?, String?>? = null
    private var parentParentOrganization: Map<String?, String?>? = null
    var lastScannedAsset: String? = null
    // Anonymous users always act with the standard role
    var userRole: String? = null
        get() = if (isAnonymous) "standard" else field
    var platformOrganizations: List<Map<String, Any>> = ArrayList()

    /**
     * The JvmName avoids a JVM signature clash with the property's generated setter, since both
     * erase to a List parameter. The cast is unchecked, so elements of the wrong type only fail
     * later, when they are read as maps.
     */
    @JvmName("updatePlatformOrganizations") fun setPlatformOrganizations(organizations: List<*>) { platformOrganizations = organizations as List<Map<String, Any>> }

    override fun onCreate() {
        super.onCreate()
        environment = Environment.EnvironmentIdentifier.PRODUCTION
        enableCrashReporting = true
        // Must come before any preference access, because sharedPreferences and darkModeSetting
        // both go through instance; reading it before this line throws an uninitialized lateinit
        // error.
        instance = this
        WebUtilities.configureServer(this)
        // Crash collection follows the flag assigned a few lines above.
        FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(enableCrashReporting)
        WebUtilities.initializePlatform(this)
        NotificationUtilities.updateNotificationInstallation(null)
        // An unset preference yields "automatic", which follows the system. Any other stored
        // string matches no branch and leaves the night mode unchanged.
        when (instance.darkModeSetting()) {
            "light" -> {
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
            }

            "dark" -> {
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES)
            }

            "automatic" -> {
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)
            }
        }
    }

    /**
     * Looks up the private preferences file again on every access instead of caching it.
     */
    val sharedPreferences: SharedPreferences
        get() = instance.getSharedPreferences("userdefaults", MODE_PRIVATE)

    fun setStatusForAuth(auth: String, status: String?) {
        statusForAuth[auth] = status
    }

    /**
     * Example: after setStatusForAuth("a", null), or for a key never set, this returns "complete";
     * after setStatusForAuth("a", "pending") it returns "pending".
     */
    fun getStatusForAuth(auth: String): String {
        return if (statusForAuth.get(auth) == null) {
            "complete"
        } else statusForAuth.get(auth)!!
    }

    /**
     * A section that is missing or not a map falls back to its Constants default. For example, a
     * config holding only "scan" stores that scan map and five defaults. Each section is written
     * as JSON in one editor, and apply updates memory at once but writes to disk in the
     * background.
     */
    fun setConfiguration(config: ParseObject) {
        val general = config["general"] as? Map<String?, Any?>
        val scan = config["scan"] as? Map<String?, Any?>
        val search = config["search"] as? Map<String?, Any?>
        val display = config["display"] as? Map<String?, Any?>
        val input = config["input"] as? Map<String?, Any?>
        val features = config["features"] as? Map<String?, Any?>

        val safeGeneralConfiguration = general ?: Constants.defaultGeneralConfiguration
        val safeScanConfiguration = scan ?: Constants.defaultScanConfiguration
        val safeSearchConfiguration = search ?: Constants.defaultSearchConfiguration
        val safeDisplayConfiguration = display ?: Constants.defaultDisplayConfiguration
        val safeInputConfiguration = input ?: Constants.defaultInputConfiguration
        val safeFeaturesConfiguration = features ?: Constants.defaultFeaturesConfiguration

        val settings = sharedPreferences
        val editor = settings.edit()
        val gson = Gson()
        editor.putString("general_configuration", gson.toJson(safeGeneralConfiguration))
        editor.putString("scan_configuration", gson.toJson(safeScanConfiguration))
        editor.putString("search_configuration", gson.toJson(safeSearchConfiguration))
        editor.putString("display_configuration", gson.toJson(safeDisplayConfiguration))
        editor.putString("input_configuration", gson.toJson(safeInputConfiguration))
        editor.putString("features_configuration", gson.toJson(safeFeaturesConfiguration))
        editor.apply()
    }

    /**
     * Returns null unless all six keys are present, so a partly stored configuration counts as
     * none. Gson rebuilds each section as a generic map, which turns JSON numbers into Double.
     */
    val configuration: Map<String, Map<String?, Any?>?>?
        get() {
            val settings = sharedPreferences
            val general = settings.getString("general_configuration", null)
            val scan = settings.getString("scan_configuration", null)
            val search = settings.getString("search_configuration", null)
            val display = settings.getString("display_configuration", null)
            val input = settings.getString("input_configuration", null)
            val features = settings.getString("features_configuration", null)
            if (general == null || scan == null || search == null ||
                    display == null || input == null || features == null
            ) {
                return null
            }
            val gson = Gson()
            val type = object : TypeToken<Map<String?, Any?>?>() {}.type
            return mapOf(
                    "general" to gson.fromJson(general, type),
                    "scan" to gson.fromJson(scan, type),
                    "search" to gson.fromJson(search, type),
                    "display" to gson.fromJson(display, type),
                    "input" to gson.fromJson(input, type),
                    "features" to gson.fromJson(features, type)
            )
        }

    /**
     * Also clears shouldUpdateUserInfo; the anonymous, notification, dark-mode and asset-library
     * entries remain.
     */
    fun destroyConfiguration() {
        val settings = sharedPreferences
        val editor = settings.edit()
        editor.remove("general_configuration")
        editor.remove("scan_configuration")
        editor.remove("search_configuration")
        editor.remove("display_configuration")
        editor.remove("input_configuration")
        editor.remove("features_configuration")
        editor.remove("shouldUpdateUserInfo")
        editor.apply()
    }

    fun setAnonymousState(state: Boolean) {
        val settings = sharedPreferences
        val editor = settings.edit()
        editor.putBoolean("isAnonymous", state)
        editor.apply()
    }

    /**
     * Defaults to true, so on a fresh install userRole reads "standard" until
     * setAnonymousState(false) is called.
     */
    val isAnonymous: Boolean
        get() {
            val settings = sharedPreferences
            return settings.getBoolean("isAnonymous", true)
        }

    fun didRequestNotificationPermissions(): Boolean {
        return sharedPreferences.getBoolean("didRequestNotificationPermissions", false)
    }

    fun setDidRequestNotificationPermissions(didRequestNotificationPermissions: Boolean) {
        val settings = sharedPreferences
        val editor = settings.edit()
        editor.putBoolean("didRequestNotificationPermissions", didRequestNotificationPermissions)
        editor.apply()
    }

    fun darkModeSetting(): String? {
        return sharedPreferences.getString("darkModeSetting", "automatic")
    }

    fun setDarkModeSetting(darkModeSetting: String) {
        val editor = sharedPreferences.edit()
        editor.putString("darkModeSetting", darkModeSetting)
        editor.apply()
    }

    fun setShouldUpdateUserInfo(state: Boolean) {
        val settings = sharedPreferences
        val editor = settings.edit()
        editor.putBoolean("shouldUpdateUserInfo", state)
        editor.apply()
    }

    fun shouldUpdateUserInfo(): Boolean {
        return sharedPreferences.getBoolean("shouldUpdateUserInfo", false)
    }

    fun setShouldUpdateAssetLibrary(state: Boolean) {
        val settings = sharedPreferences
        val editor = settings.edit()
        editor.putBoolean("shouldUpdateAssetLibrary", state)
        editor.apply()
    }

    fun shouldUpdateAssetLibrary(): Boolean {
        return sharedPreferences.getBoolean("shouldUpdateAssetLibrary", false)
    }

    fun setShouldRemoveRowAssetLibrary(row: Int) {
        val settings = sharedPreferences
        val editor = settings.edit()
        editor.putInt("shouldRemoveRowAssetLibrary", row)
        editor.apply()
    }

    /**
     * Returns -1 when no row has ever been stored.
     */
    fun shouldRemoveRowAssetLibrary(): Int {
        return sharedPreferences.getInt("shouldRemoveRowAssetLibrary", -1)
    }

    /**
     * Any index other than 0, 1 or 2 is ignored, and passing null clears that level.
     */
    fun setUserOrganization(organization: Map<String?, String?>?, index: Int) {
        when (index) {
            0 -> {
                this.organization = organization
            }

            1 -> {
                parentOrganization = organization
            }

            2 -> {
                parentParentOrganization = organization
            }
        }
    }

    fun getUserOrganizations(): Map<String, Map<String?, String?>?> {
        return mapOf(
                "organization" to organization,
                "parent" to parentOrganization,
                "parentParent" to parentParentOrganization
        )
    }

    /**
     * Resets only in-memory fields; stored preferences, statusForAuth, availablePersonnel and the
     * demo data stay as they are.
     */
    fun destroyUserParameters() {
        organization = null
        parentOrganization = null
        parentParentOrganization = null
        userRole = null
        lastScannedAsset = null
    }

    /**
     * The map is kept before the cast runs, so if "configuration" is missing or not a ParseObject
     * the cast throws but demoObject stays set. Otherwise the demo configuration replaces the
     * stored one through setConfiguration.
     */
    fun setDemoParameters(demoObject: Map<String, Any>) {
        this.demoObject = demoObject
        val configuration = demoObject["configuration"] as ParseObject
            setConfiguration(configuration)
    }

    val demoParameters: Map<String, Any>?
        get() = demoObject

    /**
     * Removes the stored configuration whether or not it came from the demo, and with it the
     * shouldUpdateUserInfo flag.
     */
    fun destroyDemoParameters() {
        demoObject = null
        destroyConfiguration()
    }

    companion object {
        /**
         * Only onCreate assigns it, because the setter is private.
         */
        lateinit var instance: AppDelegate
            private set

        /**
         * onCreate sets the environment and the crash flag, while the two display options keep
         * false unless set from elsewhere.
         */
        var environment: Environment.EnvironmentIdentifier? = null
        var enableCrashReporting: Boolean = false
        var displayPlatformSchemaOption1: Boolean = false
        var displayPlatformSchemaOption2: Boolean = false
    }
}
