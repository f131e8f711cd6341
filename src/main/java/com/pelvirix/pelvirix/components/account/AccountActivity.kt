/*
 * Shows the signed-in user's account screen: a header built from the current user record, the app
 * configuration and organization references, an avatar taken from a cached image, and a fixed list
 * of options. onCreate binds the views, blanks the labels, fills in the user info and starts
 * fetching the avatar. fetchUserAvatar registers a local broadcast receiver so that an
 * "updateUserAvatarNotification" broadcast reapplies the cached image, and onDestroy unregisters
 * it. onResume refreshes the header only when the app delegate flags that user info changed. The
 * inner adapter renders eight option rows plus a footer and dispatches row taps by position to web
 * pages, profile screens, settings or a sign-out confirmation.
 */
package com.pelvirix.pelvirix.components.account

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.pelvirix.pelvirix.AppDelegate
import com.pelvirix.pelvirix.R
import com.pelvirix.pelvirix.components.general.WebActivity
import com.pelvirix.pelvirix.components.entry.LoginActivity
import com.pelvirix.pelvirix.components.settings.SettingsActivity
import com.pelvirix.pelvirix.components.shared.BaseActivity
import com.pelvirix.pelvirix.components.shared.BaseRecyclerViewAdapter
import com.pelvirix.pelvirix.utilities.AppUtilities
import com.pelvirix.pelvirix.utilities.WebUtilities
import com.pelvirix.pelvirix.views.FooterViewHolder
import com.pelvirix.pelvirix.views.OptionViewHolder
import com.pelvirix.pelvirix.getColorWithName
import com.pelvirix.pelvirix.setColorFilter
import com.pelvirix.pelvirix.getCachedProfileImage
import com.pelvirix.pelvirix.downloadProfileImage
import com.pelvirix.pelvirix.removeCachedProfilePhoto
import com.pelvirix.pelvirix.getAppVersionName

/**
 * Activity hosting the account header and option list; it handles taps on the close button itself
 * through onClick.
 */
class AccountActivity : BaseActivity(), View.OnClickListener {

	private var backButton: Button? = null
	private var backIcon: View? = null
	private var recyclerView: RecyclerView? = null
	private var navigationBar: LinearLayout? = null
	private var profileHolder: ConstraintLayout? = null
	private var profileImageView: ImageView? = null
	private var profileImageBg: CardView? = null
	private var titleLabel: TextView? = null
	private var roleLabel: TextView? = null
	private var roleContainer: RelativeLayout? = null
	private var backButtonContainer: CardView? = null
	private var initialLabel: TextView? = null
	private var nameLabel: TextView? = null
	private var emailLabel: TextView? = null
	private var organizationLabel: TextView? = null
	private var dataLabel: TextView? = null

	/**
	 * Created after the header is filled, so setupColorsForView skips notifying it if colors are
	 * applied before onCreate reaches that point.
	 */
	private var adapter: RecyclerViewAdapter? = null

