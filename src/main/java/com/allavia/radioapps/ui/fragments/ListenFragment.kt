/*
 * Builds the main listening screen: it binds the buttons, colors them from the shared
 * RadioServiceManager, and routes taps to a pop-out menu, a share chooser, a feed picker or pushed
 * fragments. The screen's state comes from the manager. setupService copies the sponsor, stream
 * URL and feed name into the views. It runs once while the view is created, again when the manager
 * fires the one-shot dataLoaded callback, and again after a feed is picked. The sponsor card pops
 * up at most once for all instances, guarded by the companion flag haveDisplayedSponsor, and only
 * after remote data has arrived.
 */
package com.allavia.radioapps.ui.fragments

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView

import com.allavia.radioapps.R
import com.allavia.radioapps.font.FontAwesomeManager
import com.allavia.radioapps.media.TrackData
import com.allavia.radioapps.model.StationData
import com.allavia.radioapps.model.StationInfo
import com.allavia.radioapps.service.BasicRadioService
import com.allavia.radioapps.service.RadioServiceManager
import com.allavia.radioapps.ui.general.LocalApplication
import com.allavia.radioapps.ui.general.Messages

class ListenFragment : MediaPlayerFragment() {

    private lateinit var aboutButton: ImageButton
    private lateinit var powerButton: ImageButton
    private lateinit var settingsButton: ImageButton
    private lateinit var menuButton: ImageButton
    private lateinit var helpButton: ImageButton
    private lateinit var feedButton: Button
    /**
     * Nullable, unlike the other buttons, so every use goes through a safe call.
     */
    private var shareButton: ImageButton? = null
    private lateinit var sponsorView: View
    private lateinit var sponsorTitleView: TextView
    private lateinit var sponsorNameTextView: TextView
    private var playingNowTitle: TextView? = null
    private var playingNowArtist: TextView? = null
    private var stationInfo: StationInfo? = null
    /**
     * Whether the pop-out menu is showing. menuTapped flips it, and the about and settings taps
     * rely on it to close the menu.
     */
    private var isOpen = false
    private lateinit var openMenu: Animation
    private lateinit var closeMenu: Animation
    /**
     * True once the manager has been configured from remote data, either already at creation or
     * when the callback fires. It decides whether the sponsor row is visible and whether onResume
     * may pop the sponsor card.
     */
    private var serviceDataReturned = false
    /**
     * Kept in a field so onDestroyView can compare the manager's slot against this exact lambda.
     */
    private var dataLoaded: (() -> Unit)? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_listen, null)

        shareButton = view.findViewById(R.id.listen_share_button)
        aboutButton = view.findViewById(R.id.listen_about_button)
        powerButton = view.findViewById(R.id.listen_power_button)
        settingsButton = view.findViewById(R.id.listen_settings_button)
        menuButton = view.findViewById(R.id.listen_menu_button)
        helpButton = view.findViewById(R.id.listen_help_button)
        feedButton = view.findViewById(R.id.listen_feed_button)
        sponsorNameTextView = view.findViewById(R.id.listen_sponsor_name)
        sponsorView = view.findViewById(R.id.listen_sponsor_view)
        sponsorTitleView = view.findViewById(R.id.listen_sponsor_title)
        playingNowTitle = view.findViewById(R.id.listen_playing_now_title);
        playingNowArtist = view.findViewById(R.id.listen_playing_now_artist)

        val instance = RadioServiceManager.shared

        // Icons are set only while the fragment has a context. Each one comes from
        // FontAwesomeManager.image with a glyph string resource, a size of 30 or 40 and the shared
        // bar color; the menu and help buttons use 40, the rest 30.
        context?.let {
            shareButton?.setImageDrawable(
                FontAwesomeManager.image(
                    it,
                    getString(R.string.fa_share),
                    30,
                    instance.barColor
                )
            )
            aboutButton.setImageDrawable(
                FontAwesomeManager.image(
                    it,
                    getString(R.string.fa_info),
                    30,
                    instance.barColor
                )
            )
            // The power button reuses the question-circle glyph that the help button also shows.
            powerButton.setImageDrawable(
                FontAwesomeManager.image(
                    it,
                    getString(R.string.fa_question_circle),
                    30,
                    instance.barColor
                )
            )
            menuButton.setImageDrawable(
                FontAwesomeManager.image(
                    it,
                    getString(R.string.fa_ellipsis_h),
                    40,
                    instance.barColor
                )
            )
            settingsButton.setImageDrawable(
                FontAwesomeManager.image(
                    it,
                    getString(R.string.fa_gears),
                    30,
                    instance.barColor
                )
            )
            helpButton.setImageDrawable(
                FontAwesomeManager.image(
                    it,
                    getString(R.string.fa_question_circle),
                    40,
                    instance.barColor
                )
            )
        }

        shareButton?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                shareTapped()
            }
        })

        menuButton.setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View?) {
                menuTapped()
            }
        })

        aboutButton.setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View?) {
                aboutTapped()
            }
        })

        powerButton.setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View?) {
                powerTapped()
            }
        })

        settingsButton.setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View?) {
                settingsTapped()
            }
        })

        feedButton.setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View?) {
                feedTapped()
            }
        })


        view.setBackgroundColor(instance.backgroundColor)
        playingNowTitle?.setTextColor(instance.foregroundColor)
        playingNowArtist?.setTextColor(instance.foregroundColor)

        // Seeded from the manager, so a fragment created after the data has arrived treats it as
        // already returned without waiting for the callback.
        serviceDataReturned = instance.configuredFromRemoteData
        // The callback clears itself after its first run, so it fires at most once. It calls
        // setupService, which touches this fragment's views, so the views must be bound by then;
        // onDestroyView drops it while it still waits.
        dataLoaded = {
            serviceDataReturned = true
            setupService()
            instance.dataLoaded = null
        }
        // The manager holds a single callback slot, so this assignment replaces whatever an
        // earlier registration put there.
        instance.dataLoaded = dataLoaded

        // Without a selected station, an error is shown only in multi-station mode. A
        // single-station setup with no station info leaves url unset and shows nothing.
        stationInfo = instance.stationInfo
        stationInfo?.let {
            url = it.streamURL
        } ?: run {
            if (instance.hasMultiStation()) {
                Messages.showError(BasicRadioService.noSubstation.message)
            }
        }

        openMenu = AnimationUtils.loadAnimation(LocalApplication.context, R.anim.menu_open)
        closeMenu = AnimationUtils.loadAnimation(LocalApplication.context, R.anim.menu_close)

        // Runs immediately so the views reflect the manager's current state even if the callback
        // never fires.
        setupService();

        return view
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Uses identity comparison, so the slot is cleared only if it still holds this fragment's
        // callback and not one registered by a newer instance.
        if (RadioServiceManager.shared.dataLoaded === dataLoaded) RadioServiceManager.shared.dataLoaded = null
    }

    override fun onResume() {
        super.onResume()
        val sponsor = RadioServiceManager.shared.sponsor
        // Pops the sponsor card on resume when a sponsor exists, remote data has arrived and no
        // card has been shown yet. The shared flag is then set, so later resumes and other
        // instances skip it.
        if (sponsor != null && !haveDisplayedSponsor && serviceDataReturned) {
            sponsorTapped(sponsor)
            haveDisplayedSponsor = true
        }
    }

    override fun setTrackData(data: TrackData) {
        super.setTrackData(data)
        // The title is written only while the fragment is resumed; the artist view is coloured in
        // onCreateView but never given text here.
        if (isResumed) {
            playingNowTitle?.text = data.title
        }

    }

    /**
     * Safe to call repeatedly. Example: if remote data has not arrived at creation, the sponsor
     * row stays INVISIBLE and no card pops up. When the callback later sets serviceDataReturned,
     * the row becomes VISIBLE and the card is shown if configuredFromRemoteData is now true and no
     * card was shown before. With no sponsor, the row is always hidden.
     */
    fun setupService() {
        val instance = RadioServiceManager.shared

        val sponsor = instance.sponsor
        sponsor?.let {
            sponsorTitleView.setTextColor(instance.foregroundColor)
            sponsorNameTextView.text = it.name
            sponsorNameTextView.setTextColor(instance.foregroundColor)
            sponsorView.setOnClickListener(object: View.OnClickListener {
                override fun onClick(v: View?) {
                    sponsorTapped(it)
                }
            })
            sponsorView.visibility = if (serviceDataReturned) View.VISIBLE else View.INVISIBLE
            if (!haveDisplayedSponsor) {
                if(instance.configuredFromRemoteData) {
                    sponsorTapped(it)
                    haveDisplayedSponsor = true
                }
            }
        } ?: run {
            sponsorView.visibility = View.INVISIBLE
        }

        // The feed button is only ever made visible here, never hidden.
        if (instance.hasMultiStation()) {
            feedButton.visibility = View.VISIBLE
        }

        // Refreshes url from the currently active station, so a feed picked in feedTapped takes
        // effect on the next call.
        stationInfo = instance.stationInfo
        stationInfo?.let {
            url = it.streamURL
            feedButton.text = it.stationName
        } ?: run {
            if (instance.hasMultiStation()) {
                Messages.showError(BasicRadioService.noSubstation.message)
                // Placeholder label shown when multi-station mode has no active station.
                feedButton.text = "Select Feed..."
            }
        }

    }

    /**
     * Does nothing when the sponsor is null or the fragment has no activity. Otherwise it shows a
     * SponsorCardFragment for that sponsor through its show call with the tag "sponsor".
     */
    internal fun sponsorTapped(sponsor: StationData.Sponsor?) {
        sponsor?.let {
            val card = SponsorCardFragment()
            card.sponsor = it
            activity?.supportFragmentManager?.let {
                card.show(it.beginTransaction(), "sponsor")
            }
        }
    }

    /**
     * Builds a plain-text send intent with the app name as subject and lets the user choose the
     * target app through the system chooser.
     */
    private fun shareTapped() {
        val shareIntent = Intent()
        shareIntent.action = Intent.ACTION_SEND
        shareIntent.type = "text/plain"
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.appName))
        shareIntent.putExtra(Intent.EXTRA_TEXT, "I'm listening to " + getString(R.string.appName) + " via their app!")
        startActivity(Intent.createChooser(shareIntent, "Share"))
    }

    /**
     * Lists the sub-station names in a dialog, turning a null name into an empty row. Because map
     * keeps the order, row i is subStations[i]; for [A, B], tapping the second row picks B. That
     * station becomes the manager's active sub-station, and setupService then updates url and the
     * button label.
     */
    private fun feedTapped() {
        // Show a selection
        val alertDialog: AlertDialog.Builder = AlertDialog.Builder(activity)
        alertDialog.setTitle(R.string.listen_feed_selection)

        val instance = RadioServiceManager.shared

        val subStations = instance.subStations
        val items: ArrayList<String> = subStations.map{ it.stationName ?: ""}.toCollection(ArrayList())

        alertDialog.setItems(items.toTypedArray(), object: DialogInterface.OnClickListener {
            override fun onClick(di: DialogInterface?, i: Int) {
                RadioServiceManager.shared.activeSubStation = subStations[i]
                setupService()
            }
        })
        alertDialog.create().show()
    }

    /**
     * The about and settings buttons are made clickable only by opening the menu, so this toggle
     * closes the menu before the new fragment is pushed.
     */
    private fun aboutTapped() {
        val aboutFragment = AboutFragment()
        menuTapped()
        push(aboutFragment);
    }

    private fun settingsTapped() {
        val settingsFragment = SettingsFragment()
        menuTapped()
        push(settingsFragment)
    }

    /**
     * Toggles the about, settings and power buttons between visible and clickable, and invisible
     * and unclickable. It also swaps the menu icon between the ellipsis and close glyphs, and the
     * icon is redrawn only while a context exists.
     */
    private fun menuTapped() {
        val instance = RadioServiceManager.shared

        if (isOpen) {
            aboutButton.visibility = View.INVISIBLE
            settingsButton.visibility = View.INVISIBLE
            powerButton.visibility = View.INVISIBLE
            aboutButton.isClickable = false
            settingsButton.isClickable = false
            powerButton.isClickable = false

            context?.let {
                menuButton.setImageDrawable(
                    FontAwesomeManager.image(
                        it,
                        getString(R.string.fa_ellipsis_h),
                        40,
                        instance.barColor
                    )
                )
            }

            isOpen = false
        }
        else {
            aboutButton.visibility = View.VISIBLE
            settingsButton.visibility = View.VISIBLE
            powerButton.visibility = View.VISIBLE
            aboutButton.isClickable = true
            settingsButton.isClickable = true
            powerButton.isClickable = true

            context?.let {
                menuButton.setImageDrawable(
                    FontAwesomeManager.image(
                        it,
                        getString(R.string.fa_close),
                        40,
                        instance.barColor
                    )
                )
            }

            isOpen = true
        }
    }

    /**
     * Unlike about and settings, this pushes the help screen without toggling the menu, so the
     * menu stays open.
     */
    private fun powerTapped() {
        val helpFragment = PowerHelpFragment();
        push(helpFragment)
    }


    companion object {
        /**
         * Lives in the companion, so it is shared by every instance and survives the fragment
         * being recreated. Once set, no instance pops the sponsor card again.
         */
        private var haveDisplayedSponsor = false
    }
}
