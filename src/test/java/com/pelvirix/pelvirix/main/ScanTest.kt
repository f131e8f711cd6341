/*
 * Tests the Scan tab's ways of reaching an asset: a QR code or printed identifier in the camera
 * preview, a typed identifier, and the last-scanned shortcut. It also covers lookups that end in a
 * selection list, a catalog entry, a bare unknown identifier, or an error for blank input.
 * cameraOn grants the camera, creates the preview surface and reads the fragment's private camera
 * by reflection. Frames built by frame() can then be fed straight into the camera's preview
 * callback. Each successful lookup is checked through opened(), which reads the asset map from the
 * started AssetActivity intent.
 */
package com.pelvirix.pelvirix.main

import android.Manifest
import android.content.pm.PackageManager
import android.hardware.Camera
import android.view.SurfaceView
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import com.pelvirix.pelvirix.AppDelegate
import com.pelvirix.pelvirix.AppTest
import com.pelvirix.pelvirix.Backend
import com.pelvirix.pelvirix.R
import com.pelvirix.pelvirix.components.asset.AssetActivity
import com.pelvirix.pelvirix.components.asset.AssetSelectionActivity
import com.pelvirix.pelvirix.components.main.MainTabActivity
import com.pelvirix.pelvirix.components.main.ScanFragment
import com.pelvirix.pelvirix.getColorWithName
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowCamera
import java.awt.Color
import java.awt.Font
import java.awt.image.BufferedImage

class ScanTest : AppTest() {
    /** Main tabs with the camera granted and its surface created; answers the fragment's open camera. */
    private fun cameraOn(): Pair<MainTabActivity, Camera> {
        val application = RuntimeEnvironment.getApplication()
        // The permission grant and the camera feature, together with a back-facing camera info,
        // give the fragment a camera it can open once its surface exists.
        shadowOf(application).grantPermissions(Manifest.permission.CAMERA)
        shadowOf(application.packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA, true)
        ShadowCamera.addCameraInfo(Camera.CameraInfo.CAMERA_FACING_BACK, Camera.CameraInfo().apply { facing = Camera.CameraInfo.CAMERA_FACING_BACK })
        val activity = mainTabs()
        val scan = activity.tab<ScanFragment>()
        val holder = shadowOf(scan.requireView().findViewById<SurfaceView>(R.id.surface_view)).fakeSurfaceHolder
        // The callbacks are copied to a list before being called, so callbacks that change the
        // holder's callback set do not disturb the loop.
        holder.callbacks.toList().forEach { it.surfaceCreated(holder) }
        // The fragment keeps its open camera in the private field cameraObj, which is read by
        // reflection.
        val camera = ScanFragment::class.java.getDeclaredField("cameraObj").apply { isAccessible = true }.get(scan) as Camera
        return activity to camera
    }

    /** An NV21 frame of the 640×480 preview whose grey plane is [grey] (x, y → 0..255). */
    private fun frame(grey: (Int, Int) -> Int) = ByteArray(640 * 480 * 3 / 2) { if (it < 640 * 480) grey(it % 640, it / 640).toByte() else -128 }

    /**
     * Asserts that the next started screen is AssetActivity and answers its assetData map, or null
     * when there is none.
     */
    private fun opened(main: MainTabActivity): Map<*, *>? {
        val intent = nextStarted(main)
        assertEquals(AssetActivity::class.java.name, intent?.component?.className)
        return intent?.getSerializableExtra("assetData") as Map<*, *>?
    }

