/*
 * Robolectric tests of the form that creates a person: each test signs in with a configuration
 * that defines student and teacher input schemas, opens CreatePersonnelActivity and finds rows of
 * its RecyclerView by their label. Rows are looked up again on each helper call, since a type
 * change rebuilds the form. The admin test follows a save from the starting type to the activity
 * result and the stored Personnel record. The standard-user test covers the missing owner row, the
 * missing identifier alert, the Next key and a save the server refuses.
 */
package com.pelvirix.pelvirix.purchase

import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.parse.ParseUser
import com.pelvirix.pelvirix.AppTest
import com.pelvirix.pelvirix.Backend
import com.pelvirix.pelvirix.R
import com.pelvirix.pelvirix.components.personnel.CreatePersonnelActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

class CreatePersonnelTest : AppTest() {
    /**
     * Builds an editable free-text schema entry that writes to the single key in ref. user_default
     * names the user value the form starts with; with "school" the School field shows the user
     * data's "North".
     */
    private val text = { prompt: String, ref: String, default: String? ->
        mapOf("type" to "other", "ref" to listOf(ref), "prompt" to prompt, "editable" to true, "user_default" to default) }
    /**
     * Student has two text inputs and one choice; the choice is saved by its id, so picking "Grade
     * 2" stores "g2". Teacher has only Room.
     */
    private val configuration = mapOf("input" to mapOf("personnel_type_schemas" to mapOf(
        "student" to mapOf("display" to "Student", "input" to listOf(text("First Name", "firstName", "firstName"), text("School", "school", "school"),
            mapOf("type" to "choice", "ref" to listOf("grade"), "prompt" to "Grade", "editable" to true,
                "choices" to listOf(mapOf("id" to "g1", "value" to "Grade 1"), mapOf("id" to "g2", "value" to "Grade 2"))))),
        "teacher" to mapOf("display" to "Teacher", "input" to listOf(text("Room", "room", null))))))

    /**
     * setup() runs create, start and resume, so the form is shown and its rows are bound.
     */
    private fun open(): CreatePersonnelActivity = Robolectric.buildActivity(CreatePersonnelActivity::class.java).setup().get()

    /** The row views of the form, laid out. */
    private fun rows(activity: CreatePersonnelActivity): List<View> {
        val list = activity.findViewById<RecyclerView>(R.id.recycler_view)
        // A RecyclerView creates child views only after measure and layout; the 5000-pixel height
        // lets rows down to index 7 exist at once.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 5000)
        return (0 until list.childCount).map { list.getChildAt(it) }
    }

    private fun label(row: View) = row.findViewById<TextView>(R.id.label).text.toString()
    private fun field(row: View) = row.findViewById<EditText>(R.id.field)
    /**
     * Picks the entry shown as [text], as a tap in the drop-down does. Robolectric may leave the
     * spinner's selection notice pending, so the listener is told as the tap would tell it.
     */
    private fun choose(form: CreatePersonnelActivity, row: Int, text: String) {
        val spinner = rows(form)[row].findViewById<Spinner>(R.id.spinner)
        // Matches through each entry's label view; first() throws if no entry shows text.
        val index = (0 until spinner.count).first { label(spinner.adapter.getView(it, null, spinner)) == text }
        spinner.setSelection(index, false)
        // selectedView can be null while the spinner has no layout, so the spinner itself stands
        // in as the view.
        spinner.onItemSelectedListener?.onItemSelected(spinner, spinner.selectedView ?: spinner, index, spinner.adapter.getItemId(index))
        Backend.waitFor(1) { rows(form).isEmpty() }
    }

    private fun save(activity: CreatePersonnelActivity) = activity.findViewById<View>(R.id.save_button).performClick()

