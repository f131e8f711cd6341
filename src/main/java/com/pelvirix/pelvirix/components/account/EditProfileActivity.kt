/*
 * Shows an editable profile screen for the current Parse user as a RecyclerView list. The list has
 * a picture row, then first name, last name and email rows, then one row per field in the
 * configuration's user_profile schema, then a footer. On creation, populateProfileSchema loads the
 * name strings, the picture, the schema list and a copy of the user's nested data map into fields,
 * and the inner adapter reads those fields to bind rows. Typing and spinner changes call back into
 * textFieldDidChange and spinnerSelectionDidChange, which update that state. Tapping update runs
 * saveProfile, which validates, uploads or clears the picture when needed, and ends in
 * saveUserDetails, which writes everything to the user and saves it in the background.
 */
package com.pelvirix.pelvirix.components.account

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.provider.MediaStore
import android.text.InputType
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.core.app.ActivityCompat
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.parse.GetCallback
import com.parse.ParseUser
import com.pelvirix.pelvirix.AppDelegate
import com.pelvirix.pelvirix.R
import com.pelvirix.pelvirix.adapters.PropertySpinnerAdapter
import com.pelvirix.pelvirix.components.shared.BaseActivity
import com.pelvirix.pelvirix.components.shared.BaseRecyclerViewAdapter
import com.pelvirix.pelvirix.utilities.ImageUtilities
import com.pelvirix.pelvirix.utilities.ValidationUtilities
import com.pelvirix.pelvirix.utilities.WebUtilities
import com.pelvirix.pelvirix.views.FieldViewHolder
import com.pelvirix.pelvirix.views.FooterViewHolder
import com.pelvirix.pelvirix.views.ProfileImageViewHolder
import com.pelvirix.pelvirix.cachePhotoData
import com.pelvirix.pelvirix.displayGeneralAlert
import com.pelvirix.pelvirix.downloadProfileImage
import com.pelvirix.pelvirix.getCachedProfileImage
import com.pelvirix.pelvirix.getColorWithName
import com.pelvirix.pelvirix.hideKeyboard
import com.pelvirix.pelvirix.removeCachedProfilePhoto
import com.pelvirix.pelvirix.saveTemporaryFile
import com.pelvirix.pelvirix.setColorFilter

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException

/**
 * Acts as its own View.OnClickListener, so the three tappable views wired in onCreate share one
 * onClick dispatcher keyed by view id.
 */
class EditProfileActivity : BaseActivity(), View.OnClickListener {

    private var navigationBar: LinearLayout? = null
    private var backButtonContainer: CardView? = null
    private var titleLabel: TextView? = null
    private var backIcon: View? = null
    /**
     * Current text of the fixed rows. saveProfile checks these values, and saveUserDetails writes
     * them to the user, with the email also stored as the username.
     */
    private var firstNameString: String = ""
    private var lastNameString: String = ""
    private var emailString: String = ""
    internal var backButton: Button? = null
    internal var updateButton: Button? = null
    internal var progressIndicator: ProgressBar? = null
    internal var recyclerView: RecyclerView? = null
    /**
     * URL of the stored picture. It is read from the user on load, replaced after a successful
     * upload, and emptied when the picture is removed.
     */
    internal var profileImageString: String = ""
    /**
     * Bitmap shown in the picture row, where null makes the row show the initial letter instead.
     * It starts from the cached image and is replaced by camera, gallery or remove actions.
     */
    private var profileImageData: Bitmap? = null
    /**
     * Set by every camera, gallery or remove action. Together with profileImageData, saveProfile
     * uses it to choose between upload, clear, or leaving the picture alone.
     */
    private var profileImageChanged: Boolean = false
    private var adapter: RecyclerViewAdapter? = null
    /**
     * Destination of a camera capture. It is assigned before the capture intent starts so that
     * onActivityResult can decode the full image from it.
     */
    private lateinit var photoURI: Uri
    /**
     * Profile field schema from the configuration, where entry i is shown at adapter position i +
     * 4. Each entry is read for "type", "ref" (a key path into userData), "prompt" and "choices".
     */
    private var inputArray: List<Map<String, Any>> = listOf()
    /**
     * Working copy of the user's "data" map that the schema rows read from and write into. It
     * stays empty when the user has no such map.
     */
    private var userData: HashMap<String, Any> = HashMap()

