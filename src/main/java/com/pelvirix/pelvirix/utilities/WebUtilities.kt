/*
 * Connects the app to a Parse backend and wraps each server operation the app uses.
 * configureServer initializes the Parse SDK. Most other methods then build a parameter map and
 * pass it to AppUtilities.callAPIFunction under a cloud function name, together with a callback
 * object that receives the caller's lambda. Impersonation and profile-image upload instead send
 * Fuel HTTP requests with explicit headers, and the two image methods return Bitmaps. Several
 * asset methods choose between a standard function and a demo variant, based on
 * AppDelegate.instance.isAnonymous and the "identifier" entry of its demoParameters.
 */
package com.pelvirix.pelvirix.utilities

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Handler
import android.os.Looper
import com.github.kittinunf.fuel.core.FileDataPart
import com.github.kittinunf.fuel.core.FuelError
import com.github.kittinunf.fuel.httpDownload
import com.github.kittinunf.fuel.httpPost
import com.github.kittinunf.fuel.httpUpload
import com.parse.Parse
import com.parse.ParseException
import com.parse.ParseUser
import com.pelvirix.pelvirix.AppDelegate
import com.pelvirix.pelvirix.Environment
import com.pelvirix.pelvirix.R
import com.pelvirix.pelvirix.generateTimezoneString
import com.pelvirix.pelvirix.getAppVersionName
import java.io.File
import java.net.URL
import java.util.Random
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * Declares no fields. The state these calls depend on is the Parse current user and
 * AppDelegate.instance.
 */
object WebUtilities {

    /**
     * Parse.initialize has to run before the ParseUser lookups and cloud calls below. The
     * application id and server address come from Environment.
     */
    fun configureServer(context: Context) {
        val configuration = Parse.Configuration.Builder(context)
            .applicationId(Environment.APP_ID())
            .server(Environment.SERVER_URL())
            .build()

        Parse.initialize(configuration)
    }

    fun initializePlatform(context: Context) {
        val params = mapOf(
            "platform" to "android",
            "version" to getAppVersionName(context)
        )

        // The Context is handed to InitializePlatformCallback, and callAPIFunction receives null
        // for its own context parameter. The version string is read from the installed package
        // through getAppVersionName.
        AppUtilities.callAPIFunction("initializePlatformWithData", params, context = null, function = InitializePlatformCallback(context))
    }

    fun getCurrentUser(): ParseUser? {
        return ParseUser.getCurrentUser()
    }

    /**
     * Returns null when no user is signed in. uploadProfileImage relies on this to stop before
     * sending anything.
     */
    private fun getSessionToken(): String? {
        val user = getCurrentUser() ?: return null
        return user.sessionToken
    }

    /**
     * The "entity" value is the app's url_scheme string resource. handleActions is not used here;
     * it only travels to LoginStandardUserCallback together with the caller's handler.
     */
    fun loginStandardUser(context: Activity, email: String, pass: String, handleActions: Boolean, completionHandler: (success: Boolean) -> Unit) {
        val params = mapOf(
            "username" to email,
            "password" to pass,
            "platform" to "android",
            "entity" to context.resources.getString(R.string.url_scheme)
        )

        val callCompletion = LoginStandardUserCallback(completionHandler, handleActions, context)
        AppUtilities.callAPIFunction("loginUser", params, context = context, function = callCompletion)
    }

    /**
     * The callback reports success plus an optional responseType string, so the caller can tell
     * different kinds of successful authentication apart.
     */
    fun loginClassLinkUser(code: String, context: Activity, completionHandler: (success: Boolean, responseType: String?) -> Unit) {
        val params = mapOf(
            "classlinkCode" to code
        )

        val callCompletion = LoginClassLinkUserCallback(context, completionHandler)
        AppUtilities.callAPIFunction("handleClasslinkAuth", params, context = context, function = callCompletion)
    }

    /**
     * Skips callAPIFunction and posts directly to the server's validateImpersonationIntent
     * function. The impersonation token travels only in the x-user-imp-token header, and no body
     * is attached.
     */
    fun impersonateStandardUser(context: Activity, token: String, completionHandler: (success: Boolean) -> Unit) {
        val url = Environment.SERVER_URL() + "/functions/validateImpersonationIntent"

        // APP_ID() is force-unwrapped, so a null application id throws NullPointerException before
        // any request is sent.
        val request = url.httpPost().header(
            Pair("x-user-imp-token", token),
            Pair("X-Parse-Application-Id", Environment.APP_ID()!!),
            Pair("Content-Type", "application/json")
        )

        val callCompletion = ImpersonateStandardUserResponse(completionHandler, context)
        request.response(callCompletion)
    }

