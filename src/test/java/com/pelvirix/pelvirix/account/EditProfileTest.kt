/*
 * Tests profile editing against an organization whose configuration adds three input fields. Each
 * field's ref gives the path under the user's data where its value is saved. The screen's list
 * puts the photo row at 0, first name, last name and email at rows 1 to 3, and the configured
 * fields at rows 4 to 6. photoOption opens the photo row's dialog and picks an item. A save is
 * confirmed by the update button reading "Successfully Updated" and then by the user record on the
 * server.
 */
package com.pelvirix.pelvirix.account

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import android.view.View
import android.widget.Button
import android.widget.Spinner
import com.pelvirix.pelvirix.Backend
import com.pelvirix.pelvirix.R
import com.pelvirix.pelvirix.components.account.AccountActivity
import com.pelvirix.pelvirix.components.account.EditProfileActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

class EditProfileTest : AccountScreens() {
    /**
     * The ref ["profile", "title"] nests the value as data.profile.title, and the array field
     * saves its comma-separated text as a list.
     */
    private val configuration = mapOf("input" to mapOf("user_profile" to mapOf("fields" to listOf(
        mapOf("type" to "other", "prompt" to "Title", "ref" to listOf("profile", "title")),
        mapOf("type" to "array", "prompt" to "Skills", "ref" to listOf("skills")),
        mapOf("type" to "choice", "prompt" to "Department", "ref" to listOf("dept"),
            "choices" to listOf(mapOf("id" to "s", "value" to "Sales"), mapOf("id" to "m", "value" to "Marketing")))))))

    private fun update(edit: Activity) = edit.findViewById<Button>(R.id.update_button)

    /** Picks the photo option [item] of the profile image row (0 take, 1 choose, 2 remove). */
    private fun photoOption(edit: Activity, item: Int) {
        // The photo row's edit button opens a dialog whose items are picked by position.
        rows(edit)[0].findViewById<View>(R.id.edit_image_button).performClick()
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item)
    }

    @Test
    fun editedProfileAndChosenPhotoAreSavedAndTheAccountRefreshes() {
        val email = signedIn(configuration)
        val account = Robolectric.buildActivity(AccountActivity::class.java).setup()
        val edit = open(account.get(), "Edit Profile", EditProfileActivity::class.java).get()
        field(edit, 1).setText("Zoe")
        field(edit, 4).setText("Boss")
        // "a, b" is saved as the list ["a", "b"], with the space trimmed.
        field(edit, 5).setText("a, b")
        // Robolectric keeps the spinner's selection notice pending: it is handed over as the framework would.
        val spinner = rows(edit)[6].findViewById<Spinner>(R.id.spinner).apply { setSelection(2, false) }
        // Lays the list out again so that the spinner has a selected view to hand to the listener.
        rows(edit)
        spinner.onItemSelectedListener!!.onItemSelected(spinner, spinner.selectedView, 2, 2L)
        photoOption(edit, 1)
        // The chosen photo comes back as a gallery result whose data is a file Uri to a PNG.
        shadowOf(edit).receiveResult(shadowOf(edit).nextStartedActivity, Activity.RESULT_OK, Intent().setData(Uri.fromFile(png())))
        update(edit).performClick()
        assertTrue(Backend.waitFor { update(edit).text == "Successfully Updated" })
        val user = user(email)
        assertEquals("Zoe", user["firstName"])
        assertEquals(mapOf("profile" to mapOf("title" to "Boss"), "skills" to listOf("a", "b"), "dept" to "m"), user["data"])
        assertTrue((user["profileImageUrl"] as String).startsWith("http://127.0.0.1:1337/api/media/files/"))
        // Pausing and resuming the account screen makes it show the saved first name.
        account.pause().resume()
        assertEquals("Zoe User", text(account.get(), R.id.name_label))
    }

    @Test
    fun requiredNamesEmailChecksAndPhotoTakenThenRemoved() {
        // Another user already holds this email. Entering it in uppercase checks that the
        // duplicate check ignores case.
        val taken = Backend.unique("taken") + "@example.com"
        Backend.user(taken, PASSWORD, Backend.organization())
        val email = signedIn(configuration)
        val edit = open(account(), "Edit Profile", EditProfileActivity::class.java).get()
        for ((row, value, message) in listOf(
                Triple(1, "", "Please Enter Your First Name."),
                Triple(1, "Zoe", null), Triple(2, "", "Please Enter Your Last Name."),
                Triple(2, "Lee", null), Triple(3, "not-an-email", "Please Enter Your Email."),
                Triple(3, taken.uppercase(), "This Email Already Exists. Please Enter a New Email."))) {
            field(edit, row).setText(value)
            // Valid values are only entered, and the form is submitted just for the refusals.
            if (message == null) continue
            update(edit).performClick()
            assertTrue(message, Backend.waitFor { alertMessage() == message })
            ShadowAlertDialog.getLatestAlertDialog().dismiss()
        }
        // Restores the user's own email, so that the later saves pass the email checks.
        field(edit, 3).setText(email)
        // A photo taken: the camera stores it where EXTRA_OUTPUT points and answers without data.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        photoOption(edit, 0)
        val capture = shadowOf(edit).nextStartedActivity
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.action)
        val photo = png().readBytes()
        // Reading the Uri passed as EXTRA_OUTPUT now yields the PNG bytes, as if the camera had
        // written them there.
        shadowOf(edit.contentResolver).registerInputStreamSupplier(capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT)) { photo.inputStream() }
        shadowOf(edit).receiveResult(capture, Activity.RESULT_OK, null)
        update(edit).performClick()
        assertTrue(Backend.waitFor { update(edit).text == "Successfully Updated" })
        assertTrue((user(email)["profileImageUrl"] as String).startsWith("http://127.0.0.1:1337/api/media/files/"))
        photoOption(edit, 2)
        // Gives the removal three seconds of looper time before saving.
        Backend.waitFor(3) { false }
        update(edit).performClick()
        assertTrue(Backend.waitFor { update(edit).text == "Successfully Updated" })
        // The removed photo is saved as an empty profileImageUrl.
        assertEquals(listOf("Zoe", "Lee", ""), user(email).let { listOf(it["firstName"], it["lastName"], it["profileImageUrl"]) })
    }
}
