/*
 * Shows a web sign-in page in a WebView and reports the outcome to the activity that started it.
 * It loads the required "request_url" extra and opens every later navigation inside the same
 * WebView. A java.util.Timer ticking every 16 ms animates an estimated progress bar, with
 * timerBool telling it whether the current page is still loading. When a finished page's URL ends
 * in "complete=true", the activity returns result 1122 with that URL in the "url" extra; the close
 * button returns 1123 with no data.
 */
package com.pelvirix.pelvirix.components.entry

import android.content.Intent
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

class SSOLoginActivity : BaseActivity(), View.OnClickListener {

    private var titleBar: RelativeLayout? = null
    private var progressBar: ProgressBar? = null
    private var closeButton: Button? = null
    private var titleLabel: TextView? = null
    private var webView: WebView? = null

    /**
     * False while a page is loading and true once onPageFinished has run; timerCallback reads it
     * to choose between creeping and finishing the bar.
     */
    private var timerBool: Boolean = false
    private var timer: Timer? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sso_login)

        bgView = findViewById(R.id.bg_view)
        titleBar = findViewById(R.id.title_bar)
        progressBar = findViewById(R.id.progress_bar)
        closeButton = findViewById(R.id.close_button)
        titleLabel = findViewById(R.id.title_label)
        webView = findViewById(R.id.web_view)

        closeButton?.setOnClickListener(this)

        webView?.settings?.run {

            javaScriptEnabled = true
            domStorageEnabled = true
            setAppCacheEnabled(true)
            javaScriptCanOpenWindowsAutomatically = true
            setSupportMultipleWindows(true)
            loadsImagesAutomatically = true
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // From API 21 on, third-party cookies must be allowed per WebView, since a sign-in
            // flow may set cookies from other domains; older versions only have the global accept
            // switch.
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true)
        }
        else {
            CookieManager.getInstance().setAcceptCookie(true)
        }

        timerBool = false
        timer = Timer()
        // The first run is immediate, then one tick every 16 ms for as long as the timer lives.
        timer?.schedule(object: TimerTask() {
            override fun run() {
                timerCallback()
            }
        }, 0, 16)

        webView?.webViewClient = object: WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                webView?.visibility = View.VISIBLE

                progressBar?.progress = 0
                progressBar?.visibility = View.VISIBLE

                // Returning true below tells the WebView not to load the URL itself, so the link
                // is loaded here explicitly and stays inside this screen.
                view.loadUrl(url)

                timerBool = false
                timer?.cancel()
                // A cancelled java.util.Timer cannot take new tasks, so each navigation creates a
                // fresh Timer to restart the progress animation from 0.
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

                if (url.indexOf("complete=") > -1) {
                    // substringAfter returns everything after the first "complete=", so the exact
                    // comparison below only matches when "true" ends the URL. For example,
                    // "...?complete=true" returns the URL, but "...?complete=true&x=1" or
                    // "...?complete=false" keep the page open.
                    val params = url.substringAfter("complete=")
                    if (params == "true") {
                        val intent = Intent().putExtra("url", url)
                        setResult(1122, intent)
                        finish()
                        overridePendingTransition(R.anim.no_animation, R.anim.slide_down)
                    }
                }
            }

            override fun onReceivedError(view: WebView, errorCode: Int, description: String, failingUrl: String) {
                webView?.visibility = View.GONE

                progressBar?.progress = 0
                progressBar?.visibility = View.GONE
            }
        }

        val requestUrl = intent.getStringExtra("request_url")
        webView?.loadUrl(requestUrl!!)
    }

    //--------------------------------------------------------------------------------
    //  MARK:- Click Handlers
    //--------------------------------------------------------------------------------
    override fun onClick(v: View) {
        when(v.id) {
            R.id.close_button -> {
                back()
            }
        }
    }

    //--------------------------------------------------------------------------------
    //  MARK:- Methods
    //--------------------------------------------------------------------------------
    fun timerCallback() {
        // Runs on the Timer's own thread, not the UI thread.
        if (timerBool) {
            if (progressBar!!.progress >= 100) {
                runOnUiThread {
                    progressBar?.visibility = View.INVISIBLE
                    timer?.cancel()
                }
            }
            else {
                // The bar jumps 10 per tick after a page finishes. From 95, one tick brings it to
                // 100 or more, and the next tick hides the bar and stops the timer.
                progressBar?.progress = progressBar!!.progress + 10
            }
        }
        else {
            // While loading, the bar creeps 1 per 16 ms tick and is held at 95, about 1.5 s from
            // zero. It never reaches 100 until onPageFinished sets timerBool.
            progressBar?.progress = progressBar!!.progress + 1
            if (progressBar!!.progress >= 95) {
                progressBar?.progress = 95
            }
        }
    }

    override fun back() {
        // Result 1123 tells the caller the user closed sign-in without completing it; unlike 1122,
        // it carries no URL.
        setResult(1123)
        finish()
        overridePendingTransition(R.anim.no_animation, R.anim.slide_down)
    }

    override fun onDestroy() {
        super.onDestroy()

        //  The fake progress stops with the screen, whether or not its page finished loading.
        timer?.cancel()
    }

    override fun setupColorsForView() {
        super.setupColorsForView()
        bgView?.setBackgroundColor(this.getColorWithName("PrimaryBackground"))
        webView?.setBackgroundColor(this.getColorWithName("PrimaryBackground"))
        titleBar?.setBackgroundColor(this.getColorWithName("PrimaryBackground"))
        // mutate() gives this button its own copy of the background drawable, so the tint does not
        // spread to other views sharing that drawable.
        closeButton?.background?.mutate().setColorFilter(this.getColorWithName("SecondaryButton"), null)
        titleLabel?.setTextColor(this.getColorWithName("PrimaryText"))
    }
}