    /**
     * Calls completionHandler(true) straight away, without waiting for the save to finish. It also
     * reports true when no user is signed in, in which case nothing is stored.
     */
    fun handleLoginActions(context: Activity, completionHandler: (success: Boolean) -> Unit) {
        val user = getCurrentUser()
        // The timezone field is written only when generateTimezoneString returns a value. The
        // user's existing value is left untouched otherwise.
        generateTimezoneString()?.let {
            user?.put("timezone", it)
        }

        // saveEventually queues the change in the Parse SDK, so the change can be sent later
        // instead of during this call.
        user?.saveEventually()
        completionHandler(true)
    }

    /**
     * When nobody is signed in, nothing is sent and no callback runs, so the caller gets no signal
     * either way.
     */
    fun handleResetOnboarding(context: Activity) {
        if (getCurrentUser() != null) {
            val params = mapOf<String, String>()
            AppUtilities.callAPIFunction("resetOnboardingForUser", params, context = null, function = ResetOnboardingCallback(context))
        }
    }

    fun logoutCurrentUser(context: Activity, completionHandler: (success: Boolean) -> Unit) {
        val params = mapOf<String, String>()
        AppUtilities.callAPIFunction("logoutUser", params, context = context, function = LogoutCallback(completionHandler))
    }

    fun fetchRoleForCurrentUser(context: Activity, completionHandler: (accountRole: String?, errorCode: ParseException?) -> Unit) {
        val params = mapOf<String, String>()
        AppUtilities.callAPIFunction("fetchAccountRole", params, context = context, function = FetchRoleCallback(context, completionHandler))
    }

    fun fetchSubscriptionForUser(context: Activity, completionHandler: (data: Map<String, Any>?) -> Unit) {
        val params = mapOf<String, String>()
        AppUtilities.callAPIFunction("fetchActiveSubscriptionForUser", params, context = context, function = FetchSubscriptionCallback(completionHandler))
    }

    fun beginPasswordResetWithEmail(context: Activity, email: String, completionHandler: (success: Boolean, errorCode: ParseException?) -> Unit) {
        val params = mapOf(
            "email" to email
        )

        AppUtilities.callAPIFunction("beginPasswordResetWithEmail", params, context = context, function = BeginPasswordResetCallback(completionHandler))
    }

    fun checkEmailExists(email: String, completionHandler: (exists: Boolean, errorCode: ParseException?) -> Unit) {
        val params = mapOf(
            "email" to email
        )

        // Needs no Activity and can run before login; the result arrives as an exists flag plus an
        // optional ParseException.
        AppUtilities.callAPIFunction("checkEmailExists", params, context = null, function = CheckEmailExistsCallback(completionHandler))
    }

    fun setConfigurationForUser(context: Activity, completionHandler: (success: Boolean) -> Unit) {
        val delegate = AppDelegate.instance
        val params = mapOf<String, String>()
        // AppDelegate.instance is captured here, when the call starts, and passed to
        // SetConfigurationCallback with the handler.
        AppUtilities.callAPIFunction("getConfigurationForUser", params, context = context, function = SetConfigurationCallback(delegate, completionHandler))
    }

    fun setOrganizationsForUser(context: Activity, onUpdate: (success: Boolean) -> Unit) {
        val delegate = AppDelegate.instance
        val params = mapOf<String, String>()
        AppUtilities.callAPIFunction("fetchPlatformOrganizationsForUser", params, context = context, function = SetOrganizationsCallback(delegate, onUpdate))
    }

    /**
     * Uses one of three paths. A signed-in user calls fetchAssetForScan. An anonymous user with a
     * String demo identifier calls fetchDemoAssetForScan, which adds demoId. An anonymous user
     * without one keeps the empty params, and name becomes an empty string. In every case
     * callAPIFunction is still invoked.
     */
    fun fetchAssetForScan(context: Activity, assetString: String, completionHandler: (assets: ArrayList<HashMap<String, Any?>>) -> Unit) {

        val delegate = AppDelegate.instance

        // name is a val assigned once in every branch. Kotlin requires that before the call at the
        // end.
        val name: String
        var params = mapOf<String, Any?>()

        if (!delegate.isAnonymous) {
            name = "fetchAssetForScan"
            params = mapOf(
                "identifier" to assetString,
                "platform" to "android"
            )

        } else {
            // The as? cast yields null both when the identifier key is missing and when its value
            // is not a String, so both cases take the last branch. Example: demoParameters
            // {"identifier": "d1"} gives the name fetchDemoAssetForScan and demoId "d1".
            val demoId = AppDelegate.instance.demoParameters?.get("identifier") as? String
            if (demoId != null) {
                name = "fetchDemoAssetForScan"
                params= mapOf(
                    "identifier" to assetString,
                    "platform" to "android",
                    "demoId" to demoId
                )
            } else {
                name = ""
            }
        }

        AppUtilities.callAPIFunction(name, params, context = context, function = FetchAssetForScanCallback(assetString, delegate, context, completionHandler))
    }

