/*
 * Hosts an in-app browser for the URL passed as the "target_url" extra, with back, refresh,
 * forward and close controls. A WebViewClient keeps link navigation inside the view. After each
 * page finish or error it sets the back and forward buttons from the WebView history, and on
 * errors it hides the page and the bar. Loading progress is simulated rather than read from the
 * page: a Timer fires timerCallback every 16 ms, and the shared timerBool flag switches it between
 * a slow capped climb while loading and a fast finish once onPageFinished sets the flag. Each new
 * navigation cancels the timer and starts a fresh one, and onDestroy cancels the last.
 */
package com.pelvirix.pelvirix.components.general

import android.os.Build
import android.os.Bundle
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

class WebActivity : BaseActivity(), View.OnClickListener {

    private var navigationBar: RelativeLayout? = null
    private var progressBar: ProgressBar? = null
    private var backButton: Button? = null
    private var refreshButton: Button? = null
    private var forwardButton: Button? = null
    private var closeButton: Button? = null
    private var webView: WebView? = null
    private var emptyLabel: TextView? = null
    private var emptyInstructionLabel: TextView? = null

    private var timer: Timer? = null
    private var timerBool: Boolean? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_web)
        bgView = findViewById(R.id.bg_view)

        navigationBar = findViewById(R.id.navigation_bar)
        progressBar = findViewById(R.id.progress_bar)
        backButton = findViewById(R.id.back_button)
        refreshButton = findViewById(R.id.refresh_button)
        forwardButton = findViewById(R.id.forward_button)
        closeButton = findViewById(R.id.close_button)
        webView = findViewById(R.id.web_view)
        emptyLabel = findViewById(R.id.empty_label)
        emptyInstructionLabel = findViewById(R.id.empty_instruction_label)

        backButton?.setOnClickListener(this)
        refreshButton?.setOnClickListener(this)
        forwardButton?.setOnClickListener(this)
        closeButton?.setOnClickListener(this)

        val settings = webView?.settings
        settings?.javaScriptEnabled = true
        settings?.domStorageEnabled = true
        settings?.setAppCacheEnabled(true)
        settings?.javaScriptCanOpenWindowsAutomatically = true
        settings?.setSupportMultipleWindows(true)
        settings?.loadsImagesAutomatically = true

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // From Lollipop on, third-party cookies are enabled per WebView. Older releases only
            // get the global accept switch.
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true)
        } else {
            CookieManager.getInstance().setAcceptCookie(true)
        }

        // Back and forward start disabled until onPageFinished can ask the WebView history.
        // Refresh is usable from the start.
        disableButton(backButton, true)
        disableButton(forwardButton, true)
        disableButton(refreshButton, false)

        // Drives the simulated loading progress every 16 ms
        timerBool = false
        // timerBool is set on the line before, so timerCallback, which unwraps it with !!, never
        // sees null. A 16 ms period is about one frame at 60 Hz.
        timer = Timer()
        timer?.schedule(object : TimerTask() {
            override fun run() {
                timerCallback()
            }
        }, 0, 16)

        webView?.webViewClient = object : WebViewClient() {
            // Loads the URL in this same view and returns true, so the link opens here instead of
            // being handed on. The web view is made visible again in case an earlier error hid it.
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                webView?.visibility = View.VISIBLE
                progressBar?.progress = 0
                progressBar?.visibility = View.VISIBLE
                view.loadUrl(url)

                timerBool = false
                // A cancelled java.util.Timer cannot schedule new tasks, so a new Timer replaces
                // it. timerBool is reset first, so progress climbs from 0 at the slow rate again.
                timer?.cancel()
                timer = Timer()
                timer?.schedule(object : TimerTask() {
                    override fun run() {
                        timerCallback()
                    }
                }, 0, 16)
                return true
            }

            override fun onPageFinished(view: WebView, url: String) {
                super.onPageFinished(view, url)
                // This switches timerCallback to its fast finishing branch. The buttons then
                // follow whether history exists in each direction.
                timerBool = true
                if (view.canGoBack()) {
                    disableButton(backButton, false)
                } else {
                    disableButton(backButton, true)
                }
                if (view.canGoForward()) {
                    disableButton(forwardButton, false)
                } else {
                    disableButton(forwardButton, true)
                }
            }

            override fun onReceivedError(view: WebView, errorCode: Int, description: String, failingUrl: String) {
                if (view.canGoBack()) {
                    disableButton(backButton, false)
                } else {
                    disableButton(backButton, true)
                }
                if (view.canGoForward()) {
                    disableButton(forwardButton, false)
                } else {
                    disableButton(forwardButton, true)
                }
                // On an error the page and the progress bar are hidden. The history buttons are
                // still updated first, so the user can step away from the failed page.
                webView?.visibility = View.GONE
                progressBar?.progress = 0
                progressBar?.visibility = View.GONE
            }
        }

        val targetString = intent.getStringExtra("target_url")
        // The launching intent must carry a "target_url" string extra, or the !! throws here.
        webView?.loadUrl(targetString!!)
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.back_button -> webView?.goBack()
            R.id.refresh_button -> webView?.reload()
            R.id.forward_button -> webView?.goForward()
            R.id.close_button -> back()
        }
    }

    /**
     * A disabled button stays visible, dimmed to 70% opacity, and ignores clicks.
     */
    private fun disableButton(button: Button?, disable: Boolean) {
        if (disable) {
            button?.isEnabled = false
            button?.alpha = 0.7f
        } else {
            button?.isEnabled = true
            button?.alpha = 1.0f
        }
    }

    // Advances the progress bar slowly while loading (capped at 95),
    // quickly once the page has finished, then hides it and stops the timer
    fun timerCallback() {
        // This runs on the Timer's background thread, and only the hide-and-cancel step is posted
        // to the UI thread. Trace: while loading, each 16 ms tick adds 1, so the bar reaches the
        // 95 cap after 95 ticks, about 1.5 s. After the page finishes, 95 + 10 passes the 100
        // check, so the next tick hides the bar.
        if (timerBool!!) {
            if (progressBar?.progress!! >= 100) {
                runOnUiThread {
                    progressBar?.visibility = View.INVISIBLE
                    timer?.cancel()
                }
            } else {
                progressBar?.apply {
                    progress = progress + 10
                }
            }
        } else {
            progressBar?.apply {
                progress = progress + 1
            }

            // The clamp keeps a slow page from showing a full bar before onPageFinished sets
            // timerBool.
            if (progressBar?.progress!! >= 95) {
                progressBar?.progress = 95
            }
        }
    }

    override fun back() {
        super.back()
        overridePendingTransition(R.anim.no_animation, R.anim.slide_down)
    }

    override fun onDestroy() {
        super.onDestroy()
        // The simulated progress stops with the screen, whether or not its page finished loading.
        timer?.cancel()
    }

    override fun setupColorsForView() {
        super.setupColorsForView()


        bgView?.setBackgroundColor(getColorWithName(this, "PrimaryBackground"))
        // The web view's own background gets the same colour, so blank areas match the screen.
        webView?.setBackgroundColor(getColorWithName(this, "PrimaryBackground"))
        navigationBar?.setBackgroundColor(getColorWithName(this, "PrimaryBackground"))
        emptyLabel?.setTextColor(getColorWithName(this, "SecondaryText"))
        emptyInstructionLabel?.setTextColor(getColorWithName(this, "SecondaryText"))
        // Each button drawable is mutated before tinting so the colour stays on that button alone.
        setColorFilter(closeButton?.background?.mutate(), getColorWithName(this, "SecondaryButton"), null)
        setColorFilter(backButton?.background?.mutate(), getColorWithName(this, "SecondaryButton"), null)
        setColorFilter(refreshButton?.background?.mutate(), getColorWithName(this, "SecondaryButton"), null)
        setColorFilter(forwardButton?.background?.mutate(), getColorWithName(this, "SecondaryButton"), null)
    }
}
