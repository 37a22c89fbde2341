package com.allavia.radioapps.ui.fragments

import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Xml
import java.net.URL
import org.xmlpull.v1.XmlPullParser

import com.allavia.radioapps.R
import com.allavia.radioapps.service.RadioServiceManager
import com.allavia.radioapps.ui.form.FormFragment
import com.allavia.radioapps.ui.form.LabelRow
import com.allavia.radioapps.ui.general.Messages
import com.allavia.radioapps.ui.style.Style

/**
 * The episodes of the station's podcast feed (RSS at podcastURL), one row each; a tap opens the
 * episode.
 */
class PodcastListFragment : FormFragment() {
    private class Episode(val title: String, val url: String?)

    override fun getTitle(): String {
        return getString(R.string.title_podcast)
    }

    override fun createComponents() {
        addButtons = false
        val feedURL = RadioServiceManager.shared.podcastURL ?: return
        val handler = Handler(Looper.getMainLooper())
        Thread {
            val episodes = try {
                URL(feedURL).openStream().use { parse(it) }
            } catch (e: Exception) {
                null
            }
            handler.post { showEpisodes(episodes) }
        }.start()
    }

    private fun showEpisodes(episodes: List<Episode>?) {
        // The page may have closed while the feed was loading.
        val context = context ?: return
        if (episodes == null) {
            Messages.showError(R.string.podcast_unavailable)
            return
        }
        val style = Style(RadioServiceManager.shared)
        for (episode in episodes) {
            val row = LabelRow(context, episode.title)
            addRow(row)
            style.style(row)
            row.setOnClickListener {
                episode.url?.let { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(it))) }
            }
        }
    }

    /** Reads the title and enclosure URL of each item of an RSS feed. */
    private fun parse(input: java.io.InputStream): List<Episode> {
        val parser = Xml.newPullParser()
        parser.setInput(input, null)
        val episodes = mutableListOf<Episode>()
        var title: String? = null
        var url: String? = null
        var inItem = false
        while (parser.next() != XmlPullParser.END_DOCUMENT) {
            when {
                parser.eventType == XmlPullParser.START_TAG && parser.name == "item" -> {
                    inItem = true
                    title = null
                    url = null
                }
                inItem && parser.eventType == XmlPullParser.START_TAG && parser.name == "title" ->
                    title = parser.nextText()
                inItem && parser.eventType == XmlPullParser.START_TAG && parser.name == "enclosure" ->
                    url = parser.getAttributeValue(null, "url")
                parser.eventType == XmlPullParser.END_TAG && parser.name == "item" -> {
                    episodes.add(Episode(title ?: "", url))
                    inItem = false
                }
            }
        }
        return episodes
    }

    override fun saveForm() {
    }
}