    @Test
    @Config(shadows = [ShadowJpegOnlyCamera::class])
    fun barcodeInThePreviewOpensTheAsset() {
        // ShadowJpegOnlyCamera refuses parameters that ask for NV21 pictures, so this test also
        // fails if the fragment configures the camera that way.
        val id = asset(signInNewUser(), "BC-7731")
        val (main, camera) = cameraOn()
        // The preview of the upright screen is turned a quarter.
        assertEquals(90, shadowOf(camera).displayOrientation)
        val code = QRCodeWriter().encode("BC-7731", BarcodeFormat.QR_CODE, 300, 300)
        // The 300×300 QR matrix is drawn black on white and centred in the 640×480 frame: (640 −
        // 300) / 2 = 170 and (480 − 300) / 2 = 90.
        shadowOf(camera).invokePreviewCallback(frame { x, y -> if (x in 170 until 470 && y in 90 until 390 && code[x - 170, y - 90]) 0 else 255 })
        assertEquals(id, opened(main)?.get("id"))
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(shadows = [ShadowJpegYuvImage::class])
    fun printedIdentifierInThePreviewOpensTheAsset() {
        // ocr_enabled turns on text recognition for the scan tab, and the "item" schema has no
        // inputs and no check-in/out tracking.
        val organization = signInNewUser(mapOf("scan" to mapOf("general" to mapOf("prompt" to "Asset ID", "ocr_enabled" to true),
            "type_schemas" to mapOf("item" to mapOf("display" to "Item", "input" to listOf<Any>(), "track_check_in_out_status" to false)))))
        val id = asset(organization, "KX-4827")
        val (main, camera) = cameraOn()
        // The screen is upright (480×640) and the sensor image turned a quarter: the text goes in the central band.
        val upright = BufferedImage(480, 640, BufferedImage.TYPE_BYTE_GRAY)
        upright.createGraphics().apply {
            color = Color.WHITE; fillRect(0, 0, 480, 640)
            // The baseline at y 345 puts the text near the middle of the 640-tall upright image,
            // whose centre is 320.
            color = Color.BLACK; font = Font(Font.SANS_SERIF, Font.BOLD, 64); drawString("KX-4827", 30, 345)
        }
        // Frame pixel (x, y) takes upright pixel (column 479 − y, row x), a quarter turn: frame x
        // 0..639 walks down the upright rows, and frame y 0..479 walks the upright columns from
        // right to left.
        shadowOf(camera).invokePreviewCallback(frame { x, y -> upright.raster.getSample(479 - y, x, 0) })
        assertEquals(id, opened(main)?.get("id"))
    }

    @Test
    fun typedIdentifierOpensTheAssetAndTheLastScannedOneAgain() {
        val organization = signInNewUser()
        val id = asset(organization, "TY-100")
        // The last scanned identifier is set before the screen is built, so the last-scanned
        // button has an asset to open.
        AppDelegate.instance.lastScannedAsset = "TY-100"
        val main = mainTabs()
        val view = main.tab<ScanFragment>().requireView()
        view.findViewById<EditText>(R.id.asset_id_field).setText("TY-100")
        view.findViewById<View>(R.id.submit_button).performClick()
        assertEquals(id, opened(main)?.get("id"))
        // The keyboard's Done action submits the field just as the submit button does.
        view.findViewById<EditText>(R.id.asset_id_field).apply { setText("TY-100") }.onEditorAction(EditorInfo.IME_ACTION_DONE)
        assertEquals(id, opened(main)?.get("id"))
        view.findViewById<View>(R.id.last_scanned_button).performClick()
        assertEquals(id, opened(main)?.get("id"))
    }

    @Test
    fun lookupGoesToSelectionCatalogOrNewAssetAndEmptyInputShowsTheError() {
        val organization = signInNewUser()
        asset(organization, "DUP-1")
        // This identifier lists DUP-1 among others, so a lookup of DUP-1 matches both assets.
        asset(organization, "DUP-1, OTHER-2")
        // The catalog entry's searchTag holds the lowercase form of an identifier typed later, not
        // its own identifier.
        asset(organization, "Drill press", extra = mapOf("source" to "catalog", "searchTag" to "catalog zq88drill"))
        val main = mainTabs()
        val view = main.tab<ScanFragment>().requireView()
        val field = view.findViewById<EditText>(R.id.asset_id_field)
        fun submit(text: String) { field.setText(text); view.findViewById<View>(R.id.submit_button).performClick() }

        submit("DUP-1")
        val selection = nextStarted(main)
        assertEquals(AssetSelectionActivity::class.java.name, selection?.component?.className)
        // Both matches go to the selection screen, together with the typed text as assetString.
        assertEquals(2, (selection?.getSerializableExtra("assetDataCollection") as List<*>).size)
        assertEquals("DUP-1", selection.getStringExtra("assetString"))
        // Unknown identifier: a catalog entry holding it becomes a new asset, else only the identifier goes on.
        submit("ZQ88DRILL")
        // Typed in upper case, the identifier still finds the catalog entry by its lowercase
        // searchTag; the asset opens as new, with the typed identifier and the catalog entry's
        // data.
        assertEquals(listOf("ZQ88DRILL", true, "Drill press"), opened(main)!!.let { listOf(it["identifier"], it["isNew"], (it["data"] as Map<*, *>)["name"]) })
        submit("NOPE-404")
        // With no match at all, AssetActivity receives a map holding the identifier alone.
        assertEquals(mapOf("identifier" to "NOPE-404"), opened(main))

        // Whitespace-only input counts as empty: the hint colour becomes the named White colour
        // and no screen is started.
        submit("   ")
        assertEquals(getColorWithName(main, "White"), field.currentHintTextColor)
        assertNull(nextStarted(main, 2))
        // The configuration has no purchase option, so the cart button container stays gone.
        assertEquals(View.GONE, view.findViewById<View>(R.id.cart_button_container).visibility)
    }
}
