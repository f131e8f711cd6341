/*
 * Runs a camera screen that reads asset identifiers from barcodes or printed text, or from a typed
 * entry, and opens the matching asset screen. onCreateView reads the app configuration and calls
 * sessionSetup, which checks the camera hardware and permission and then calls cameraPreviewSetup.
 * cameraPreviewSetup registers this fragment as the surface callback and opens the camera.
 * surfaceCreated then starts the preview and startMLSession, which installs a frame callback
 * feeding ML Kit barcode and text recognizers. Any recognized or typed identifier goes through
 * handleAssetEntry, which stops frame analysis, calls WebUtilities.fetchAssetForScan, and either
 * starts an asset activity or resumes scanning. The flags shouldCaptureFrame and
 * sessionSetupComplete tie the asynchronous recognizer results and the lifecycle callbacks to that
 * order.
 */
package com.pelvirix.pelvirix.components.main

import android.Manifest
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ImageFormat
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.YuvImage
import android.graphics.drawable.Drawable
import android.hardware.Camera
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.OrientationEventListener
import android.view.Surface
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.core.app.ActivityCompat
import androidx.core.view.ViewCompat
import com.google.mlkit.vision.barcode.Barcode
import com.google.mlkit.vision.barcode.BarcodeScannerOptions
import com.google.mlkit.vision.barcode.BarcodeScanning
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.TextRecognition
import com.pelvirix.pelvirix.AppDelegate
import com.pelvirix.pelvirix.R
import com.pelvirix.pelvirix.components.account.AccountActivity
import com.pelvirix.pelvirix.components.asset.AssetActivity
import com.pelvirix.pelvirix.components.asset.AssetSelectionActivity
import com.pelvirix.pelvirix.components.purchase.CartActivity
import com.pelvirix.pelvirix.components.shared.BaseFragment
import com.pelvirix.pelvirix.getColorWithName
import com.pelvirix.pelvirix.px
import com.pelvirix.pelvirix.hideKeyboard
import com.pelvirix.pelvirix.setColorFilter
import com.pelvirix.pelvirix.utilities.WebUtilities
import com.pelvirix.pelvirix.views.ScanOverlayView
import java.io.ByteArrayOutputStream
import java.io.IOException

/**
 * Acts as the click listener for every button and as the SurfaceHolder callback, so opening and
 * releasing the camera follows the preview surface as well as the fragment lifecycle.
 */
class ScanFragment : BaseFragment(), View.OnClickListener, SurfaceHolder.Callback {

    /**
     * The open legacy camera, or null once releaseCamera has run. onResume reopens it only when it
     * is null.
     */
    private var cameraObj: Camera? = null

    private var progressIndicator: ProgressBar? = null
    private var fieldHolder: RelativeLayout? = null
    private var surfaceView: SurfaceView? = null
    private var overlayView: ScanOverlayView? = null

    private var backLabel: TextView? = null
    private var assetIdField: EditText? = null

    private var errorLabel: TextView? = null
    private var lastScannedButton: Button? = null
    private var backButton: Button? = null
    private var profileButton: Button? = null
    private var cartButton: Button? = null
    private var submitButton: Button? = null

    private var layout: View? = null
    private var backIcon: View? = null
    private var cartIcon: View? = null
    private var profileIcon: View? = null

    private var backButtonContainer: CardView? = null
    private var profileButtonContainer: CardView? = null
    private var cartButtonContainer: CardView? = null

    /**
     * Set true only in surfaceCreated after the preview has started. Until then, onResume and
     * onPause leave the camera alone.
     */
    private var sessionSetupComplete = false
    /**
     * Set by cameraPreviewSetup. onViewCreated reads it to choose the no-camera look when there is
     * no hardware, no permission yet, or no configuration.
     */
    private var previewSetupComplete = false
    /**
     * Gates frame analysis. The recognizer listeners check it again because their results arrive
     * asynchronously, possibly after handleAssetEntry has already stopped the session.
     */
    private var shouldCaptureFrame = false
    /**
     * Defaults to on and is replaced by the configuration's ocr_enabled value when a general scan
     * section exists.
     */
    private var ocrEnabled = true
    /**
     * The configured prompt. While it is null, updateAssetFieldDisplay changes nothing.
     */
    private var numberDisplay: String? = null

