/*
 * Shows a document whose address arrives in the "target_url" intent extra, loading it through the
 * Google Docs viewer inside a WebView. Because the load has no real progress to report, a 16 ms
 * timer fakes it. While `timerBool` is false, each tick creeps the bar toward 95. `onPageFinished`
 * flips the flag, after which ticks fill the bar quickly, hide it and stop the timer. Tapping a
 * link inside the page restarts the whole cycle, and the share button sends the raw address as
 * plain text.
 */
package com.pelvirix.pelvirix.components.purchase

import android.content.Intent
import android.net.Uri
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

import java.util.Timer
import java.util.TimerTask

class PurchaseReviewActivity: BaseActivity(), View.OnClickListener {

    private var navigationBar: RelativeLayout? = null

    private var progressBar: ProgressBar? = null

    private var closeButton: Button? = null
    private var shareButton: Button? = null

    private var webView: WebView? = null

    private var titleLabel: TextView? = null
    private var emptyLabel: TextView? = null
    private var emptyInstructionLabel: TextView? = null

    private var type: String? = null
    private var timer: Timer? = null
    /**
     * Loading flag read by timerCallback: false while a page loads, true once onPageFinished has
     * fired; it is dereferenced with !!, so it must be set before any timer runs.
     */
    private var timerBool: Boolean? = null

    /**
     * Unencoded target address, used encoded in the viewer URL and as-is when sharing.
     */
    private var toUrl: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_purchase_review)
        bgView = findViewById(R.id.bg_view)

        navigationBar = findViewById(R.id.navigation_bar)

        progressBar = findViewById(R.id.progress_bar)

        closeButton = findViewById(R.id.done_button)
        shareButton = findViewById(R.id.share_button)

        webView = findViewById(R.id.web_view)

        titleLabel = findViewById(R.id.title_label)
        emptyLabel = findViewById(R.id.empty_label)
        emptyInstructionLabel = findViewById(R.id.empty_instruction_label)

        closeButton?.setOnClickListener(this)
        shareButton?.setOnClickListener(this)

        webView?.settings?.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            setAppCacheEnabled(true)
            javaScriptCanOpenWindowsAutomatically = true
            setSupportMultipleWindows(true)
            loadsImagesAutomatically = true
            allowFileAccessFromFileURLs = false
            allowUniversalAccessFromFileURLs = false
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true)
        } else {
            CookieManager.getInstance().setAcceptCookie(true)
        }

        // Set before scheduling because the first tick runs immediately, with zero delay, and
        // reads the flag.
        timerBool = false
        timer = Timer()
        // At one point per 16 ms tick, the bar reaches the 95 cap after 95 ticks, roughly 1.5
        // seconds.
        timer?.schedule(object: TimerTask() {
            override fun run() {
                timerCallback()
            }
        }, 0, 16)

        webView?.webViewClient = object: WebViewClient() {

            // Every link is loaded in this same WebView, and returning true tells the WebView the
            // app has handled the navigation itself.
            override fun shouldOverrideUrlLoading(browser: WebView, url: String): Boolean {

                webView?.visibility = View.VISIBLE
                progressBar?.progress = 0
                progressBar?.visibility = View.VISIBLE
                browser.loadUrl(url)

                // Resetting the flag sends the bar back to the slow creep for the new page.
                timerBool = false
                timer?.cancel()
                // A cancelled Timer cannot take new tasks, so a fresh one replaces it.
                timer = Timer()
                timer!!.schedule(object: TimerTask() {
                    override fun run() {
                        timerCallback()
                    }
                }, 0, 16)

                return true
            }

            override fun onPageFinished(view: WebView, url: String) {
                super.onPageFinished(view, url)

                timerBool = true
            }

            // On a load error, the page and the bar are hidden rather than showing a partial
            // result.
            override fun onReceivedError(view: WebView, errorCode: Int, description: String, failingUrl: String) {
                webView?.visibility = View.GONE
                progressBar?.progress = 0
                progressBar?.visibility = View.GONE
            }
        }

        toUrl = intent.getStringExtra("target_url")
        // Uri.encode escapes the target so its own query characters stay inside the viewer's url
        // parameter.
        webView?.loadUrl("https://docs.google.com/gview?embedded=true&url=${Uri.encode(toUrl)}")
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.done_button -> {
                back()
            }
            R.id.share_button -> {
                handleShare()
            }
        }
    }

    // Simulated progress: creeps up to 95 while loading, then fills up and hides once the page has finished
    fun timerCallback() {
        // Once finished, each tick adds 10, so from 95 one tick takes the bar to at least 100. The
        // next tick hides the bar on the UI thread and cancels the timer.
        if (timerBool!!) {
            if (progressBar?.progress!! >= 100) {
                this@PurchaseReviewActivity.runOnUiThread {
                    progressBar?.visibility = View.INVISIBLE
                    timer?.cancel()
                }
            } else {
                progressBar?.progress = progressBar?.progress!! + 10
            }
        } else {
            // Still loading: one point per tick, clamped at 95 so the bar never looks complete
            // before onPageFinished.
            progressBar?.progress = progressBar?.progress!! + 1
            if (progressBar?.progress!! >= 95) {
                progressBar?.progress = 95
            }
        }
    }

    private fun handleShare() {
        val sharingIntent = Intent()
        sharingIntent.action = Intent.ACTION_SEND
        sharingIntent.putExtra(Intent.EXTRA_TEXT, toUrl)
        sharingIntent.type = "text/plain"
        // The chooser has no title; the receiving app decides what to do with the plain-text URL.
        startActivity(Intent.createChooser(sharingIntent, null))
    }

    override fun back() {
        super.back()
        // Pairs the back navigation with a slide-down exit animation.
        overridePendingTransition(R.anim.no_animation, R.anim.slide_down)
    }

    override fun onDestroy() {
        super.onDestroy()
        // The simulated progress stops with the screen, whether or not its page finished loading.
        timer?.cancel()
    }

    /**
     * Every colour comes from a named palette entry, so the screen follows whatever palette
     * getColorWithName resolves.
     */
    override fun setupColorsForView() {
        super.setupColorsForView()

        bgView?.setBackgroundColor(getColorWithName(this, "PrimaryBackground"))
        webView?.setBackgroundColor(getColorWithName(this, "PrimaryBackground"))

        navigationBar?.setBackgroundColor(getColorWithName(this, "PrimaryBackground"))

        titleLabel?.setTextColor(getColorWithName(this, "PrimaryText"))
        emptyLabel?.setTextColor(getColorWithName(this, "SecondaryText"))
        emptyInstructionLabel?.setTextColor(getColorWithName(this, "SecondaryText"))

        closeButton?.setTextColor(getColorWithName(this, "SecondaryButton"))
        shareButton?.setTextColor(getColorWithName(this, "SecondaryButton"))
    }
}