    @Test
    fun createsPersonAndReturnsThemToCheckOut() {
        signedIn(configuration, "admin")
        // last_personnel_type "teacher" makes the form open on Teacher, as the next assertion's
        // "Teacher #" shows.
        ParseUser.getCurrentUser().put("data", hashMapOf<String, Any?>("school" to "North", "last_personnel_type" to "teacher"))
        val ownId = ParseUser.getCurrentUser().getParseObject("organization")!!.objectId
        val branch = Backend.organization(parent = ownId)
        // Named to sort before the user's own organization, which the form still shows first, as the one it saves unchanged.
        Backend.update("Organization", branch, mapOf("name" to Backend.unique("Aa Branch ")))
        val form = open()
        // Row 5 is Owner Organization; its entries load after the form opens, so the test waits
        // for it to be enabled.
        val owner = rows(form)[5].findViewById<Spinner>(R.id.spinner)
        assertTrue(Backend.waitFor { owner.isEnabled })
        // The user's own organization is selected even though the branch sorts first.
        assertEquals(Backend.get("Organization", ownId)["name"], label(owner.adapter.getView(owner.selectedItemPosition, null, owner)))
        assertEquals(listOf("Teacher #", "Type", "Room", "Email", "Phone Number", "Owner Organization"), rows(form).take(6).map(::label))
        // A phone typed before the type change: its row shows it again with its "+", and typing goes on from there.
        field(rows(form)[4]).setText("555")
        choose(form, 1, "Student")
        // Kept from after the Student change; the later typing goes into these views.
        val rows = rows(form)
        assertEquals(listOf("Student #", "Type", "First Name", "School", "Grade", "Email", "Phone Number", "Owner Organization"), rows.take(8).map(::label))
        // First Name and School come filled in from their user defaults.
        assertEquals(listOf("Test", "North"), listOf(field(rows[2]).text.toString(), field(rows[3]).text.toString()))
        field(rows[0]).setText("S-100")
        choose(form, 4, "Grade 2")
        field(rows[5]).setText("kid@example.com")
        // The "555" typed before the type change comes back as "+555", and appending "1234" gives
        // the stored "+5551234".
        assertEquals("+555", field(rows[6]).text.toString())
        field(rows[6]).append("1234")
        choose(form, 7, Backend.get("Organization", branch)["name"] as String)
        save(form)
        assertTrue(Backend.waitFor { form.findViewById<TextView>(R.id.save_button).text == "Successfully Saved" })
        assertTrue(Backend.waitFor { form.isFinishing })
        // The activity sets result code 1122 when the save succeeds.
        assertEquals(1122, shadowOf(form).resultCode)
        @Suppress("UNCHECKED_CAST")
        val person = shadowOf(form).resultIntent.getSerializableExtra("personnel") as Map<String, Any?>
        // The name returned is the first name, "Test".
        assertEquals(listOf("Test", "S-100", "student"), listOf(person["name"], person["identifier"], person["type"]))
        val stored = Backend.get("Personnel", person["id"] as String)
        // Data is keyed by each input's ref.
        assertEquals(mapOf("firstName" to "Test", "school" to "North", "grade" to "g2"), stored["data"])
        assertEquals(listOf("kid@example.com", "+5551234", branch), listOf(stored["email"], stored["phone"], (stored["organization"] as Map<*, *>)["objectId"]))
        // The type just used is the one the next form starts with.
        assertEquals("Student #", label(rows(open())[0]))
    }

    @Test
    fun standardUserFormMissingIdentifierAndFailedSave() {
        signedIn(configuration, "standard")
        val form = open()
        // This user's form opens on Student.
        assertEquals("Create Student", form.findViewById<TextView>(R.id.title_label).text.toString())
        // No owner organization row for a standard user.
        assertEquals(listOf("Student #", "Type", "First Name", "School", "Grade", "Email", "Phone Number"), rows(form).dropLast(1).map(::label))
        save(form)
        // Saving without an identifier shows this alert and stops there.
        assertEquals("Please Enter an Identifier.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.toString())
        field(rows(form)[0]).setText("S-1")
        // The Next key moves on to the following field.
        field(rows(form)[2]).requestFocus()
        field(rows(form)[2]).onEditorAction(EditorInfo.IME_ACTION_NEXT)
        assertTrue(field(rows(form)[3]).hasFocus())
        // The server refuses a person for a user without an organization.
        Backend.update("_User", ParseUser.getCurrentUser().objectId, mapOf("organization" to mapOf("__op" to "Delete")))
        save(form)
        assertTrue(Backend.waitFor { shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.toString() ==
            "We're Having Trouble Saving This Person. Please Try Again." })
        // After the failure the button is enabled again, shows its normal label, and the form
        // stays open.
        assertTrue(form.findViewById<View>(R.id.save_button).isEnabled)
        assertEquals("Save Student", form.findViewById<TextView>(R.id.save_button).text.toString())
        assertFalse(form.isFinishing)
    }
}