    /**
     * The colour state last applied to the asset field: -1 means none, 0 error, 1 loading and 2
     * normal. It lets updateAssetFieldDisplay skip repainting a state already shown.
     */
    private var fieldState: Int = -1
    /**
     * Counts preview frames so that the callback analyzes a frame only when the count is a
     * multiple of 30.
     */
    private var fpsCounter = 0
    private var surfaceHolder: SurfaceHolder? = null
    /**
     * Stays -1 until onCreateView assigns the back-facing constant, which is then passed to
     * Camera.open and Camera.getCameraInfo as the camera id.
     */
    private var currentCameraId = -1
    private val CAMERA_PERMISSION_REQUEST = 1
    private var currentOrientation: ORIENTATION = ORIENTATION.PORTRAIT_UP
    private var orientationEventListener: OrientationEventListener? = null

    private enum class ORIENTATION { PORTRAIT_UP, PORTRAIT_DOWN, LANDSCAPE_LEFT, LANDSCAPE_RIGHT }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_scan, container, false)
        layout = view

        bgView = view.findViewById(R.id.bg_view)

        backButtonContainer = view.findViewById(R.id.back_button_container)
        profileButtonContainer = view.findViewById(R.id.profile_button_container)
        cartButtonContainer = view.findViewById(R.id.cart_button_container)

        fieldHolder = view.findViewById(R.id.field_holder)
        surfaceView = view.findViewById(R.id.surface_view)
        overlayView = view.findViewById(R.id.overlay_view)
        backLabel = view.findViewById(R.id.back_label)
        errorLabel = view.findViewById(R.id.error_label)
        assetIdField = view.findViewById(R.id.asset_id_field)
        backButton = view.findViewById(R.id.back_button)
        profileButton = view.findViewById(R.id.profile_button)
        cartButton = view.findViewById(R.id.cart_button)
        lastScannedButton = view.findViewById(R.id.last_scanned_button)
        submitButton = view.findViewById(R.id.submit_button)
        progressIndicator = view.findViewById(R.id.progress_indicator)
        backIcon = view.findViewById(R.id.back_icon)
        profileIcon = view.findViewById(R.id.profile_icon)
        cartIcon = view.findViewById(R.id.cart_icon)

        backButton?.setOnClickListener(this)
        profileButton?.setOnClickListener(this)
        cartButton?.setOnClickListener(this)
        lastScannedButton?.setOnClickListener(this)

        submitButton?.setOnClickListener(this)

        // Reacts only to the keyboard's Done action, which comes with a null event. Returning
        // false leaves the action unconsumed.
        assetIdField?.setOnEditorActionListener { _, actionId, event ->
            if (event == null && actionId == EditorInfo.IME_ACTION_DONE) {
                submitManualAsset()
            }
            false
        }
        // Each edit calls updateAssetFieldDisplay(false), so typing after an empty submit moves
        // the field out of the red error state.
        assetIdField?.addTextChangedListener(object: TextWatcher {
            override fun onTextChanged(charSequence: CharSequence, start: Int, before: Int, count: Int) {
                updateAssetFieldDisplay(false)
            }

            override fun beforeTextChanged(charSequence: CharSequence, start: Int, count: Int, after: Int) {}
            override fun afterTextChanged(editable: Editable) {}
        })

        // The preview and overlay stay hidden until cameraPreviewSetup succeeds in opening the
        // camera.
        errorLabel?.visibility = View.VISIBLE
        surfaceView?.visibility = View.INVISIBLE
        lastScannedButton?.visibility = View.GONE
        overlayView?.visibility = View.GONE
        // Anonymous sessions get the back button that ends the demo, and signed-in sessions get
        // the profile button.
        if (AppDelegate.instance.isAnonymous) {
            backButtonContainer?.visibility = View.VISIBLE
            profileButtonContainer?.visibility = View.GONE
        }
        else {
            backButtonContainer?.visibility = View.GONE
            profileButtonContainer?.visibility = View.VISIBLE
        }
        cartButtonContainer?.visibility = View.GONE
        // The configuration is a map of maps. The cart button shows only when
        // features.show_purchase_option is exactly true, and camera setup runs only when a
        // configuration exists.
        val configuration = AppDelegate.instance.configuration
        if (configuration != null) {
            val features = configuration["features"]
            if (features != null) {
                val showPurchaseOption = features["show_purchase_option"] as? Boolean
                if (showPurchaseOption != null && showPurchaseOption) {
                    cartButtonContainer?.visibility = View.VISIBLE
                }
            }
            val scanParameters = configuration["scan"]
            // Reads scan.general, taking the optional prompt string and the ocr_enabled flag.
            val generalScanParameters = scanParameters?.get("general") as? Map<*, *>
            if (generalScanParameters != null) {
                numberDisplay = generalScanParameters["prompt"] as? String
                ocrEnabled = generalScanParameters["ocr_enabled"] as Boolean
            }
            currentCameraId = Camera.CameraInfo.CAMERA_FACING_BACK
            sessionSetup()
            // Recomputes the preview rotation and overlay frame on every orientation sensor
            // change, until the view is destroyed.
            val orientationEventListener: OrientationEventListener = object : OrientationEventListener(requireContext()) {
                override fun onOrientationChanged(orientation: Int) {
                    setCameraDisplayOrientation(currentCameraId)
                }
            }
            this.orientationEventListener = orientationEventListener
            if (orientationEventListener.canDetectOrientation()) {
                orientationEventListener.enable()
            }

            bgView?.setOnClickListener(this)
        }

        // Keeps each top button below the system bar inset plus 20.px. These containers must
        // exist in the layout for the non-null assertions.
        ViewCompat.setOnApplyWindowInsetsListener(profileButtonContainer!!) { v, windowInsetsCompat ->
            val mlp = v.layoutParams as ViewGroup.MarginLayoutParams
            // The top margin is recomputed on every inset pass, so it follows status bar height
            // changes. Returning the insets unconsumed lets the other two containers receive them
            // too.
            mlp.topMargin = windowInsetsCompat.systemWindowInsetTop + 20.px

            windowInsetsCompat
        }
        ViewCompat.setOnApplyWindowInsetsListener(cartButtonContainer!!) { v, windowInsetsCompat ->
            val mlp = v.layoutParams as ViewGroup.MarginLayoutParams
            mlp.topMargin = windowInsetsCompat.systemWindowInsetTop + 20.px

            windowInsetsCompat
        }
        ViewCompat.setOnApplyWindowInsetsListener(backButtonContainer!!) { v, windowInsetsCompat ->
            val mlp = v.layoutParams as ViewGroup.MarginLayoutParams
            mlp.topMargin = windowInsetsCompat.systemWindowInsetTop + 20.px

            windowInsetsCompat
        }

        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // onCreateView has already run sessionSetup by this point. If no preview was set up, the
        // background turns black and the error label is hidden.
        if (!previewSetupComplete) {
            bgView?.setBackgroundColor(getColorWithName(requireContext(), "Black"))
            errorLabel?.visibility = View.GONE
        }
    }

    override fun onResume() {
        super.onResume()
        // Reopens the camera only after a surface has started a preview once. Starting the preview
        // and analysis again is left to surfaceCreated.
        if (sessionSetupComplete) {
            if (cameraObj == null) {
                try {
                    createCameraInstance()
                } catch (_: Exception) {
                }
            }
        }

        // The shortcut to the last scanned asset is shown only while AppDelegate still holds one.
        // endDemo clears it.
        if (AppDelegate.instance.lastScannedAsset != null) {
            lastScannedButton?.visibility = View.VISIBLE
        }
        else {
            lastScannedButton?.visibility = View.GONE
        }
    }

    override fun onPause() {
        super.onPause()
        // Frees the camera while paused so that other activities, such as the asset screens
        // started here, can use it.
        if (sessionSetupComplete) {
            if (cameraObj != null) {
                try {
                    releaseCamera()
                } catch (_: Exception) {
                }
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // onCreateView enables a new listener for the next view.
        orientationEventListener?.disable()
    }

    /**
     * Releases the camera as a final step. Any failure is swallowed, since the camera may already
     * have been released.
     */
    override fun onDestroy() {
        super.onDestroy()
        try {
            releaseCamera()
        } catch (_: Exception) {
        }
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.back_button -> {
                handleLeftButton()
            }
            R.id.profile_button -> {
                displayProfile()
            }
            R.id.cart_button -> {
                displayCart()
            }
            R.id.last_scanned_button -> {
                fetchLastAsset()
            }
            R.id.submit_button -> {
                submitManualAsset()
            }
            R.id.bg_view -> {
                areaTapped()
            }
        }
    }

    /**
     * Reports the end of the demo to the server only when the demo parameters hold a string
     * identifier, and ignores the reply. It then clears the local demo state and the last scanned
     * asset, and closes the activity with a slide-out animation.
     */
    private fun endDemo() {
        val demoParameters = AppDelegate.instance.demoParameters
        if (demoParameters != null) {
            val identifier = demoParameters["identifier"] as? String
            if (identifier != null) {
                WebUtilities.endDemoWithParameters(requireActivity(), identifier) { }
            }
        }
        AppDelegate.instance.destroyDemoParameters()
        AppDelegate.instance.lastScannedAsset = null
        activity?.finish()
        activity?.overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right)
    }

    /**
     * The single path for scanned, typed and last-scanned identifiers. It stops analysis first, so
     * results still in flight see shouldCaptureFrame false and are dropped. It then shows the
     * identifier in a disabled field with the loading colours while the fetch runs.
     */
    private fun handleAssetEntry(assetIdString: String) {
        stopMLSession()
        assetIdField?.setText(assetIdString)
        assetIdField?.isEnabled = false
        progressIndicator?.visibility = View.VISIBLE
        updateAssetFieldDisplay(false)
        WebUtilities.fetchAssetForScan(requireActivity(), assetIdString) {  collection ->
            progressIndicator?.visibility = View.GONE
            assetIdField?.setText("")
            assetIdField?.isEnabled = true
            updateAssetFieldDisplay(false)
            if (collection != null) {
                // Released before leaving, so that the next screen does not compete for the
                // camera. onResume reopens it on return.
                if (cameraObj != null) {
                    try {
                        releaseCamera()
                    } catch (_: Exception) {
                    }
                }

                // With several matches, for example three assets sharing one code, the whole
                // collection and the scanned string go to the selection screen. Otherwise the
                // first element goes to the asset screen.
                if (collection.size > 1) {
                    val i = Intent(requireContext(), AssetSelectionActivity::class.java)
                    i.putExtra("assetDataCollection", collection)
                    i.putExtra("assetString", assetIdString)
                    startActivity(i)
                    activity?.overridePendingTransition(R.anim.slide_up, R.anim.no_animation)
                }
                else {
                    val i = Intent(requireContext(), AssetActivity::class.java)
                    i.putExtra("assetData", collection.first())
                    startActivity(i)
                    activity?.overridePendingTransition(R.anim.slide_up, R.anim.no_animation)
                }
            }
            else {
                startMLSession()
            }
        }
    }

    /**
     * Hides the keyboard and clears focus first. Text that is empty or only whitespace, such as
     * three spaces, shows the error colours instead of being fetched.
     */
    private fun submitManualAsset() {
        hideKeyboard()
        requireActivity().currentFocus?.clearFocus()
        val assetIdString = assetIdField?.text.toString()
        if (assetIdString.isEmpty() || assetIdString.trim().isEmpty()) {
            updateAssetFieldDisplay(true)
        }
        else {
            handleAssetEntry(assetIdString)
        }
    }

    private fun displayProfile() {
        val i = Intent(requireContext(), AccountActivity::class.java)
        startActivity(i)
        activity?.overridePendingTransition(R.anim.slide_up, R.anim.no_animation)
    }

    private fun displayCart() {
        val i = Intent(requireContext(), CartActivity::class.java)
        startActivity(i)
        activity?.overridePendingTransition(R.anim.slide_up, R.anim.no_animation)
    }

    /**
     * Replays the identifier stored in AppDelegate through the same fetch path, and does nothing
     * when none is stored.
     */
    private fun fetchLastAsset() {
        val lastScannedAsset = AppDelegate.instance.lastScannedAsset
        if (lastScannedAsset != null) {
            handleAssetEntry(lastScannedAsset)
        }
    }

    /**
     * Chooses a colour state in priority order: error first, then loading while the progress
     * indicator is visible, then normal. For example, in handleAssetEntry the setText call runs
     * the text watcher before the indicator is shown (state 2), and the explicit call after
     * showing the indicator gives state 1. mutate() keeps the tint from spreading to other views
     * that share the same background drawable.
     */
    private fun updateAssetFieldDisplay(error: Boolean) {
        if (numberDisplay != null) {
            if (error && fieldState != 0) {
                fieldState = 0
                val d = assetIdField?.background?.mutate()
                setColorFilter(d, getColorWithName(requireContext(), "LightRed"))
                assetIdField?.setTextColor(getColorWithName(requireContext(), "PrimaryText"))
                assetIdField?.setHintTextColor(getColorWithName(requireContext(), "White"))
            }
            else if (progressIndicator?.visibility == View.VISIBLE && fieldState != 1) {
                fieldState = 1
                val d = assetIdField?.background?.mutate()
                setColorFilter(d, getColorWithName(requireContext(), "SecondaryFieldBackground"))
                assetIdField?.setTextColor(getColorWithName(requireContext(), "FieldPlaceholder"))
                assetIdField?.setHintTextColor(getColorWithName(requireContext(), "FieldPlaceholder"))
            }
            else if (!error && fieldState != 2) {
                fieldState = 2
                val d = assetIdField?.background?.mutate()
                setColorFilter(d, getColorWithName(requireContext(), "SecondaryFieldBackground"))
                assetIdField?.setTextColor(getColorWithName(requireContext(), "PrimaryText"))
                assetIdField?.setHintTextColor(getColorWithName(requireContext(), "FieldPlaceholder"))
            }
        }
    }

    /**
     * Tests the FEATURE_CAMERA system feature, which on Android refers to a back-facing camera.
     */
    private fun checkCameraHardware(context: Context) =
        context.packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA)

    /**
     * With no camera, nothing is set up and the preview stays hidden. Without permission, the
     * request is made and onRequestPermissionsResult continues. Otherwise the preview is set up at
     * once.
     */
    private fun sessionSetup() {
        if (checkCameraHardware(requireContext())) {
            if (ActivityCompat.checkSelfPermission(requireContext(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(arrayOf(Manifest.permission.CAMERA), CAMERA_PERMISSION_REQUEST)
            } else {
                cameraPreviewSetup()
            }
        }
    }

    /**
     * First shows the light blue background and error label as the failure look, and adds the
     * surface callback before opening the camera so that surfaceCreated can attach the preview.
     * Only a camera that opens successfully hides the label and shows the preview and overlay.
     */
    private fun cameraPreviewSetup() {
        bgView?.setBackgroundColor(getColorWithName(requireContext(), "LightBlue"))
        errorLabel?.visibility = View.VISIBLE
        previewSetupComplete = true
        surfaceHolder = surfaceView?.holder
        surfaceHolder?.addCallback(this)
        try {
            releaseCamera()
        } catch (_: Exception) {
        }
        createCameraInstance()
        if (cameraObj != null) {
            errorLabel?.visibility = View.GONE
            surfaceView?.visibility = View.VISIBLE
            overlayView?.visibility = View.VISIBLE
        }
    }

    /**
     * Stops the preview and removes the frame callback before release, so no frame reaches the
     * analyzer with a released camera. Clearing cameraObj is what onResume and
     * createCameraInstance check.
     */
    private fun releaseCamera() {
        val camera = cameraObj
        if (camera != null) {
            camera.stopPreview()
            camera.setPreviewCallback(null)
            camera.release()
            cameraObj = null
        }
    }

    /**
     * Releases any held camera first, because an already open camera cannot be opened again. If
     * open throws, cameraObj stays null. The exception is only printed, and cameraPreviewSetup
     * keeps the error label visible.
     */
    private fun createCameraInstance() {
        try {
            releaseCamera()
        } catch (_: Exception) {
        }
        try {
            cameraObj = Camera.open(currentCameraId)
            val parameters = cameraObj!!.parameters

            val displayMetrics = DisplayMetrics()
            activity?.let {
                @Suppress("DEPRECATION")
                it.windowManager?.defaultDisplay?.getMetrics(displayMetrics)
            }

            val supportedFocusModes = parameters.supportedFocusModes
            // Continuous focus is set only when the device lists it. Otherwise the default focus
            // mode stays.
            if (supportedFocusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
                parameters.focusMode = Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO
            }

            parameters.apply {
                // NV21 matches the IMAGE_FORMAT_NV21 that startMLSession declares to ML Kit and
                // the format YuvImage reads for the text path.
                previewFormat = ImageFormat.NV21
                // Still pictures are not taken. Most devices list JPEG alone, and a format the
                // device does not list makes the parameters fail as a whole.
                if (supportedPictureFormats.contains(ImageFormat.NV21)) {
                    pictureFormat = ImageFormat.NV21
                }
                // Camera parameters are a copy, so the changes take effect only when they are
                // assigned back here.
                cameraObj!!.parameters = this
            }

            setCameraDisplayOrientation(currentCameraId)
        }
        catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Maps the display rotation through a fixed table: for example, ROTATION_0 rotates the preview
     * by 90 degrees and ROTATION_90 by 0. The orientation listener calls this on every sensor
     * change, so both the preview and the overlay frame follow the device.
     */
    private fun setCameraDisplayOrientation(cameraId: Int) {
        val info = Camera.CameraInfo()
        Camera.getCameraInfo(cameraId, info)
        val rotation = activity?.windowManager?.defaultDisplay?.rotation

        when (rotation) {
            Surface.ROTATION_0 -> {
                currentOrientation = ORIENTATION.PORTRAIT_UP
            }
            Surface.ROTATION_90 -> {
                currentOrientation = ORIENTATION.LANDSCAPE_LEFT
            }
            Surface.ROTATION_180 -> {
                currentOrientation = ORIENTATION.PORTRAIT_DOWN
            }
            Surface.ROTATION_270 -> {
                currentOrientation = ORIENTATION.LANDSCAPE_RIGHT
            }
        }

        cameraObj?.setDisplayOrientation(when (rotation) {
            Surface.ROTATION_0 -> 90
            Surface.ROTATION_90 -> 0
            Surface.ROTATION_180 -> 270
            Surface.ROTATION_270 -> 180
            else -> 0
        })
        // The overlay frame is sized to the full display in pixels. Failures are ignored so that
        // an orientation change cannot end the screen.
        try {
            val displayMetrics = DisplayMetrics()
            activity?.let {
                @Suppress("DEPRECATION")
                it.windowManager?.defaultDisplay?.getMetrics(displayMetrics)
            }
            overlayView?.createWindowFrame(displayMetrics.widthPixels, displayMetrics.heightPixels)
        }
        catch (_: Exception) {}
    }

    /**
     * Enables capture and installs one preview callback. Both recognizers are created per analyzed
     * frame and closed when their task completes.
     */
    private fun startMLSession() {
        shouldCaptureFrame = true

        val options = BarcodeScannerOptions.Builder()
            .setBarcodeFormats(Barcode.FORMAT_ALL_FORMATS)
            .build()

        val previewCallback = Camera.PreviewCallback { bs, camera ->
            if (shouldCaptureFrame && fpsCounter % 30 == 0) {
                fpsCounter = 0  // only analyze one out of 30 frames

                // Uses the same rotation table as setCameraDisplayOrientation, so the recognizers
                // get the image upright as the user sees it.
                val rotation: Int? = activity?.windowManager?.defaultDisplay?.rotation
                val degrees: Int = when (rotation) {
                    Surface.ROTATION_0 -> 90
                    Surface.ROTATION_90 -> 0
                    Surface.ROTATION_180 -> 270
                    Surface.ROTATION_270 -> 180
                    else -> 0
                }

                if (bs != null) {
                    val cameraParameters = camera.parameters
                    val width = cameraParameters.previewSize.width
                    val height = cameraParameters.previewSize.height

                    // The raw NV21 bytes are passed with rotation metadata and are not rotated
                    // here. The preview size comes from the camera's current parameters.
                    val rotatedImage = InputImage.fromByteArray(bs, width, height, degrees, InputImage.IMAGE_FORMAT_NV21)

                    val scanner = BarcodeScanning.getClient(options)
                    scanner.process(rotatedImage)
                        .addOnSuccessListener { codes ->
                            if (codes.size > 0) {
                                val codeString = codes[0].displayValue
                                if (codeString != null && codeString.isNotEmpty() && shouldCaptureFrame) {
                                    handleAssetEntry(codeString)
                                }
                            }
                        }
                        .addOnFailureListener {}
                        .addOnCompleteListener { scanner.close() }

                    // The text path converts NV21 to a quality-50 JPEG, decodes it to a Bitmap and
                    // rotates it by the same degrees. The recognizer then sees only a centred band
                    // of the image.
                    if (ocrEnabled) {
                        val textRecognizer = TextRecognition.getClient()

                        val yuvImage = YuvImage(bs, cameraParameters.previewFormat, width, height, null)
                        val byteArrayOutputStream = ByteArrayOutputStream()
                        yuvImage.compressToJpeg(Rect(0, 0, width, height), 50, byteArrayOutputStream)
                        val byteForBitmap = byteArrayOutputStream.toByteArray()

                        val bmp = BitmapFactory.decodeByteArray(byteForBitmap, 0, byteForBitmap.size)
                        val matrix = Matrix()
                        matrix.postRotate(degrees.toFloat())
                        val rotatedBitmap = Bitmap.createBitmap(bmp, 0, 0, bmp.width, bmp.height, matrix, true)

                        // For a 640x480 preview rotated into a 480x640 portrait bitmap, the crop
                        // is 436x192 at (21, 224). For a 640x480 landscape bitmap, it is 320x123
                        // at (160, 178).
                        val cropWidth = if (rotatedBitmap.width < rotatedBitmap.height) rotatedBitmap.width / 1.1 else rotatedBitmap.width / 2.0
                        val cropHeight = if (rotatedBitmap.width < rotatedBitmap.height) rotatedBitmap.width / 2.5 else rotatedBitmap.width / 5.2
                        val x = (rotatedBitmap.width - cropWidth) / 2
                        val y = (rotatedBitmap.height - cropHeight) / 2
                        val img = InputImage.fromBitmap(
                            Bitmap.createBitmap(rotatedBitmap, x.toInt(), y.toInt(), cropWidth.toInt(), cropHeight.toInt()),
                            0
                        )

                        // Keeps only letters and digits, and accepts the result only if at least
                        // six remain. For example, "AB-12 34" becomes "AB1234" and is accepted.
                        textRecognizer.process(img)
                            .addOnSuccessListener { visionText ->
                                if (visionText != null) {
                                    val trimmedString = visionText.text.filter { it.isLetterOrDigit() }
                                    if (trimmedString != "" && trimmedString.length > 5 && shouldCaptureFrame) {
                                        handleAssetEntry(trimmedString)
                                    }
                                }
                            }
                            .addOnFailureListener {}
                            .addOnCompleteListener { textRecognizer.close() }
                    }
                }
            }
            // Incremented after the reset too, so after an analyzed frame the count restarts at 1
            // and the next analysis comes 30 frames later.
            fpsCounter++
        }

        // Without an open camera this does nothing, and shouldCaptureFrame stays true with no
        // frames arriving.
        cameraObj?.setPreviewCallback(previewCallback)
    }

    /**
     * Clearing the flag drops results that are still in flight, and removing the callback stops
     * new frames.
     */
    private fun stopMLSession() {
        shouldCaptureFrame = false
        cameraObj?.setPreviewCallback(null)
    }

    /**
     * Attaches the surface, starts the preview and analysis, and marks the session ready. If
     * setPreviewDisplay fails, the error is only printed and the preview is still started.
     */
    override fun surfaceCreated(holder: SurfaceHolder) {
        if (cameraObj != null) {
            try {
                cameraObj!!.setPreviewDisplay(holder)
            }
            catch (e: IOException) {
                e.printStackTrace()
            }
            cameraObj!!.startPreview()
            startMLSession()
            sessionSetupComplete = true
        }
    }

    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
    }

    /**
     * The camera is released whenever the surface goes away. onResume and the next surfaceCreated
     * bring it back.
     */
    override fun surfaceDestroyed(holder: SurfaceHolder) {
        try {
            releaseCamera()
        }
        catch (_: Exception) {
        }
    }

    /**
     * A dialog that cannot be dismissed without a choice: Yes ends the demo and No just closes the
     * dialog.
     */
    private fun handleLeftButton() {
        val builder = AlertDialog.Builder(requireContext()).setCancelable(false)
        val appName: String = resources.getString(R.string.app_name)
        builder.setTitle("$appName Demo")
        builder.setMessage("Thanks For Checking Out the $appName Demo. Are You Ready to Go Back?")
        builder.setPositiveButton("Yes") { _, _ -> endDemo() }
        builder.setNegativeButton("No") { dialog, _ -> dialog.cancel() }
        val alert = builder.create()
        alert.show()
    }

    /**
     * Applies the named theme colours to the background, field, buttons and icons, using mutate()
     * so that shared drawables are not tinted elsewhere.
     */
    override fun setupColorsForView() {
        super.setupColorsForView()

        bgView?.setBackgroundColor(getColorWithName(requireContext(), "ScanBackground"))
        fieldHolder?.setBackgroundColor(getColorWithName(requireContext(), "PrimaryBackground"))

        var d: Drawable? = progressIndicator?.indeterminateDrawable?.mutate()
        setColorFilter(d, getColorWithName(requireContext(),"BrandPrimary"))

        // Resetting to -1 makes the following call repaint the field even if its state has not
        // changed.
        fieldState = -1
        updateAssetFieldDisplay(false)

        profileButtonContainer?.setCardBackgroundColor(getColorWithName(requireContext(), "White"))
        cartButtonContainer?.setCardBackgroundColor(getColorWithName(requireContext(), "White"))
        backButtonContainer?.setCardBackgroundColor(getColorWithName(requireContext(), "White"))
        d = profileButtonContainer?.background?.mutate()
        setColorFilter(d, getColorWithName(requireContext(), "White"))
        d = cartButtonContainer?.background?.mutate()
        setColorFilter(d, getColorWithName(requireContext(), "White"))
        d = backButtonContainer?.background?.mutate()
        setColorFilter(d, getColorWithName(requireContext(), "White"))
        d = profileIcon?.background?.mutate()
        setColorFilter(d, getColorWithName(requireContext(), "DarkGrey"))
        d = cartIcon?.background?.mutate()
        setColorFilter(d, getColorWithName(requireContext(), "DarkGrey"))
        d = backIcon?.background?.mutate()
        setColorFilter(d, getColorWithName(requireContext(), "DarkGrey"))

        backLabel?.setTextColor(getColorWithName(requireContext(), "DarkGrey"))

        d = submitButton?.background?.mutate()
        setColorFilter(d, getColorWithName(requireContext(), "TertiaryButton"))
        submitButton?.setTextColor(getColorWithName(requireContext(), "White"))
    }

    /**
     * Continues camera setup only when the camera permission is in the result with a granted entry
     * at the same index. A denial leaves the no-camera look.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == CAMERA_PERMISSION_REQUEST) {
            permissions.forEachIndexed { index, p ->
                if (p == Manifest.permission.CAMERA && grantResults[index] == PackageManager.PERMISSION_GRANTED) {
                    cameraPreviewSetup()
                }
            }
        }
    }

    /**
     * Creates the fragment with an empty argument bundle. It reads nothing from the arguments.
     */
    companion object {
        @JvmStatic
        fun newInstance() =
            ScanFragment().apply {
                arguments = Bundle()
            }
    }
}