    fun performAssetSearchWithParameters(context: Activity, searchText: String, completionHandler: (assets: ArrayList<HashMap<String, Any?>>) -> Unit) {
        val params = mapOf(
            "searchText" to searchText,
            "platform" to "android"
        )

        AppUtilities.callAPIFunction("performAssetSearchWithParameters", params, context = context, function = PerformAssetSearchCallback(completionHandler))
    }

    /**
     * Follows the same three-way choice as fetchAssetForScan. The demo variant sends only demoId,
     * so pageNumber has no effect for anonymous users.
     */
    fun fetchAssetsForUser(context: Activity, pageNumber: Int, completionHandler: (assets: ArrayList<HashMap<String, Any?>>) -> Unit) {

        val name: String
        var params = mapOf<String, Any?>()

        if (!AppDelegate.instance.isAnonymous) {
            name = "fetchAssetsForUser"
            params = mapOf(
                "page" to pageNumber
            )

        } else {
            val demoId = AppDelegate.instance.demoParameters?.get("identifier") as? String
            if (demoId != null) {
                name = "fetchDemoAssetsForUser"
                params = mapOf(
                    "demoId" to demoId
                )
            } else {
                name = ""
            }
        }

        AppUtilities.callAPIFunction(name, params, context = context, function = FetchAssetsForUserCallback(completionHandler))
    }

    fun fetchAssetWithId(context: Activity, assetId: String, onFetched: (asset: Map<String, Any>?) -> Unit) {
        val params = mapOf(
            "fetchId" to assetId
        )

        AppUtilities.callAPIFunction("fetchAssetWithId", params, context = context, function = FetchAssetWithIdCallback(onFetched))
    }

    /**
     * Follows the same three-way choice of function name as fetchAssetForScan. assetData is sent
     * whole under "assetData" in both the standard and the demo variant.
     */
    fun saveAssetWithParameters(context: Activity, assetData: HashMap<String, Any?>, onSuccess: (success: Boolean) -> Unit) {
        val name: String
        var params = mapOf<String, Any?>()

        if (!AppDelegate.instance.isAnonymous) {
            name = "saveAssetWithParameters"
            params = mapOf(
                "assetData" to assetData,
                "platform" to "android"
            )

        } else {
            val demoId = AppDelegate.instance.demoParameters?.get("identifier") as? String
            if (demoId != null) {
                name = "saveDemoAssetWithParameters"
                params = mapOf(
                    "assetData" to assetData,
                    "platform" to "android",
                    "demoId" to demoId
                )
            } else {
                name = ""
            }
        }

        AppUtilities.callAPIFunction(name, params, context = context, function = SaveAssetCallback(onSuccess))
    }

    /**
     * Follows the same three-way choice as fetchAssetForScan. Every id in assetIDArray is sent in
     * a single request.
     */
    fun removeTemporaryAssetsWithParameters(context: Activity, assetIDArray: ArrayList<String>, onRemoved: (success: Boolean) -> Unit) {
        val name: String
        var params = mapOf<String, Any?>()

        if (!AppDelegate.instance.isAnonymous) {
            name = "removeTemporaryAssetsWithParameters"
            params = mapOf(
                "assetIDArray" to assetIDArray,
                "platform" to "android"
            )

        } else {
            val demoId = AppDelegate.instance.demoParameters?.get("identifier") as? String
            if (demoId != null) {
                name = "removeDemoTemporaryAssetsWithParameters"
                params = mapOf(
                    "assetIDArray" to assetIDArray,
                    "platform" to "android",
                    "demoId" to demoId
                )
            } else {
                name = ""
            }
        }

        AppUtilities.callAPIFunction(name, params, context = context, function = RemoveTemporaryAssetsCallback(onRemoved))
    }

