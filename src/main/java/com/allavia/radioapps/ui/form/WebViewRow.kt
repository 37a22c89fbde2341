package com.allavia.radioapps.ui.form

import android.content.Context
import android.webkit.WebView

/**
 * Shows its value, an HTML page, in a web view.
 */
class WebViewRow(context: Context, title: String) : Row<String>(context, title) {
    lateinit var webView: WebView
        private set

    init {
        completeConstruction()
    }

    override fun build() {
        webView = WebView(context)
        // The pages load their content with scripts (the news timeline does).
        webView.settings.javaScriptEnabled = true
        contentView.addView(webView)
    }

    override fun valueUpdated() {
        webView.loadDataWithBaseURL(null, value ?: "", "text/html", "utf-8", null)
    }
}
