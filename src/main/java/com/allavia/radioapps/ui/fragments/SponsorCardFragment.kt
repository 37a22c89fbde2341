/*
 * Shows a sponsor card as a dialog: a coloured title bar styled from RadioServiceManager, a logo
 * loaded with Glide from the sponsor property, and a website line that opens in another app when
 * tapped. sponsor is read only in onCreateView, so it must be set before the view is created. All
 * styling and the click handler are applied only when a context is available.
 */
package com.allavia.radioapps.ui.fragments

import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.ImageView
import android.widget.TextView

import androidx.fragment.app.DialogFragment

import com.bumptech.glide.Glide
import com.allavia.radioapps.R
import com.allavia.radioapps.model.StationData
import com.allavia.radioapps.service.RadioServiceManager

class SponsorCardFragment : DialogFragment() {

    var sponsor: StationData.Sponsor? = null
    private lateinit var titleView: TextView
    private lateinit var imageView: ImageView
    private lateinit var websiteView: TextView

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        // Uses the activity's window when there is no dialog, then clears the window background
        // and removes the title feature, so only the inflated card is drawn.
        val window = dialog?.window ?: activity?.window
        if (window != null) {
            window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            window.requestFeature(Window.FEATURE_NO_TITLE)
        }
        val view = inflater.inflate(R.layout.card_sponsor, container, false)

        titleView = view.findViewById(R.id.sponsor_title)
        imageView = view.findViewById(R.id.sponsor_image)
        websiteView = view.findViewById(R.id.sponsor_website)
        val manager = RadioServiceManager.shared

        val context = context
        // Without a context, the views stay as inflated and the website line gets no click
        // handler.
        if (context != null) {
            titleView.setBackgroundColor(manager.barColor)
            titleView.setTextColor(manager.barIconColor)
            // The title and banner colour come from manager.sponsor, while the logo and website
            // come from the sponsor property. A bannerColor that Color.parseColor accepts replaces
            // barColor; any other keeps it.
            titleView.text = manager.sponsor?.title ?: getString(R.string.sponsored_by_title)
            manager.sponsor?.bannerColor?.let {
                // A colour string that parseColor rejects is ignored, and the title keeps
                // barColor.
                try {
                    titleView.setBackgroundColor(Color.parseColor(it))
                } catch (e: IllegalArgumentException) {
                }
            }

            val url = sponsor?.logo
            // With a null logo, the ImageView keeps whatever the layout gives it; otherwise the
            // app icon is shown while the image loads.
            if (url != null) {
                Glide.with(context)
                    .load(url)
                    .placeholder(R.drawable.icon)
                    .centerInside()
                    .into(imageView)
            }

            // A null website leaves the text empty.
            websiteView.text = sponsor?.website
            websiteView.setOnClickListener {
                websiteTapped()
            }
        }
        return view
    }

    fun websiteTapped() {
        // Opens whatever text is shown as a URI; text that no app opens, such as a URL without
        // its scheme, does nothing.
        val website = websiteView.text?.toString() ?: return
        val intent = Intent(Intent.ACTION_VIEW).setData(Uri.parse(website))
        try {
            // If the fragment has no activity, the tap does nothing.
            activity?.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
        }
    }

}