    /**
     * Follows the same three-way choice as fetchAssetForScan, with the archive function names.
     */
    fun archiveAssetsWithParameters(context: Activity, assetIDArray: ArrayList<String>, onArchived: (success: Boolean) -> Unit) {
        val name: String
        var params = mapOf<String, Any?>()

        if (!AppDelegate.instance.isAnonymous) {
            name = "archiveAssetsWithParameters"
            params = mapOf(
                "assetIDArray" to assetIDArray,
                "platform" to "android"
            )

        } else {
            val demoId = AppDelegate.instance.demoParameters?.get("identifier") as? String
            if (demoId != null) {
                name = "archiveDemoAssetsWithParameters"
                params = mapOf(
                    "assetIDArray" to assetIDArray,
                    "platform" to "android",
                    "demoId" to demoId
                )
            } else {
                name = ""
            }
        }

        AppUtilities.callAPIFunction(name, params, context = context, function = ArchiveAssetsCallback(onArchived))
    }

    /**
     * Check-in and check-out share the updateCheckInOutStatusForAsset function. The "action" value
     * tells them apart, and check-in is the variant that carries groupId.
     */
    fun checkInAsset(context: Activity, assetId: String, groupId: String, onCheckIn: (body: HashMap<String, Any>?) -> Unit) {
        val params = hashMapOf<String, Any>(
            "assetId" to assetId,
            "groupId" to groupId,
            "action" to "check_in",
            "platform" to "android"
        )

        AppUtilities.callAPIFunction("updateCheckInOutStatusForAsset", params, context = context, function = CheckInAssetCallback(onCheckIn))
    }

    /**
     * personnelId and name are added only when they are non-null, so absent values are left out of
     * the map instead of being sent as null. Example: personnelId "p1" and name null give assetId,
     * action, quantity, platform and personnelId.
     */
    fun checkOutAsset(context: Activity, assetId: String, quantity: Int, personnelId: String?, name: String?, completionHandler: (body: HashMap<String, Any>?) -> Unit) {
        val params = hashMapOf<String, Any>(
            "assetId" to assetId,
            "action" to "check_out",
            "quantity" to quantity,
            "platform" to "android"
        )

        if(personnelId != null) {
            params["personnelId"] = personnelId
        }
        if(name != null) {
            params["name"] = name
        }

        AppUtilities.callAPIFunction("updateCheckInOutStatusForAsset", params, context = context, function = CheckOutAssetCallback(completionHandler))
    }

    /**
     * The whole list of item maps goes in one request under "payload". The handler's success flag
     * is nullable.
     */
    fun updateCart(context: Activity, payload: List<Map<String, Any?>>, onCartUpdated: (success: Boolean?) -> Unit) {
        val params = hashMapOf<String, Any>(
            "payload" to payload,
            "platform" to "android"
        )

        AppUtilities.callAPIFunction("updateCartForUser", params, context = context, function = UpdateCartCallback(onCartUpdated))
    }

    fun checkoutCart(context: Activity, completionHandler: (data: Map<String, Any>?) -> Unit) {
        val params = mapOf<String, Any>()

        // Sends no parameters, so the server resolves the cart from the signed-in session.
        AppUtilities.callAPIFunction("checkoutCartForUser", params, context = context, function = CheckoutCartCallback(completionHandler))
    }

    fun fetchActiveCart(context: Activity, completionHandler: (data: Map<String, Any>?, error: ParseException?) -> Unit) {
        val params = mapOf<String, Any>()

        AppUtilities.callAPIFunction("fetchActiveCartForUser", params, context = context, function = FetchActiveCartCallback(completionHandler))
    }

    /**
     * Fetches one page per call. pageNumber is sent unchanged, so the caller tracks which page
     * comes next.
     */
    fun fetchOrdersForUser(context: Activity, pageNumber: Int, completionHandler: (orders: ArrayList<Map<String, Any>>?) -> Unit) {
        val params = hashMapOf<String, Any>(
            "page" to pageNumber
        )

        AppUtilities.callAPIFunction("fetchOrdersForUser", params, context = context, function = FetchOrdersCallback(completionHandler))
    }

    /**
     * searchText is included only when it is non-null. A null value therefore requests an
     * unfiltered page.
     */
    fun fetchPersonnelForAssignment(context: Activity, searchText: String?, pageNumber: Int, onFetched: (personnel: ArrayList<Map<String, Any>>?) -> Unit) {
        val params = hashMapOf<String, Any>(
            "page" to pageNumber
        )

        if(searchText != null) {
            params["searchText"] = searchText
        }

        AppUtilities.callAPIFunction("fetchPersonnelForAssignment", params, context = context, function = FetchPersonnelCallback(onFetched))
    }

