package com.pelvirix.pelvirix.account

import android.app.Activity
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.pelvirix.pelvirix.AppTest
import com.pelvirix.pelvirix.Backend
import com.pelvirix.pelvirix.R
import com.pelvirix.pelvirix.components.account.AccountActivity
import org.junit.Assert.assertEquals
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO

/** Test helpers of the account area: the rows of a screen's list and the screens they open. */
abstract class AccountScreens : AppTest() {
    fun rows(activity: Activity): List<View> {
        val list = activity.findViewById<RecyclerView>(R.id.recycler_view)
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.AT_MOST))
        list.layout(0, 0, 1080, 20000)
        return (0 until list.childCount).map { list.getChildAt(it) }
    }

    /** Clicks the option row whose primary label is [label]. */
    fun clickRow(activity: Activity, label: String) =
        rows(activity).first { it.findViewById<TextView>(R.id.primary_label)?.text == label }.findViewById<View>(R.id.bg_view).performClick()

    fun text(activity: Activity, id: Int) = activity.findViewById<TextView>(id).text.toString()

    /** Clicks the row [label] of [from] and builds the screen it starts, which must be [type]. */
    fun <T : Activity> open(from: Activity, label: String, type: Class<T>): ActivityController<T> {
        clickRow(from, label)
        val intent = nextStarted(from)!!
        assertEquals(type.name, intent.component?.className)
        return Robolectric.buildActivity(type, intent).setup()
    }

    fun account(): AccountActivity = Robolectric.buildActivity(AccountActivity::class.java).setup().get()

    fun field(activity: Activity, row: Int): EditText = rows(activity)[row].findViewById(R.id.field)

    fun alertMessage(): String? = ShadowAlertDialog.getLatestAlertDialog()?.let { shadowOf(it).message?.toString() }

    /** A small PNG image written to [file]. */
    fun png(file: File = File.createTempFile("photo", ".png")) = file.also { ImageIO.write(BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", it) }

    fun user(email: String) = Backend.query("_User", mapOf("email" to email.lowercase())).single()
}
