/*
 * Shows a sign-up web page in a WebView with back, refresh and forward buttons and a simulated
 * progress bar. A Timer calls timerCallback every 16 ms. While timerBool is false the bar creeps
 * toward 95, and once onPageFinished sets timerBool true the bar fills, hides and the timer is
 * cancelled. shouldOverrideUrlLoading resets the bar and starts a new timer for each in-page
 * navigation. When a finished URL carries status=complete, the activity returns result code 1122
 * with the "em" query value as the "email" extra.
 */
package com.pelvirix.pelvirix.components.entry

import android.content.Intent
import android.net.UrlQuerySanitizer
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.webkit.CookieManager
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import com.pelvirix.pelvirix.R
import com.pelvirix.pelvirix.components.shared.BaseActivity
import com.pelvirix.pelvirix.getColorWithName
import com.pelvirix.pelvirix.setColorFilter
import java.util.Timer
import java.util.TimerTask

class CreateAccountActivity : BaseActivity(), View.OnClickListener {
    private var backButton: Button? = null
    private var refreshButton: Button? = null
    private var forwardButton: Button? = null
    private var titleLabel: TextView? = null
    private var titleBar: RelativeLayout? = null
    private var navigationBar: RelativeLayout? = null

    private var webView: WebView? = null
    /**
     * Replaced on every navigation, and the previous instance is cancelled first, so that only one
     * timer drives the bar at a time.
     */
    private var timer: Timer? = null
    /**
     * False while a page is loading and true after onPageFinished. It switches timerCallback
     * between its creeping mode and its finishing mode.
     */
    private var timerBool: Boolean? = null
    private var progressBar: ProgressBar? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_create_account)

        this.bgView = this.findViewById(R.id.bg_view)
        this.titleBar = this.findViewById(R.id.title_bar)
        this.navigationBar = this.findViewById(R.id.navigation_bar)
        this.progressBar = this.findViewById(R.id.progress_bar)
        this.backButton = this.findViewById(R.id.back_button)
        this.refreshButton = this.findViewById(R.id.refresh_button)
        this.forwardButton = this.findViewById(R.id.forward_button)
        this.titleLabel = this.findViewById(R.id.title_label)
        this.webView = this.findViewById(R.id.web_view)

        this.backButton?.setOnClickListener(this@CreateAccountActivity)
        this.refreshButton?.setOnClickListener(this@CreateAccountActivity)
        this.forwardButton?.setOnClickListener(this@CreateAccountActivity)

        this.webView?.settings?.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            setAppCacheEnabled(true)
            javaScriptCanOpenWindowsAutomatically = true
            setSupportMultipleWindows(true)
            loadsImagesAutomatically = true
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            CookieManager.getInstance().setAcceptThirdPartyCookies(this.webView, true)
        } else {
            CookieManager.getInstance().setAcceptCookie(true)
        }

        // The forward button starts disabled because the WebView has no history yet.
        // onPageFinished and onReceivedError update it from canGoForward.
        this.disableButton(this.forwardButton, true)
        this.disableButton(this.refreshButton, false)

        this.timerBool = false
        this.timer = Timer()

        // No initial delay and a 16 ms period. Starting at 0 and adding 1 per tick, the bar
        // reaches its 95 cap after 95 ticks, about 1.5 seconds.
        this.timer?.schedule(object : TimerTask() {
            override fun run() {
                timerCallback()
            }
        }, 0, 16)

        this.webView?.webViewClient = object : WebViewClient() {
            // Loads the URL in this same view and returns true, so link navigation stays inside
            // this WebView and the progress reset runs for it.
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                webView?.visibility = View.VISIBLE

                progressBar?.progress = 0
                progressBar?.visibility = View.VISIBLE

                view.loadUrl(url)

                timerBool = false
                // A cancelled Timer cannot be scheduled again, so a new instance is created after
                // the cancel.
                timer?.cancel()
                timer = Timer()

                timer!!.schedule(object : TimerTask() {
                    override fun run() {
                        timerCallback()
                    }
                }, 0, 16)

                return true
            }

            override fun onPageFinished(view: WebView, url: String) {
                super.onPageFinished(view, url)

                timerBool = true

                if (view.canGoForward()) {
                    disableButton(forwardButton, false)
                } else {
                    disableButton(forwardButton, true)
                }

                // The finished URL's query is parsed here. No parameters are registered, so
                // allowing unregistered ones is what lets getValue return anything.
                val sanitizer = UrlQuerySanitizer()
                sanitizer.allowUnregisteredParamaters = true

                sanitizer.parseUrl(url)

                if (sanitizer.getValue("status") == "complete") {
                    val email = sanitizer.getValue("em")

                    // The one-second delay leaves the completion page on screen before the
                    // activity closes. The Handler is bound to the thread that runs
                    // onPageFinished.
                    Handler().postDelayed({
                        setResult(1122, Intent().putExtra("email", email))

                        finish()
                        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right)
                    }, 1000)
                }
            }

            // On an error the page and the bar are hidden. The timer keeps running, and timerBool
            // is left as it was.
            override fun onReceivedError(view: WebView, errorCode: Int, description: String, failingUrl: String) {
                if (view.canGoForward()) {
                    disableButton(forwardButton, false)
                } else {
                    disableButton(forwardButton, true)
                }

                webView?.visibility = View.GONE

                progressBar?.progress = 0
                progressBar?.visibility = View.GONE
            }
        }

        // The optional query_string extra is appended verbatim to signup_url. A missing or empty
        // extra loads the bare URL.
        var webURI = this.resources.getString(R.string.signup_url)
        val queryString: String = this.intent.getStringExtra("query_string") ?: ""

        if (queryString != "") {
            webURI += queryString
        }

        this.webView?.loadUrl(webURI)
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.back_button -> this.handleBackAction()
            R.id.refresh_button -> this.webView?.reload()
            R.id.forward_button -> this.webView?.goForward()
        }
    }

    private fun handleBackAction() {
        // Steps back through the WebView history first, and leaves the screen through back() only
        // when there is no history.
        if (this.webView?.canGoBack()!!) {
            this.webView?.goBack()
        } else {
            back()
        }
    }

    private fun disableButton(button: Button?, disable: Boolean) {
        if (disable) {
            button?.isEnabled = false
            button?.alpha = 0.7f
        } else {
            button?.isEnabled = true
            button?.alpha = 1.0f
        }
    }

    fun timerCallback() {
        if (this.timerBool!!) {
            // In finishing mode each tick adds 10, and the bar clamps the value to its maximum.
            // The first tick at or above 100 hides the bar and cancels the timer on the UI thread.
            if (this.progressBar?.progress!! >= 100) {
                runOnUiThread {
                    this.progressBar?.visibility = View.INVISIBLE
                    this.timer?.cancel()
                }
            } else {
                this.progressBar?.progress = this.progressBar?.progress!! + 10
            }
        } else {
            // In loading mode the bar is held at 95, so it never shows completion before
            // onPageFinished runs.
            this.progressBar?.progress = this.progressBar?.progress!! + 1

            if (this.progressBar?.progress!! >= 95) {
                this.progressBar?.progress = 95
            }
        }
    }

    /**
     * Plays the same slide-out animation as the completion path in onPageFinished.
     */
    override fun back() {
        super.back()

        this.overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right)
    }

    override fun onDestroy() {
        super.onDestroy()

        // The fake progress stops with the screen, whether or not its page finished loading.
        this.timer?.cancel()
    }

    /**
     * Recolors the backgrounds, button tints and title text from the named palette colors.
     * mutate() keeps each tint on its own button's drawable.
     */
    override fun setupColorsForView() {
        super.setupColorsForView()

        this.bgView?.setBackgroundColor(getColorWithName(this, "PrimaryBackground"))
        this.webView?.setBackgroundColor(getColorWithName(this, "PrimaryBackground"))
        this.titleBar?.setBackgroundColor(getColorWithName(this, "PrimaryBackground"))
        this.navigationBar?.setBackgroundColor(getColorWithName(this, "PrimaryBackground"))

        setColorFilter(this.backButton?.background?.mutate(), getColorWithName(this, "SecondaryButton"), null)
        setColorFilter(this.refreshButton?.background?.mutate(), getColorWithName(this, "SecondaryButton"), null)
        setColorFilter(this.forwardButton?.background?.mutate(), getColorWithName(this, "SecondaryButton"), null)

        this.titleLabel?.setTextColor(getColorWithName(this, "PrimaryText"))
    }
}