    /**
     * A single record is wrapped in a one-element list under "personnelArray". The handler
     * receives the personnel list the callback extracts.
     */
    fun savePersonnelWithParameters(context: Activity, personnelData: HashMap<String, Any?>, completionHandler: (personnel: ArrayList<Map<String, Any>>?) -> Unit) {
        val params = hashMapOf<String, Any>(
            "personnelArray" to listOf(personnelData),
            "platform" to "android"
        )

        AppUtilities.callAPIFunction("savePersonnelWithParameters", params, context = context, function = SavePersonnelCallback(completionHandler))
    }    
    
    fun startDemoWithCode(context: Activity, code: String, completionHandler: (data: Map<String, Any>?) -> Unit) {
        val params = mapOf(
            "code" to code,
            "platform" to "android"
        )

        // Returns the demo data as a map. Demo-mode branches elsewhere read the "identifier" entry
        // of AppDelegate.instance.demoParameters.
        AppUtilities.callAPIFunction("startDemoWithCode", params, context = context, function = StartDemoCallback(completionHandler))
    }

    fun endDemoWithParameters(context: Activity, identifier: String, completionHandler: (success: Boolean) -> Unit) {
        val params = mapOf(
            "identifier" to identifier
        )

        AppUtilities.callAPIFunction("endDemoWithParameters", params, context = context, function = EndDemoCallback(completionHandler))
    }

    /**
     * Fuel downloads the address to the file chosen by ImageFileDestination. ImageResponseCallback
     * then calls completion with either a Bitmap or a FuelError.
     */
    fun getImageFromUrl(path: String, completion: (image: Bitmap?, errorCode: FuelError?) -> Unit) {
        path.httpDownload().fileDestination(ImageFileDestination).response(ImageResponseCallback(completion))
    }

    /**
     * Decodes the image behind a content, file or web address off the main thread, then hands it
     * to completion on the main thread. Any failure hands over null.
     */
    fun asyncGetImageFromUri(context: Context, uriString: String, completion: (image: Bitmap?) -> Unit) {
        GlobalScope.launch(Dispatchers.IO) {
            val image: Bitmap? = try {
                val uri = Uri.parse(uriString)
                // http and https addresses are opened with java.net.URL. Every other scheme, such
                // as content or file, goes through the ContentResolver, which may return null; in
                // that case image stays null.
                val stream = if (uri.scheme == "http" || uri.scheme == "https") URL(uriString).openStream() else context.contentResolver.openInputStream(uri)
                // use closes the stream after decoding. BitmapFactory.decodeStream returns null
                // for data it cannot decode, and that null reaches completion.
                stream?.use { BitmapFactory.decodeStream(it) }
            } catch (e: Exception) {
                // Catches parse, I/O and permission errors alike, and turns each of them into a
                // null image.
                null
            }
            // Posting to the main looper lets completion update views, which would fail from the
            // IO dispatcher thread.
            Handler(Looper.getMainLooper()).post { completion(image) }
        }
    }

    /**
     * Uploads the file as the multipart part "file" to BASE_API_URL + "/media/profile", authorized
     * by the session token header. completionHandler receives the URL from
     * UploadProfileImageResponse, or null when there is no session or no file.
     */
    fun uploadProfileImage(file: File?, completionHandler: (url: String?) -> Unit) {

        // Returning the handler's Unit result ends the method early, so no upload is attempted
        // without a signed-in user.
        val sessionToken = getSessionToken() ?: return completionHandler(null)

        // Random 10-character name for the uploaded image
        var fileName = ""
        // nextInt(36) gives an index from 0 to 35, covering 26 letters and 10 digits. Ten picks
        // produce a name such as "Q7K2ZA0M1B".
        for(i in 0 until 10) { fileName += "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789"[Random().nextInt(36)] }
        // The ".jpg" suffix is added whatever the file's actual format.
        fileName += ".jpg"

        if (file != null) {
            val url = Environment.BASE_API_URL() + "/media/profile"
            url.httpUpload()
                    .add(FileDataPart(file, "file", fileName))
                    .header("x-parse-session-token", sessionToken)
                    .response(UploadProfileImageResponse(completionHandler))
        } else {
            // A null file still completes the call, with null, so callers are never left waiting.
            completionHandler(null)
        }
    }
}
