package com.pelvirix.pelvirix

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.util.Log
import android.view.View
import android.view.inputmethod.InputMethodManager
import androidx.fragment.app.Fragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.pelvirix.pelvirix.utilities.WebUtilities
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.util.TimeZone

/**
 | Generate a timezone string from the device's default timezone.
*/
fun generateTimezoneString(): String {
    // Returns the zone ID, such as "America/New_York", not an offset, so daylight-saving rules go
    // with it.
    val tz = TimeZone.getDefault()
    return tz.id
}

/**
 | Get the current version number of the app.
*/
fun getAppVersionName(context: Context): String {
    // Stays empty if the package lookup fails. Otherwise versionName "1.4" becomes "v1.4".
    var versionName = ""
    try {
        val pinfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0)
        versionName = "v" + pinfo.versionName.toString()
    } catch (e: PackageManager.NameNotFoundException) {}
    return versionName
}

/**
 | Download current user's profile image and save it to internal storage.
 */
fun downloadProfileImage(context: Context, url: String) {
    // Errors are dropped. Only a non-null image is cached and announced.
    WebUtilities.getImageFromUrl(url) { imageData, _ ->
        if (imageData != null) {
            cachePhotoData(context, imageData)
        }
    }
}

/**
 | Create a file for internal storage in app context accessible only by app.
 */
fun createInternalFile(context: Context, fileName: String): File {
    // getDir creates the directory if it is missing. On disk it is named "app_profile" in private
    // app storage.
    val path = ContextWrapper(context).getDir("profile", Context.MODE_PRIVATE)
    if (!path.exists()) {
        // re-create the directory if it is missing
        if (!path.mkdirs()) {
            // Only logged. The File is still returned, so a later write fails and is caught by its
            // caller.
            Log.e("Internal_File", "Error creating directory " + path)
        }
    }
    return File(path, fileName)
}

/**
 | Save file temporarily in internal app storage.
 */
fun saveTemporaryFile(context: Context, data: Bitmap): File? {
    // Each call reuses one fixed name and overwrites the previous temporary image.
    return saveImageToFile(context, data, "temporaryImage.jpg")
}

/**
 | Save current user's profile image to internal storage.
 */
fun cachePhotoData(context: Context, data: Bitmap): File? {
    // The fixed name here must match the one that getCachedProfileImage and
    // removeCachedProfilePhoto read.
    val file = saveImageToFile(context, data, "profileImage.jpg")
    // Send application notification that user image has been updated
    val intent = Intent()
    intent.setAction("updateUserAvatarNotification")
    val manager = LocalBroadcastManager.getInstance(context)
    // The broadcast goes out even when the save returned null.
    manager.sendBroadcast(intent)
    return file
}

/**
 | Helper function to save image file to internal storage.
 */
fun saveImageToFile(context: Context, data: Bitmap, imageName: String): File? {
    var result: File? = null
    var fos: FileOutputStream? = null
    try {
        // create or find file for saving image bitmap
        val mypath = createInternalFile(context, imageName)
        // write bitmap to file
        fos = FileOutputStream(mypath)
        // JPEG at quality 90. Any alpha channel is lost.
        data.compress(Bitmap.CompressFormat.JPEG, 90, fos)
        result = mypath
    } catch (e: Exception) {
        e.printStackTrace()
        result = null
    } finally {
        if (fos != null) {
            try {
                fos.close()
            } catch (e: IOException) {
                e.printStackTrace()
                // A failed close may leave the data unflushed, so the file is not reported as
                // saved.
                result = null
            }
        }
    }
    return result
}

/**
 | Retrieve the current profile image from file storage.
 */
