package com.allavia.radioapps.ui.fragments

import com.allavia.radioapps.R
import com.allavia.radioapps.service.RadioServiceManager
import com.allavia.radioapps.ui.form.FormFragment
import com.allavia.radioapps.ui.form.WebViewRow
import com.allavia.radioapps.ui.style.Style

open class NewsWebViewFragment : FormFragment() {

    /**
     * Configure the HTML to reference the Twitter feed to show for the station.
     */
    val webContent = "\n" +
            "    <a class=\"twitter-timeline\" href=\"https://twitter.com/[***]?ref_src=twsrc%5Etfw\">Tweets by [***]</a> <script async src=\"https://platform.twitter.com/widgets.js\" charset=\"utf-8\"></script>\n" +
            "    "

    val noContent = "\n" +
            "    <H1>No feed available for this station</H1>\n" +
            "    "

    /**
     * Get the HTML to show from either [webContent] or [noContent] depending on whether a feed
     * is available
     */
    private val html: String
        get() {
            val station = RadioServiceManager.shared.stationInfo
            // Every "[***]" token is replaced with the station's twitterURL. With no station or no
            // URL, noContent is shown instead.
            return station?.twitterURL?.let { webContent.replace("[***]", it) } ?: noContent
        }

    override fun getTitle(): String {
        return getString(titleId)
    }

    override fun createComponents() {
        isEditable = true
        addButtons = false

        context?.let { context ->
            val serviceManager = RadioServiceManager.shared
            // The html is read once when the row is created. A later station change shows only
            // after the components are created again.
            val element = WebViewRow(context, "").apply {
                value = html
            }
            addRow(element)
            Style(serviceManager).style(element)
        }
    }

    override fun onLeftButtonClicked() {
        pop()
    }
    override val leftButtonCode = R.string.fa_caret_left

    /**
     * The page has no fields to persist.
     */
    override fun saveForm() {
        //We don't need to save anything
    }
}