	@SuppressLint("SetTextI18n")
	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)

		setContentView(R.layout.activity_account)

		bgView = findViewById(R.id.bg_view)

		navigationBar = findViewById(R.id.navigation_bar)
		profileHolder = findViewById(R.id.profile_holder)
		backButtonContainer = findViewById(R.id.close_button_container)
		roleContainer = findViewById(R.id.role_container)

		profileImageBg = findViewById(R.id.profile_image_bg)
		profileImageView = findViewById(R.id.profile_image_view)

		titleLabel = findViewById(R.id.title_label)
		roleLabel = findViewById(R.id.role_label)
		initialLabel = findViewById(R.id.initial_label)
		nameLabel = findViewById(R.id.name_label)
		emailLabel = findViewById(R.id.email_label)
		organizationLabel = findViewById(R.id.organization_label)
		dataLabel = findViewById(R.id.data_label)

		backButton = findViewById(R.id.close_button)
		backIcon = findViewById(R.id.close_icon)

		recyclerView = findViewById(R.id.recycler_view)

		backButton?.setOnClickListener(this)

		// updateUserInfo writes a label only when the matching data exists, so every label starts
		// empty rather than showing layout placeholder text.
		nameLabel?.text = ""
		emailLabel?.text = ""
		organizationLabel?.text = ""
		dataLabel?.text = ""
		initialLabel?.text = ""
		roleLabel?.text = ""

		// User info is filled first so the initial letter is ready before updateUserAvatar decides
		// whether to show it or the photo.
		updateUserInfo()
		fetchUserAvatar()
		updateUserAvatar()

		//setup recycler view
		val layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
		recyclerView?.layoutManager = layoutManager
		adapter = RecyclerViewAdapter()
		recyclerView?.adapter = adapter
	}

	override fun onResume() {
		super.onResume()

		// The flag is cleared before refreshing so the next resume does not repeat the work unless
		// something sets it again.
		if (AppDelegate.instance.shouldUpdateUserInfo()) {
			AppDelegate.instance.setShouldUpdateUserInfo(false)
			updateUserInfo()
			fetchUserAvatar()
		}
	}

	override fun onDestroy() {
		super.onDestroy()

		// Any exception from unregistering is printed and swallowed so teardown continues.
		try {
			val broadcastManager = LocalBroadcastManager.getInstance(this)
			broadcastManager.unregisterReceiver(avatarDidUpdateReceiver)
		} catch (e: Exception) {
			e.printStackTrace()
		}
	}

	override fun onClick(v: View) {
		if (v.id == R.id.close_button) {
			back()
		}
	}

	/**
	 * Reapplies whatever avatar is cached whenever the update broadcast arrives.
	 */
	private val avatarDidUpdateReceiver: BroadcastReceiver = object : BroadcastReceiver() {
		override fun onReceive(context: Context, intent: Intent) {
			updateUserAvatar()
		}
	}

	/**
	 * Fills the header only when both the configuration and the current user exist; otherwise the
	 * labels keep whatever they held. The extra details label is rebuilt from the schema fields,
	 * then the parent and root organization names, and the role label comes from the configured
	 * role names.
	 */
	@SuppressLint("SetTextI18n")
	private fun updateUserInfo() {

		val configuration = AppDelegate.instance.configuration
		if (configuration != null) {
			val user = WebUtilities.getCurrentUser()
			if (user != null) {

				// Name joins first and last name with a space. For example, "ann" and "lee" give
				// "ann lee" and initial "A"; a missing first name with last name "Lee" gives
				// "Lee"; if both are missing, email "bob@x" gives initial "B".
				val email = user["email"] as? String ?: ""
				var name = user["firstName"] as? String ?: ""
				val lastName = user["lastName"] as? String
				if (lastName != null) {
					if (name.isNotEmpty()) name += " "
					name += lastName
				}

				if (name.isNotEmpty()) {
					initialLabel?.text = Character.toUpperCase(name.first()).toString()
				} else if (email.isNotEmpty()) {
					initialLabel?.text = Character.toUpperCase(email.first()).toString()
				}

				nameLabel?.text = name
				emailLabel?.text = email

				val organizationRefs = AppDelegate.instance.getUserOrganizations()
				// Organization refs are looked up by the keys "organization", "parent" and
				// "parentParent", each a map whose "name" entry is shown.
				val organization = organizationRefs["organization"]
				if (organization != null) {
					organizationLabel?.text = organization["name"]
				}

				// Reset before appending so a refresh from onResume does not duplicate the
				// details.
				dataLabel?.text = ""

				val displaySettings = configuration["display"]
				val userSchema = displaySettings?.get("user_schema") as? Map<*, *>
				val userSchemaFields = userSchema?.get("fields") as? List<*>

				// When any step of display.user_schema.fields is missing, the extra details are
				// skipped.
				if (userSchemaFields != null && userSchemaFields.isNotEmpty()) {
					// Each field must be a map with a String "type", and user["data"] must be a
					// map; otherwise the hard casts throw.
					for (s in userSchemaFields) {
						var value = ""
						val field = s as Map<*, *>
						val type = field["type"] as String
						if (type == "choice") {
							//get choiceRefIndex associated with this field from user profile data and use that to access correct value from field choices
							val choices = field["choices"] as? List<*>
							if (choices != null) {
								val data = user["data"] as Map<*, *>
								val choice = data[field["id"]] as? String
								if (choice != null) {
									// The loop does not stop at the first match, so the last
									// choice with the stored id wins. For example, data {"dept":
									// "c2"} with choices [{id c1, value Sales}, {id c2, value
									// Ops}] yields "Ops".
									for (i in choices.indices) {
										val c = choices[i] as Map<*, *>
										if (c["id"] == choice) {
											value = c["value"] as String
										}
									}
								}
							}
						} else {
							val data = user["data"] as Map<*, *>
							value = data[field["id"]] as? String ?: ""
						}
						// Each non-empty value is appended with a trailing newline, so values
						// "Ops" and "Nurse" give "Ops\nNurse\n"; empty values add nothing.
						if (value != "") {
							value = dataLabel?.text.toString() + value + "\n"
							dataLabel?.text = value
						}
					}
				}

				val parentRef = organizationRefs["parent"]
				val rootRef = organizationRefs["parentParent"]
				// The parent name follows the last field's trailing newline with no separator of
				// its own, while the root name is always preceded by a newline, even when no
				// parent is present.
				if (parentRef != null) {
					dataLabel?.text = dataLabel?.text.toString() + parentRef["name"]
				}
				if (rootRef != null) {
					dataLabel?.text = dataLabel?.text.toString() + "\n" + rootRef["name"]
				}

				// If the role is not a String key in role_names, the text becomes null and the
				// label shows nothing.
				val userRole = AppDelegate.instance.userRole
				if (userRole != null) {
					val generalSettings = configuration["general"]
					val roleNames = generalSettings?.get("role_names") as? Map<*, *>
					if (roleNames != null) {
						roleLabel?.text = roleNames[userRole] as? String
					}
				}
			}
		}
	}

	/**
	 * Runs on the UI thread because it touches views. A cached photo hides the initial letter;
	 * without one the image is cleared and the initial is shown instead.
	 */
	private fun updateUserAvatar() {

		runOnUiThread {
			val photo = getCachedProfileImage(this)
			if (photo != null) {
				initialLabel?.visibility = View.INVISIBLE
				profileImageView?.setImageBitmap(photo)
			} else {
				profileImageView?.setImageBitmap(null)
				initialLabel?.visibility = View.VISIBLE
			}
		}
	}

	/**
	 * Registers the avatar receiver, then either starts a download of the user's profile image or
	 * removes the cached photo, and finally shows whatever is cached right now.
	 */
	private fun fetchUserAvatar() {

		val context = this
		val broadcastManager = LocalBroadcastManager.getInstance(context)
		broadcastManager.registerReceiver(avatarDidUpdateReceiver, IntentFilter("updateUserAvatarNotification"))

		val user = WebUtilities.getCurrentUser()
		if (user != null) {
			val imageUrl = user.getString("profileImageUrl")
			if (imageUrl != null && imageUrl.isNotEmpty()) {
				// A URL that starts with "//" gets "https:" prefixed; any other non-empty URL is
				// passed through unchanged.
				downloadProfileImage(context, if (imageUrl.startsWith("//")) "https:$imageUrl" else imageUrl)
			} else {
				// Clearing the cache when there is no URL makes updateUserAvatar fall back to the
				// initial letter.
				removeCachedProfilePhoto(context)
			}
		} else {
			removeCachedProfilePhoto(context)
		}

		// Shows the current cache immediately; later changes arrive through the receiver
		// registered above.
		updateUserAvatar()
	}

	/**
	 * Non-cancelable confirmation dialog. Signing out calls WebUtilities and, in its callback,
	 * clears the app stack and opens LoginActivity. The callback's Boolean result is ignored, so
	 * the login screen opens either way.
	 */
	private fun logout() {
		val builder: AlertDialog.Builder = AlertDialog.Builder(this).setCancelable(false)

		val appName = resources.getString(R.string.app_name)
		builder.setTitle(appName)
		builder.setMessage("Are You Sure You Want To Sign Out Of $appName?")

		builder.setPositiveButton("Sign Out") { _: DialogInterface, _: Int -> WebUtilities.logoutCurrentUser(this@AccountActivity) { _: Boolean ->
			AppUtilities.clearApplicationStack(this@AccountActivity)
			val intent = Intent(this@AccountActivity, LoginActivity::class.java)
			startActivity(intent)
			overridePendingTransition(R.anim.slide_up, R.anim.no_animation)
		} }
		builder.setNegativeButton("Cancel") { dialog: DialogInterface, _: Int -> dialog.cancel() }

		val dialog: AlertDialog = builder.create()
		dialog.show()
	}

	/**
	 * Adds a slide-down exit animation to the base back behaviour.
	 */
	override fun back() {
		super.back()

		overridePendingTransition(R.anim.no_animation, R.anim.slide_down)
	}

	/**
	 * Applies named theme colors to the window, backgrounds, labels and buttons, then redraws the
	 * list so option rows pick up the colors too.
	 */
	override fun setupColorsForView() {
		super.setupColorsForView()

		//update status bar color
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			window.statusBarColor = getColorWithName(this, "TableBackground")
		}

		//update background colors
		bgView?.setBackgroundColor(getColorWithName(this, "TableBackground"))
		recyclerView?.setBackgroundColor(getColorWithName(this, "TableBackground"))
		profileHolder?.setBackgroundColor(getColorWithName(this, "TableBackground"))

		//update profile image bg color & role bg color
		profileImageView?.setBackgroundColor(getColorWithName(this, "PrimaryDecoration"))
		profileImageBg?.setCardBackgroundColor(getColorWithName(this, "PrimaryDecoration"))
		// mutate() gives the view its own drawable state, so the color filter does not spread to
		// other users of the same drawable.
		setColorFilter(roleContainer?.background?.mutate(), getColorWithName(this, "Yellow"), null)
		setColorFilter(profileImageBg?.background?.mutate(), getColorWithName(this, "PrimaryDecoration"), null)

		//change text colors
		titleLabel?.setTextColor(getColorWithName(this, "PrimaryText"))
		roleLabel?.setTextColor(getColorWithName(this, "PrimaryBackground"))
		initialLabel?.setTextColor(getColorWithName(this, "BrandPrimary"))
		nameLabel?.setTextColor(getColorWithName(this, "PrimaryText"))
		emailLabel?.setTextColor(getColorWithName(this, "SecondaryText"))
		organizationLabel?.setTextColor(getColorWithName(this, "PrimaryText"))
		dataLabel?.setTextColor(getColorWithName(this, "SecondaryText"))

		//change back button & icon colors
		backButtonContainer?.setCardBackgroundColor(getColorWithName(this, "White"))
		setColorFilter(backButtonContainer?.background?.mutate(), getColorWithName(this, "White"), null)
		setColorFilter(backIcon?.background?.mutate(), getColorWithName(this, "DarkGrey"), null)

		//update main recycler view
		adapter?.notifyDataSetChanged()
	}

	//main recycler view adapter
	inner class RecyclerViewAdapter : BaseRecyclerViewAdapter(this@AccountActivity) {

		/**
		 * View type returned for option rows; onCreateViewHolder compares against it.
		 */
		private var OPTION_VIEW = 0
		/**
		 * Any position past the option rows uses this view type, and onCreateViewHolder inflates a
		 * footer for any type that is not OPTION_VIEW.
		 */
		private val FOOTER_VIEW = 1

		/**
		 * Eight option rows, positions 0 to 7, plus one footer at position 8; the labels here and
		 * the actions in handleOnClick must stay in step with this count.
		 */
		override fun getItemCount(): Int {
			//return number of rows to show
			return 9
		}

		/**
		 * With enumerate true, it only reports the view type for the position; with false, it
		 * binds the option row. The last position returns FOOTER_VIEW and is never bound.
		 */
		override fun setupEnumerateView(holder: RecyclerView.ViewHolder?, position: Int, enumerate: Boolean): Int {
			var result = FOOTER_VIEW
			if (position < itemCount - 1) {
				if (enumerate) {
					result = OPTION_VIEW
				} else {
					val optionViewHolder = holder as OptionViewHolder
					// The listener captures this bind's position, so each rebind replaces it with
					// the row's current index.
					optionViewHolder.bgView.setOnClickListener { handleOnClick(position) }
					optionViewHolder.setupColorsForView(this@AccountActivity)
					optionViewHolder.checkIcon.visibility = View.GONE

					when (position) {
						0 -> {
							val organizationName = resources.getString(R.string.organization_name)
							optionViewHolder.primaryLabel.text = "About $organizationName"
							// The About row shows the app version name as its detail text.
							optionViewHolder.detailLabel.text = getAppVersionName(this@AccountActivity)
						}
						1 -> {
							//support
							optionViewHolder.primaryLabel.text = "Support"
							optionViewHolder.detailLabel.text = ""
						}
						2 -> {
							optionViewHolder.primaryLabel.text = "Edit Profile"
							optionViewHolder.detailLabel.text = ""
						}
						3 -> {
							optionViewHolder.primaryLabel.text = "Change Password"
							optionViewHolder.detailLabel.text = ""
						}
						4 -> {
							optionViewHolder.primaryLabel.text = "Settings"
							optionViewHolder.detailLabel.text = ""
						}
						5 -> {
							optionViewHolder.primaryLabel.text = "Terms of Service"
							optionViewHolder.detailLabel.text = ""
						}
						6 -> {
							optionViewHolder.primaryLabel.text = "Privacy Policy"
							optionViewHolder.detailLabel.text = ""
						}
						7 -> {
							optionViewHolder.primaryLabel.text = "Sign Out"
							optionViewHolder.detailLabel.text = ""
						}
					}
				}
			}
			return result
		}

		//method to create new recycler view item
		override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {

			//get layout inflater
			val inflater = LayoutInflater.from(parent.context)

			//inflate view layout from xml
			val optionView: View
			val footerView: View

			// Option rows use the settings option layout, and every other type gets the footer
			// layout.
			if (viewType == OPTION_VIEW) {
				optionView = inflater.inflate(R.layout.list_item_settings_option, parent, false)
				return OptionViewHolder(optionView)
			} else {
				footerView = inflater.inflate(R.layout.list_item_options_footer, parent, false)
				return FooterViewHolder(footerView)
			}
		}

		//method to handle on click action for each row on list
		private fun handleOnClick(position: Int) {
			// Positions 0, 1, 5 and 6 open WebActivity with a URL from string resources and slide
			// up. Positions 2, 3 and 4 push screens with a sideways slide. Position 7 asks to sign
			// out. Any other position does nothing.
			when (position) {
				0 -> {
					val intent = Intent(applicationContext, WebActivity::class.java)
					intent.putExtra("target_url", resources.getString(R.string.home_url))
					startActivity(intent)
					overridePendingTransition(R.anim.slide_up, R.anim.no_animation)
				}
				1 -> {
					//support
					val intent = Intent(applicationContext, WebActivity::class.java)
					intent.putExtra("target_url", resources.getString(R.string.support_url))
					startActivity(intent)
					overridePendingTransition(R.anim.slide_up, R.anim.no_animation)
				}
				2 -> {
					val intent = Intent(applicationContext, EditProfileActivity::class.java)
					startActivity(intent)
					overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)
				}
				3 -> {
					val intent = Intent(applicationContext, ChangePasswordActivity::class.java)
					startActivity(intent)
					overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)
				}
				4 -> {
					val intent = Intent(applicationContext, SettingsActivity::class.java)
					startActivity(intent)
					overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)
				}
				5 -> {
					val intent = Intent(applicationContext, WebActivity::class.java)
					intent.putExtra("target_url", resources.getString(R.string.terms_url))
					startActivity(intent)
					overridePendingTransition(R.anim.slide_up, R.anim.no_animation)
				}
				6 -> {
					val intent = Intent(applicationContext, WebActivity::class.java)
					intent.putExtra("target_url", resources.getString(R.string.privacy_url))
					startActivity(intent)
					overridePendingTransition(R.anim.slide_up, R.anim.no_animation)
				}
				7 -> {
					logout()
				}
			}
		}
	}
}