fun getCachedProfileImage(context: Context): Bitmap? {
    var profileImage: Bitmap?
    var profileInputStream: FileInputStream? = null
    try {
        profileInputStream = FileInputStream(createInternalFile(context, "profileImage.jpg"))
        // Returns null if the file is absent (the exception is caught) or cannot be decoded.
        profileImage = BitmapFactory.decodeStream(profileInputStream)
    } catch (e: Exception) {
        e.printStackTrace()
        profileImage = null
    } finally {
        if (profileInputStream != null) {
            try {
                profileInputStream.close()
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }

    }
    return profileImage
}

/**
 | Remove the current cached profile photo.
 */
fun removeCachedProfilePhoto(context: Context) {
    val file = createInternalFile(context, "profileImage.jpg")
    try {
        // delete returns false instead of throwing when no file exists, so removing twice is
        // harmless.
        file.delete()
    } catch (e: Exception) {
        e.printStackTrace()
    }
}

/**
 | Helper function: Parse url for passed parameter.
 */
fun String.getQueryStringParameter(param: String): String? {
    // The returned value is decoded, and null if the parameter is absent. For example, "?code=abc"
    // with "code" gives "abc". An opaque URI such as "mailto:" makes getQueryParameter throw.
    val uri = Uri.parse(this)
    return uri.getQueryParameter(param)
}

/**
 | Present generic alert method.
 */
fun displayGeneralAlert(context: Context, title: String, message: String) {
    // The context must be an Activity, because a dialog needs a window token.
    val builder = AlertDialog.Builder(context).setCancelable(true)
    builder.setTitle(title).setMessage(message)
        .setPositiveButton("Okay") { dialog, _ -> dialog.cancel() }
    val alert = builder.create()
    alert.show()
}

/**
 | Allow dismissal of keyboard for Fragment views.
 */
fun Fragment.hideKeyboard() {
    view?.let { activity?.hideKeyboard(it) }
}

/**
 | Allow dismissal of keyboard for Activity views.
 */
fun Activity.hideKeyboard() {
    // With nothing focused, a new View is passed so the call never gets a null view.
    hideKeyboard(currentFocus ?: View(this))
}


fun Context.hideKeyboard(view: View) {
    val inputMethodManager = getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
    inputMethodManager.hideSoftInputFromWindow(view.windowToken, 0)
}

/**
 | Allow simple conversion from dp to px units.
 */
inline val Int.dp: Int get() = (this / Resources.getSystem().displayMetrics.density).toInt()
/**
 * Both use the system display metrics, not a context's, and truncate the result. Int.dp divides by
 * density and px multiplies. At density 2.75, 10.px is 27 and 100.dp is 36.
 */
inline val Int.px: Int get() = (this * Resources.getSystem().displayMetrics.density).toInt()
inline val Float.dp: Int get() = (this / Resources.getSystem().displayMetrics.density).toInt()
inline val Float.px: Int get() = (this * Resources.getSystem().displayMetrics.density).toInt()

/**
 * Configuration used for any section the server leaves out (see AppDelegate.setConfiguration):
 * one plain "item" asset type and one "person" personnel type, with no purchase option.
 */
object Constants {
    val defaultGeneralConfiguration: Map<String, Any> = mapOf(
        "mobile" to mapOf("initial_view" to "scan"),
        "role_names" to mapOf("standard" to "Standard", "leader" to "Leader", "admin" to "Admin", "super" to "Super Admin")
    )

    val defaultScanConfiguration: Map<String, Any> = mapOf(
        "general" to mapOf("prompt" to "Asset ID", "ocr_enabled" to false),
        "type_schemas" to mapOf(
            "item" to mapOf(
                "display" to "Item",
                "track_check_in_out_status" to false,
                "show_stock_level_widget" to false,
                "input" to listOf(
                    mapOf("type" to "other", "prompt" to "Name", "ref" to listOf("name"), "editable" to true),
                    mapOf("type" to "quantity", "prompt" to "Quantity", "ref" to listOf("quantity"), "editable" to true),
                    mapOf("type" to "other", "prompt" to "Notes", "ref" to listOf("notes"), "editable" to true)
                )
            )
        )
    )

    val defaultSearchConfiguration: Map<String, Any> = mapOf(
        "type_schemas" to mapOf(
            "item" to mapOf(
                "display" to "Item",
                "initial_state_expanded" to false,
                "track_stock_threshold" to false,
                "primary" to mapOf("label" to "Name", "type" to "other", "ref" to listOf("name")),
                "secondary" to mapOf("label" to "Asset ID", "type" to "identifier"),
                "detail" to mapOf("fields" to listOf(mapOf("label" to "Notes", "type" to "other", "ref" to listOf("notes"))))
            )
        )
    )

    val defaultDisplayConfiguration: Map<String, Any> = mapOf(
        "user_schema" to mapOf("fields" to listOf<Any>())
    )

    val defaultInputConfiguration: Map<String, Any> = mapOf(
        "user_profile" to mapOf("fields" to listOf<Any>()),
        "personnel_type_schemas" to mapOf(
            "person" to mapOf(
                "display" to "Person",
                "input" to listOf(
                    mapOf("type" to "other", "prompt" to "First Name", "ref" to listOf("firstName"), "editable" to true),
                    mapOf("type" to "other", "prompt" to "Last Name", "ref" to listOf("lastName"), "editable" to true)
                )
            )
        )
    )

    val defaultFeaturesConfiguration: Map<String, Any> = mapOf(
        "show_purchase_option" to false
    )
}
