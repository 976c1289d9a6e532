/*
 * Shows a web page passed in the "URL" intent extra inside a WebView, and titles the screen as
 * terms and conditions or help depending on the boolean "IS_TC" extra. The WebView client shows
 * the progress bar when each page starts loading and hides it when the page finishes. It also
 * keeps followed links inside the same WebView. The toolbar menu offers up navigation and a call
 * action that opens the dialer.
 */
package com.brarinor.saintgobain.settings.activity

import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar

import com.brarinor.saintgobain.R

import io.reactivex.disposables.CompositeDisposable

class HelpActivity : AppCompatActivity() {

    var compositeDisposable: CompositeDisposable?=CompositeDisposable()
    lateinit var  webView:WebView
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_help)
        // The toolbar setup and title only run when the layout contains a toolbar view; a missing
        // "IS_TC" extra falls back to the help title.
        if (findViewById<Toolbar>(R.id.toolbarView) != null) {
            setSupportActionBar(findViewById(R.id.toolbarView))
            val actionBar = supportActionBar
            actionBar?.setDisplayHomeAsUpEnabled(true)
            actionBar?.setHomeButtonEnabled(true)
            actionBar?.setDisplayShowHomeEnabled(true)
            val titleView = findViewById<TextView>(R.id.titleView)
            titleView.text = getString(if(intent.getBooleanExtra("IS_TC", false)) R.string.term_and_conditions else R.string.help)
        }
        webView = findViewById(R.id.mWebView)
        webView.webViewClient = WebViewClient()
        webView.settings.javaScriptEnabled = true
        webView.settings.javaScriptCanOpenWindowsAutomatically = true
        webView.settings.pluginState = WebSettings.PluginState.ON
        webView.settings.mediaPlaybackRequiresUserGesture = false
        webView.webChromeClient = WebChromeClient()
        // The "URL" extra is required: if it is missing, the !! throws and the activity crashes in
        // onCreate.
        webView.loadUrl(intent.getStringExtra("URL")!!)

        // This client replaces the plain WebViewClient assigned earlier and adds progress handling
        // and link interception.
        webView.webViewClient = object : WebViewClient() {

            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
                findViewById<ProgressBar>(R.id.progressView).visibility = View.VISIBLE

            }

            // Returning true after loading the URL in the same view keeps navigation in this
            // WebView instead of handing links to another app; a null url makes the !! throw.
            override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                view?.loadUrl(url!!)
                return true
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                findViewById<ProgressBar>(R.id.progressView).visibility = View.GONE

            }
        }
    }

    override fun onDestroy() {
        compositeDisposable?.clear()
        super.onDestroy()

    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.main, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // The up arrow behaves like the back button.
            android.R.id.home -> {
                onBackPressed()
                return true
            }
            R.id.action_call -> {
                val intent = Intent(Intent.ACTION_DIAL)
                intent.data = Uri.parse("tel:18005550199")
                startActivity(intent)
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }
}