    /**
     * REQUEST_CAMERA and CAMERA_PERMISSION_REQUEST share the value 1 without clashing, because one
     * comes back through onActivityResult and the other through onRequestPermissionsResult.
     */
    private val REQUEST_CAMERA = 1
    private val REQUEST_GALLERY = 2
    private val CAMERA_PERMISSION_REQUEST = 1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_edit_profile)

        bgView = findViewById(R.id.bg_view)

        navigationBar = findViewById(R.id.navigation_bar)
        backButtonContainer = findViewById(R.id.back_button_container)
        titleLabel = findViewById(R.id.title_label)
        updateButton = findViewById(R.id.update_button)
        backButton = findViewById(R.id.back_button)
        backIcon = findViewById(R.id.back_icon)

        progressIndicator = findViewById(R.id.progress_indicator)
        recyclerView = findViewById(R.id.recycler_view)

        updateButton?.setOnClickListener(this)
        backButton?.setOnClickListener(this)
        bgView?.setOnClickListener(this)

        // Must run before the adapter is created, so that getItemCount sees the loaded schema and
        // the first bind already has the user's values.
        populateProfileSchema()

        recyclerView?.setLayoutManager(LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false))
        adapter = RecyclerViewAdapter()
        recyclerView?.adapter = adapter
    }

    override fun onClick(v: View) {
        val id = v.id
        if (id == R.id.back_button) {
            back()
        } else if (id == R.id.bg_view) {
            areaTapped()
        } else if (id == R.id.update_button) {
            saveProfile()
        }
    }

    /**
     * Loads everything the list binds from. Nothing happens when the configuration is null. When
     * there is no current user, only the cached image is applied and the strings, schema and
     * userData keep their defaults.
     */
    private fun populateProfileSchema() {
        val config = AppDelegate.instance.configuration
        if (config != null) {

            // The cached bitmap is shown at once, and the stored URL is also passed to
            // downloadProfileImage.
            val cachedImage = getCachedProfileImage(this)
            if (cachedImage != null) {
                profileImageData = cachedImage
            }

            val user = WebUtilities.getCurrentUser()
            if (user != null) {

                val imageURL = user.getString("profileImageUrl")
                if (imageURL != null && imageURL.isNotEmpty()) {
                    profileImageString = imageURL
                    downloadProfileImage(this, imageURL)
                }

                // The safe casts turn missing or non-string values into empty strings, so the
                // fixed rows never bind null.
                emailString = user["email"] as? String ?: ""
                firstNameString = user["firstName"] as? String ?: ""
                lastNameString = user["lastName"] as? String ?: ""

                // The !! and the casts throw if the configuration has no input.user_profile.fields
                // list, so that shape is a precondition for opening this screen.
                inputArray = (config["input"]!!["user_profile"] as Map<String, Any>)["fields"] as List<Map<String, Any>>

                // Only a HashMap value is copied; any other type leaves userData as an empty map.
                val data = user["data"]
                if (data != null && data is HashMap<*, *>) {
                    // Edits go into this copy and are written back to the user only in
                    // saveUserDetails. Nested maps are copied too, so the user's data stays as it
                    // was until then.
                    fun copy(map: HashMap<*, *>): HashMap<String, Any> = HashMap(map.mapValues { (it.value as? HashMap<*, *>)?.let(::copy) ?: it.value } as Map<String, Any>)
                    userData = copy(data)
                }
            }
        }
    }

    /**
     * Validates in order: first name, then last name, then the asynchronous email check. The first
     * failure shows an alert and stops. Failures after the UI is locked also restore the buttons,
     * the progress indicator and the update label.
     */
    private fun saveProfile() {
        hideKeyboard()
        currentFocus?.clearFocus()

        // Assumes a signed-in user; the !! throws when there is none.
        val user = WebUtilities.getCurrentUser()!!

        val title = this.getResources().getString(R.string.app_name)
        if (firstNameString.isEmpty()) {
            displayGeneralAlert(this, title, "Please Enter Your First Name.")
            return
        }
        if (lastNameString.isEmpty()) {
            displayGeneralAlert(this, title, "Please Enter Your Last Name.")
            return
        }

        // Locks both buttons and swaps the update label for the progress indicator while the email
        // check and the save are in flight.
        updateButton?.isEnabled = false
        backButton?.isEnabled = false
        updateButton?.setText("")
        progressIndicator?.setVisibility(View.VISIBLE)

        // The callback reports whether the address is valid and whether it already exists. Only a
        // valid address that does not already exist goes on to saving.
        ValidationUtilities.validateEmail(emailString) { validEmail, exists ->
            if (!validEmail) {
                displayGeneralAlert(this, title, "Please Enter Your Email.")
                updateButton?.isEnabled = true
                backButton?.isEnabled = true
                progressIndicator?.setVisibility(View.INVISIBLE)
                updateButton?.setText(this.getResources().getString(R.string.edit_profile_update_button))
            } else if (exists) {
                displayGeneralAlert(this, title, "This Email Already Exists. Please Enter a New Email.")
                updateButton?.isEnabled = true
                backButton?.isEnabled = true
                progressIndicator?.setVisibility(View.INVISIBLE)
                updateButton?.setText(this.getResources().getString(R.string.edit_profile_update_button))
            } else {

                // Three cases. A new picture is uploaded first and its URL put on the user before
                // saving. A removed picture empties the URL and the cache. Otherwise the details
                // are saved directly.
                if (profileImageChanged && (profileImageData != null)) {

                    val data = profileImageData
                    var file: File? = null
                    if (data != null) {
                        // The bitmap is written to a temporary file because the upload takes a
                        // File.
                        file = saveTemporaryFile(this, data)
                    }
                    this.uploadProfileImage(file) { url, err ->
                        if ((url != null) && (err == null)) {
                            this.profileImageString = url
                            user.put("profileImageUrl", url)

                            if (data != null) {
                                // The image is cached only after a successful upload, so the cache
                                // matches the URL just stored.
                                cachePhotoData(this, data)
                            }
                            saveUserDetails()
                        } else {
                            displayGeneralAlert(this, title, "We're Having Trouble Updating Your Profile. Please Try Again.")
                            updateButton?.isEnabled = true
                            backButton?.isEnabled = true
                            progressIndicator?.setVisibility(View.INVISIBLE)
                            updateButton?.setText(this.getResources().getString(R.string.edit_profile_update_button))
                        }
                    }
                } else if (profileImageChanged && (profileImageData == null)) {
                    profileImageString = ""
                    user.put("profileImageUrl", "")

                    removeCachedProfilePhoto(this)

                    saveUserDetails()
                } else {
                    saveUserDetails()
                }
            }
        }
    }

    /**
     * Copies the edited strings and userData onto the current user, saves it in the background,
     * and then fetches it back before showing success. A save error shows an alert and unlocks the
     * buttons, progress indicator and label.
     */
    internal fun saveUserDetails() {
        val user = WebUtilities.getCurrentUser()

        user?.put("firstName", firstNameString)
        user?.put("lastName", lastNameString)
        // Email is also written as the username, so changing the email changes both.
        user?.put("username", emailString)
        user?.put("email", emailString)

        // The whole working copy replaces the user's stored data map.
        user?.put("data", userData)

        val title = this.resources.getString(R.string.app_name)

        if (user != null) {
            user.saveInBackground { e ->
                if (e == null) {
                    // The fetch refreshes the user from the server before the success state is
                    // shown.
                    user.fetchInBackground(GetCallback<ParseUser> { returnedObject, error ->
                        progressIndicator?.setVisibility(View.INVISIBLE)
                        updateButton?.setText("Successfully Updated")
                        backButton?.isEnabled = true

                        // Signals the rest of the app, through AppDelegate, that user info has
                        // changed.
                        AppDelegate.instance.setShouldUpdateUserInfo(true)
                        // After 2000 ms the update button is re-enabled and its label restored, so
                        // "Successfully Updated" stays visible for two seconds.
                        Handler().postDelayed({
                            updateButton?.isEnabled = true
                            updateButton?.setText(this@EditProfileActivity.resources.getString(R.string.edit_profile_update_button))

                        }, 2000)
                    })

                } else {
                    displayGeneralAlert(this, title, "We're Having Trouble Updating Your Profile. Please Try Again.")
                    updateButton?.isEnabled = true
                    backButton?.isEnabled = true
                    progressIndicator?.setVisibility(View.INVISIBLE)
                    updateButton?.setText(this@EditProfileActivity.resources.getString(R.string.edit_profile_update_button))
                }
            }
        }
    }

    /**
     * Runs on the UI thread so callers on any thread can use it. notifyDataSetChanged rebinds
     * position 0, which then shows the new bitmap, or the initial letter when the image is null.
     */
    private fun updateUserAvatar(image: Bitmap?) {

        this.runOnUiThread {
            this.profileImageData = image
            adapter?.notifyDataSetChanged()
        }
    }

    /**
     * Turns the upload result into a (url, error) pair: a non-empty URL gives (url, null), and a
     * null or empty URL gives (null, null). saveProfile treats the second case as a failure
     * because url is null.
     */
    private fun uploadProfileImage(file: File?, completionHandler: (String?, String?) -> Unit) {
        if (file != null) {
            WebUtilities.uploadProfileImage(file) { url ->
                if ((url != null) && url.isNotEmpty()) {
                    completionHandler(url, null)
                } else {
                    completionHandler(null, null)
                }
            }
        }
    }

    private fun changeProfileImage() {
        // The four options are take photo, choose photo, remove and cancel, in that order.
        val items = arrayOf<CharSequence>(this.resources.getString(R.string.edit_profile_select_take_photo), this.resources.getString(R.string.edit_profile_select_choose_photo), this.resources.getString(R.string.edit_profile_select_remove), this.resources.getString(R.string.general_cancel))

        val builder = AlertDialog.Builder(this)
        builder.setTitle(this.resources.getString(R.string.edit_profile_select_title))
        // Chooses the action by comparing the clicked text with the same string resources rather
        // than by index, so reordering the items keeps each action matched to its label.
        builder.setItems(items, DialogInterface.OnClickListener { dialog, item ->
            if (items[item] == this.resources.getString(R.string.edit_profile_select_take_photo)) {
                this.openCamera()
            } else if (items[item] == this.resources.getString(R.string.edit_profile_select_choose_photo)) {
                this.openGallery()
            } else if (items[item] == this.resources.getString(R.string.edit_profile_select_remove)) {
                this.removePicture()
            } else if (items[item] == this.resources.getString(R.string.general_cancel)) {
                dialog.dismiss()
            }
        })
        builder.show()
    }

    /**
     * Without camera permission this only requests it, and the capture then starts from
     * onRequestPermissionsResult once permission is granted. With permission it creates the
     * destination file and launches the capture at once.
     */
    private fun openCamera() {
        if (ActivityCompat.checkSelfPermission(
                this,
                Manifest.permission.CAMERA
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            ActivityCompat.requestPermissions(
                this,
                arrayOf(Manifest.permission.CAMERA),
                CAMERA_PERMISSION_REQUEST
            )
        } else {
            var photoFile: File? = null
            try {
                // An IOException leaves photoFile null, and then no capture is launched.
                photoFile = ImageUtilities.createImageFile(this)
            } catch (ex: IOException) {

            }

            if (photoFile != null) {
                // The authority string has to match a FileProvider declared in the manifest. The
                // content URI lets the camera app write into this app's file.
                photoURI = FileProvider.getUriForFile(
                    this,
                    "com.pelvirix.pelvirix.fileprovider",
                    photoFile
                )
                val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                // With EXTRA_OUTPUT set, the full-size image is written to photoURI, which
                // onActivityResult then decodes.
                intent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI)
                startActivityForResult(intent, REQUEST_CAMERA)
            }
        }
    }

    /**
     * Opens a chooser for any app that returns image content. The chosen URI comes back in
     * onActivityResult under REQUEST_GALLERY.
     */
    private fun openGallery() {
        val intent = Intent()
        intent.type = "image/*"
        intent.action = Intent.ACTION_GET_CONTENT
        startActivityForResult(
            Intent.createChooser(
                intent,
                this.resources.getString(R.string.edit_profile_select_choose_photo)
            ), REQUEST_GALLERY
        )
    }

    /**
     * Clears the shown picture and marks it as changed, so the next saveProfile takes the branch
     * that empties the stored URL and the cache.
     */
    private fun removePicture() {

        updateUserAvatar(null)
        profileImageChanged = true
    }

    /**
     * Maps a row position to state: 1 is the first name, 2 the last name, 3 the email, and 4
     * onward the schema field at position - 4, which is written into userData along its ref path.
     * Positions past the schema are ignored.
     */
    internal fun textFieldDidChange(field: EditText, position: Int) {
        if (position == 1) {
            firstNameString = field.text.toString()

            // Updates the initial label directly on the visible picture row, so it follows typing
            // without a rebind. If the first visible child is not that row, the cast yields null
            // and nothing changes.
            val child = recyclerView?.getChildAt(0)
            var holder: ProfileImageViewHolder? = null
            if (child != null) {
                holder = recyclerView?.findContainingViewHolder(child) as? ProfileImageViewHolder
                if (holder != null) {
                    if (firstNameString.length > 0) {
                        holder.initialLabel.setText(firstNameString.first().uppercaseChar().toString())
                    } else {
                        holder.initialLabel.setText("S")
                    }
                }
            }
        } else if (position == 2) {
            lastNameString = field.text.toString()
        } else if (position == 3) {
            emailString = field.text.toString()
        } else {
            // For example, position 6 edits inputArray[2].
            val fieldIndex = position - 4
            if (fieldIndex < inputArray.size) {
                val fieldInfo = inputArray[fieldIndex]
                val type = fieldInfo["type"] as String
                // The ref path needs at least one key. The last key names the stored value, and
                // any earlier keys name nested maps.
                var refMap: List<String> = fieldInfo["ref"] as List<String>

                val textValue = field.text.toString()
                var value: Any? = null
                // Array fields split on commas and trim each piece, so "a, b ,c" becomes [a, b,
                // c]. Every other type, number included, stores the raw text.
                if (type == "array") {
                    value = ArrayList(textValue.split(","))
                    for (i in value.indices) {
                        value[i] = value[i].trim()
                    }
                }

                // Walk down the ref path, creating nested maps where missing
                var ref: HashMap<String, Any> = userData
                if (refMap.size > 1) {
                    for (r in 0..(refMap.size - 2)) {
                        val key = refMap[r]
                        if (ref[key] == null) {
                            ref[key] = HashMap<String, Any>()
                        }
                        // The cast throws if an existing value on the path is not a HashMap.
                        ref = ref[key] as HashMap<String, Any>
                    }
                }

                if (value != null) {
                    ref[refMap[refMap.size - 1]] = value
                } else {
                    ref[refMap[refMap.size - 1]] = textValue
                }

                // Store each level back into its parent, up to the root
                while(refMap.size > 1) {
                    refMap = refMap.dropLast(1)
                    var nextRef: HashMap<String, Any> = userData
                    if (refMap.size > 1) {
                        for (r in 0..(refMap.size - 2)) {
                            val key = refMap[r]
                            if (nextRef[key] == null) {
                                nextRef[key] = HashMap<String, Any>()
                            }
                            nextRef = nextRef[key] as HashMap<String, Any>
                        }
                    }
                    // Example with ref [health, conditions]: once conditions is set, refMap
                    // shrinks to [health], nextRef is userData, and userData[health] is set to the
                    // map just written, leaving ref pointing at userData. The nested maps are the
                    // same objects the walk reached, so each level is stored back as itself.
                    nextRef[refMap[refMap.size - 1]] = ref
                    ref = nextRef
                }

                // After the loop ref is the root map, so userData becomes a new outer map that
                // holds the same nested maps.
                userData = HashMap(ref)
            }
        }
    }

    /**
     * Stores the chosen option's id for a choice field at position - 4, using the same ref path
     * walk as textFieldDidChange. Row 0 is the placeholder and stores an empty id, and row n
     * stores choices[n - 1]["id"]. For example, row 2 stores the id of the second choice.
     */
    internal fun spinnerSelectionDidChange(position: Int, parent: AdapterView<*>, view: View, row: Int, id: Long) {
        val fieldIndex = position -4
        val field = inputArray[fieldIndex]

        var choiceId = ""
        if (row > 0) {
            val choices = field["choices"] as? List<Map<String, Any>>
            if (choices != null) {
                choiceId = choices[row - 1]["id"] as String? ?: ""
            }
        }

        val type = field["type"] as String
        var refMap: List<String> = field["ref"] as List<String>
        // Only fields of type "choice" are written here.
        if (type == "choice") {
            var ref: HashMap<String, Any> = userData
            if (refMap.size > 1) {
                for (r in 0..(refMap.size - 2)) {
                    val key = refMap[r]
                    if (ref[key] == null) {
                        ref[key] = HashMap<String, Any>()
                    }
                    ref = ref[key] as HashMap<String, Any>
                }
            }
            ref[refMap[refMap.size - 1]] = choiceId
            while(refMap.size > 1) {
                refMap = refMap.dropLast(1)
                var nextRef: HashMap<String, Any> = userData
                if (refMap.size > 1) {
                    for (r in 0..(refMap.size - 2)) {
                        val key = refMap[r]
                        if (nextRef[key] == null) {
                            nextRef[key] = HashMap<String, Any>()
                        }
                        nextRef = nextRef[key] as HashMap<String, Any>
                    }
                }
                nextRef[refMap[refMap.size - 1]] = ref
                ref = nextRef
            }

            userData = HashMap(ref)
        }
    }

    /**
     * Adds the slide-to-the-right transition after the base back handling.
     */
    override fun back() {
        super.back()
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right)
    }

    /**
     * Only RESULT_OK results change the picture, so a cancelled camera or gallery leaves the
     * current image and the changed flag as they were.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == REQUEST_CAMERA) { // from camera

                // The lateinit check avoids reading photoURI when this instance never assigned it.
                if (::photoURI.isInitialized) {
                    // The sampled and rotated bitmap becomes the new picture and is marked changed
                    // for the next save.
                    updateUserAvatar(ImageUtilities.handleSamplingAndRotationBitmap(this, photoURI))
                    profileImageChanged = true
                }
            } else if (requestCode == REQUEST_GALLERY) { // from gallery

                if (data != null) {
                    try {
                        // Loads the picked content URI into a full bitmap. An IOException shows an
                        // alert and leaves the current picture unchanged.
                        val bm =
                            MediaStore.Images.Media.getBitmap(this.applicationContext.contentResolver, data.data)
                        val bytes = ByteArrayOutputStream()
                        bm.compress(Bitmap.CompressFormat.JPEG, 100, bytes)

                        updateUserAvatar(bm)
                        profileImageChanged = true
                    } catch (e: IOException) {
                        displayGeneralAlert(this, this.resources.getString(R.string.app_name), "We're Having Trouble Loading This Photo. Please Try Again.")
                    }
                }
            }
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        // Walks permissions and grantResults in step by index. When CAMERA is granted, it runs the
        // same file creation and capture launch as openCamera; a denial does nothing.
        if (requestCode == CAMERA_PERMISSION_REQUEST) {
            var index = 0
            for (permission in permissions) {
                if (permission == Manifest.permission.CAMERA && grantResults[index] == PackageManager.PERMISSION_GRANTED) {
                    var photoFile: File? = null
                    try {
                        photoFile = ImageUtilities.createImageFile(this)
                    } catch (ex: IOException) {

                    }

                    if (photoFile != null) {
                        photoURI = FileProvider.getUriForFile(
                            this,
                            "com.pelvirix.pelvirix.fileprovider",
                            photoFile
                        )
                        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                        intent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI)
                        startActivityForResult(intent, REQUEST_CAMERA)
                    }
                }
                index++
            }
        }
    }

    /**
     * Applies named theme colors to the screen, then rebinds the list so every row applies its
     * colors as well.
     */
    override fun setupColorsForView() {
        super.setupColorsForView()

        // Setting statusBarColor needs API 21 (Lollipop) or later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            this.window.statusBarColor = getColorWithName(this, "TableBackground")
        }

        bgView?.setBackgroundColor(getColorWithName(this, "TableBackground"))
        recyclerView?.setBackgroundColor(getColorWithName(this, "TableBackground"))

        titleLabel?.setTextColor(getColorWithName(this, "PrimaryText"))

        backButtonContainer?.setCardBackgroundColor(getColorWithName(this, "White"))
        // mutate gives the drawable its own state, so the color filter does not tint other views
        // that use the same resource.
        var d = backButtonContainer?.background?.mutate()
        setColorFilter(d, getColorWithName(this, "White"), null)

        d = backIcon?.background?.mutate()
        setColorFilter(d, getColorWithName(this, "DarkGrey"), null)

        updateButton?.setBackgroundColor(getColorWithName(this, "BrandPrimary"))
        updateButton?.setTextColor(getColorWithName(this, "White"))

        d = progressIndicator?.getIndeterminateDrawable()?.mutate()
        setColorFilter(d, getColorWithName(this, "White"), null)

        adapter?.notifyDataSetChanged()
    }

    /**
     * Row layout: 0 is the picture, 1 to 3 are the fixed name and email fields, 4 to
     * inputArray.size + 3 are the schema fields, and the last row is the footer.
     */
    inner class RecyclerViewAdapter : BaseRecyclerViewAdapter(this@EditProfileActivity) {

        private var PROFILE_IMAGE_VIEW = 0
        private val OPTION_VIEW = 1
        private val OPTION_VIEW_NUMERIC = 2
        private val OPTION_VIEW_SPINNER = 3
        private val FOOTER_VIEW = 4

        override fun getItemCount(): Int {
            // Five fixed rows plus one per schema field. For example, three schema fields give 8
            // rows, with the footer at position 7.
            return inputArray.size + 5
        }

        /**
         * Serves two purposes. With enumerate true it only returns the view type for the position;
         * with enumerate false it binds the holder. The binding paths fall through to the final
         * line and return FOOTER_VIEW, and the footer position returns FOOTER_VIEW in both modes.
         */
        override fun setupEnumerateView(holder: RecyclerView.ViewHolder?, position: Int, enumerate: Boolean): Int {

            if (position == 0) {
                if (enumerate) {
                    return PROFILE_IMAGE_VIEW
                } else {

                    // Position 0 enumerates as PROFILE_IMAGE_VIEW, which onCreateViewHolder builds
                    // as a ProfileImageViewHolder.
                    val imageHolder = holder as ProfileImageViewHolder
                    imageHolder.setupColorsForView(this@EditProfileActivity)
                    if (!firstNameString.isEmpty()) {

                        imageHolder.initialLabel.setText(
                            firstNameString.first().uppercaseChar().toString()
                        )
                    } else {

                        imageHolder.initialLabel.setText("S")
                    }

                    // A null bitmap shows the initial letter; a bitmap hides the letter and shows
                    // the image.
                    if (profileImageData == null) {
                        imageHolder.profileImageView.setImageBitmap(null)
                        imageHolder.initialLabel.setVisibility(View.VISIBLE)
                    } else {

                        imageHolder.initialLabel.setVisibility(View.INVISIBLE)
                        imageHolder.profileImageView.setImageBitmap(profileImageData)
                    }

                    val changeProfileButton = imageHolder.editButton
                    changeProfileButton.setOnClickListener {
                        changeProfileImage()
                    }
                }
            } else if (position < (inputArray.size + 4)) {

                // holder may be null or of another type when enumerating, so this is a safe cast,
                // and the binding branches use !!.
                val fieldHolder = holder as? FieldViewHolder

                fieldHolder?.setupColorsForView(this@EditProfileActivity)
                if (position == 1) {
                    if (enumerate) {
                        return OPTION_VIEW
                    } else {

                        fieldHolder!!.label.setText("First Name")
                        fieldHolder.setViewValue(firstNameString, position)
                        fieldHolder.updateFieldLabel(false)

                        fieldHolder.field.setEnabled(true)
                        fieldHolder.field.setInputType(InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS)
                    }
                } else if (position == 2) {
                    if (enumerate) {
                        return OPTION_VIEW
                    } else {

                        fieldHolder!!.label.setText("Last Name")
                        fieldHolder.setViewValue(lastNameString, position)
                        fieldHolder.updateFieldLabel(false)

                        fieldHolder.field.setEnabled(true)
                        fieldHolder.field.setInputType(InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS)
                    }
                } else if (position == 3) {
                    if (enumerate) {
                        return OPTION_VIEW
                    } else {

                        fieldHolder!!.label.setText("Email")
                        fieldHolder.setViewValue(emailString, position)
                        fieldHolder.updateFieldLabel(false)

                        fieldHolder.field.setEnabled(true)
                        fieldHolder.field.setInputType(InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS)
                    }
                } else {

                    val fieldIndex = position - 4
                    if (fieldIndex < inputArray.size) {
                        val field = inputArray[fieldIndex]
                        val label = field["prompt"] as? String
                        val type = field["type"] as String
                        val refMap: List<String> = field["ref"] as List<String>

                        // Follows the ref path through userData: a map is descended into, a string
                        // becomes the value, and a list is joined with ", ". For example, ref
                        // [health, conditions] over {health: {conditions: [a, b]}} gives "a, b". A
                        // missing key leaves the value empty.
                        var ref: HashMap<String, Any> = userData
                        var value = ""
                        for (key in refMap) {
                            if (ref[key] is List<*>) {
                                var i = 0
                                val refValue = ref[key] as List<*>
                                val length = refValue.size
                                while (i < length) {
                                    if (i != 0) {
                                        value += ", "
                                    }
                                    value += refValue[i]
                                    i++
                                }
                            } else if (ref[key] is String) {
                                value = ref[key] as String
                            } else if (ref[key] is Map<*, *>) {
                                ref = ref[key] as HashMap<String, Any>
                            }
                        }

                        fieldHolder?.label?.setText(label)
                        if (type == "number") {
                            if (enumerate) {
                                return OPTION_VIEW_NUMERIC
                            } else {

                                fieldHolder!!.setViewValue(value, position)
                                fieldHolder.updateFieldLabel(false)

                                fieldHolder.field.setInputType(InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL or InputType.TYPE_NUMBER_FLAG_SIGNED)
                                fieldHolder.field.setEnabled(true)
                            }
                        } else if (type == "choice") {
                            if (enumerate) {
                                return OPTION_VIEW_SPINNER
                            } else {

                                val choices = field["choices"] as? List<Map<String, Any>>
                                if (choices != null) {
                                    // Spinner row 0 is the placeholder, so a match starts at 1
                                    var index = 1
                                    var found = false
                                    var choiceValue = ""
                                    for (choice in choices) {
                                        // The stored value is a choice id, while the text shown is
                                        // that choice's "value". With no match the spinner goes to
                                        // row 0 and the text stays empty.
                                        if (choice["id"] == value) {
                                            choiceValue = choice["value"] as String
                                            found = true
                                            break
                                        }
                                        index++
                                    }
                                    if (!found) {
                                        index = 0
                                    }

                                    fieldHolder!!.setViewValue(choiceValue, position)

                                    val adapter = PropertySpinnerAdapter(
                                        this@EditProfileActivity,
                                        choices,
                                        "Select an Option"
                                    )
                                    fieldHolder.spinner.setAdapter(adapter)
                                    // The false argument sets the initial selection without
                                    // animation.
                                    fieldHolder.spinner.setSelection(index, false)
                                    fieldHolder.updateFieldLabel(false)
                                }
                            }

                            // Attached again on every bind, so the listener carries this row's
                            // current position.
                            fieldHolder!!.setSpinnerChangedListener { parent, view, row, id ->
                                spinnerSelectionDidChange(
                                    position,
                                    parent,
                                    view,
                                    row,
                                    id
                                )
                            }
                        } else {
                            if (enumerate) {
                                return OPTION_VIEW
                            } else {

                                fieldHolder!!.setViewValue(value, position)
                                fieldHolder.updateFieldLabel(false)

                                fieldHolder.field.setInputType(InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS)
                                fieldHolder.field.setEnabled(true)
                            }
                        }
                    }
                }

                // The text and action listeners are set on every bind of a field row and tied to
                // its position. Text changes reach textFieldDidChange, and the field action moves
                // focus on through focusNextField.
                if (fieldHolder != null) {
                    fieldHolder.setTextChangedListener {
                        textFieldDidChange(
                            fieldHolder.field,
                            position
                        )
                    }
                    fieldHolder.setFieldActionListener {
                        focusNextField(
                            recyclerView,
                            fieldHolder.field,
                            position
                        )
                    }
                }
            }

            return FOOTER_VIEW
        }

        /**
         * Builds holders by view type. The three field kinds share one layout and differ in the
         * two FieldViewHolder flags: the third argument is true for the spinner type and the
         * fourth for the numeric type. Any other type gets the footer.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {

            val inflater = LayoutInflater.from(parent.context)
            var holder: RecyclerView.ViewHolder
            if (viewType == PROFILE_IMAGE_VIEW) {
                val view = inflater.inflate(R.layout.list_item_profile_image, parent, false)
                holder = ProfileImageViewHolder(view)
            } else if (viewType == OPTION_VIEW) {
                val view = inflater.inflate(R.layout.list_item_field, parent, false)
                holder = FieldViewHolder(view, this@EditProfileActivity, false, false)
            } else if (viewType == OPTION_VIEW_NUMERIC) {
                val view = inflater.inflate(R.layout.list_item_field, parent, false)
                holder = FieldViewHolder(view, this@EditProfileActivity, false, true)
            } else if (viewType == OPTION_VIEW_SPINNER) {
                val view = inflater.inflate(R.layout.list_item_field, parent, false)
                holder = FieldViewHolder(view, this@EditProfileActivity, true, false)
            } else {
                val view = inflater.inflate(R.layout.list_item_options_footer_medium, parent, false)
                holder = FooterViewHolder(view)
            }

            return holder
        }
    }
}
