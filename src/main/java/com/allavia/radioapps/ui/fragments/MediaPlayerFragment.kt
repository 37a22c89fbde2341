/*
 * Drives a single play/pause button for a radio stream page from the player service held by
 * MainActivity. When the view is created, and again on a tap if needed, pullInServiceBindings
 * takes the activity's ExoPlayerService and observes its status and track LiveData against the
 * view lifecycle, feeding setState and setTrackData. togglePlay checks that a url is set and the
 * app is active, then pauses the service if it is already playing the station's stream or starts
 * that stream otherwise. setState turns a PlayerStatus into a Font Awesome glyph, colour and
 * optional spin on the button. Subclasses override isFiniteStream and setTrackData.
 */
package com.allavia.radioapps.ui.fragments

import android.app.AlertDialog
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.view.animation.Animation
import android.view.animation.LinearInterpolator
import android.view.animation.RotateAnimation
import android.widget.Button
import android.widget.ImageButton
import androidx.lifecycle.Observer
import com.allavia.radioapps.MainActivity
import com.allavia.radioapps.R
import com.allavia.radioapps.font.FontAwesomeManager
import com.allavia.radioapps.media.ExoPlayerService
import com.allavia.radioapps.media.PlayerStatus
import com.allavia.radioapps.media.TrackData
import com.allavia.radioapps.service.RadioServiceManager
import com.allavia.radioapps.ui.general.Messages
import com.allavia.radioapps.ui.general.NavigationFragment

/**
 * Base class for media player pages
 */
open class MediaPlayerFragment : NavigationFragment() {

    private lateinit var playButton: ImageButton
    private lateinit var debugButton: Button

    /**
     * Compared with the service's uri in setState; while null, setState skips that check and
     * togglePlay shows an error instead of playing.
     */
    var url: String? = null
    private var playState : PlayState? = null
    private var mediaPlayerService: ExoPlayerService? = null
    /**
     * Becomes true only once the activity's service is found; while false, togglePlay retries the
     * binding first.
     */
    private var isBoundToService = false
    var currentPosition = 0
    val activePosition: Double
        get() {
            if (isFiniteStream()) {
            }
            return 0.0
        }

    enum class PlayState {
        unset, stopped, playing, failed, connecting
    }

    open fun isFiniteStream(): Boolean = false

    override fun getTitle(): String {
        return ""
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Must be assigned before setState runs, because setState reads playButton directly.
        playButton = view.findViewById(R.id.media_play_button)
        playButton.setOnClickListener { togglePlay() }
        playButton.background = null
        debugButton = view.findViewById(R.id.media_debug_button)
        debugButton.setOnClickListener { debugTapped() }

        /*
         If the activity is already bound to the service (eg back navigation) then pull in the current values
         */
        pullInServiceBindings()
        // Other falls to the else branch of setState, so the button starts as a green play icon
        // until an observer delivers a real status.
        setState(PlayerStatus.other)
    }

    private fun debugTapped() {
    }

    open fun setTrackData(data: TrackData) {
    }

    fun getButtonBorder(): Drawable {
        val serviceManager = RadioServiceManager.shared
        val shape = GradientDrawable()
        shape.shape = GradientDrawable.OVAL
        shape.setStroke(5, serviceManager.barColor)
        return shape
    }

    private fun pullInServiceBindings() {
        if (activity is MainActivity) {
            this.mediaPlayerService = (activity as MainActivity).exoPlayerService
            if (this.mediaPlayerService != null) {
                this.isBoundToService = true
                // Observers are tied to this fragment's view, so updates stop when the view is
                // destroyed and a new view adds its own.
                this.mediaPlayerService?.playerStatusLiveData?.observe(viewLifecycleOwner, Observer {
                    setState(it)
                })
                this.mediaPlayerService?.trackLiveData?.observe(viewLifecycleOwner, Observer {
                    // A null track becomes an empty TrackData, so setTrackData never receives
                    // null.
                    setTrackData(it ?: TrackData())
                })
            } else {
                //Assume it hasn't loaded yet
                setState(PlayerStatus.other)
            }
        }
    }

    private fun setState(inputStatus: PlayerStatus) {
        var status = inputStatus

        // Another stream is loaded in the service, so show this one as paused
        val url = this.url
        // If the service holds a different stream, or no service exists (its uri is then null),
        // the status is forced to paused, which shows the play icon even while another stream is
        // playing.
        if (url != null && mediaPlayerService?.uri != Uri.parse(url)) {
            status = PlayerStatus.paused
        }

        val resource : Int
        val colour : Int
        val animation: Animation?

        resource = when (status) {
            PlayerStatus.error -> {
                colour = R.color.red
                animation = null
                R.string.fa_exclamation_circle
            }
            PlayerStatus.playing -> {
                colour = R.color.green
                animation = null
                R.string.fa_pause_circle
            }
            PlayerStatus.connecting -> {
                colour = R.color.green
                // Turns a full circle about the button's centre every 2000 ms, forever, at
                // constant speed, so the spinner glyph rotates evenly while connecting.
                animation = RotateAnimation(
                    // fromDegrees
                    0f,
                    // toDegrees
                    360f,
                    // pivot point
                    Animation.RELATIVE_TO_SELF, 0.5f,
                    // pivot point
                    Animation.RELATIVE_TO_SELF, 0.5f)
                animation.duration = 2000
                animation.repeatCount = Animation.INFINITE
                animation.interpolator = LinearInterpolator()
                R.string.fa_spinner
            }
            else -> {
                colour = R.color.green
                animation = null
                R.string.fa_play_circle
            }
        }

        // Clearing first stops a spin left over from connecting when the status moves on.
        playButton.clearAnimation()
        animation?.let {
            playButton.startAnimation(animation)
        }
        // With no context the fragment is detached and the icon is left unchanged.
        context?.let {
            playButton.setImageDrawable(FontAwesomeManager.image(it, getString(resource), 90, it.getColor(colour)))
        }
        this.playState = playState
    }

    private fun showInactive() {
        val builder = AlertDialog.Builder(this.activity)
        builder.setTitle(R.string.app_disabled_title)
        builder.setMessage(R.string.app_disabled_message)
        builder.setNegativeButton(R.string.cancel, null)

        val alert = builder.create()
        alert.show()
    }

    fun skip(seconds: Int) {
        if (isFiniteStream()) {
        }
    }

    fun seek(location: Double) {
        if (isFiniteStream()) {
        }
    }

    private fun togglePlay() {

        if(this.url == null){
            Messages.showError(R.string.station_info_unavailable)
            return
        }

        if (! RadioServiceManager.shared.isActive) {
            showInactive()
            return
        }

        // Stays other unless an exception is caught, so the icon resets to play here and the
        // status observer then shows the real state.
        var status = PlayerStatus.other

        try {

            // The service may not have existed when the view was created, so binding is attempted
            // again on each tap until it succeeds.
            if(!isBoundToService) {
                pullInServiceBindings()
            }

            if (isBoundToService) {

                // These returns leave togglePlay entirely, skipping setState below, when the
                // service, station info or stream URL is missing.
                val service = this.mediaPlayerService ?: return
                val station = RadioServiceManager.shared.stationInfo ?: return
                val streamUrlString = station.streamURL
                val newURL = Uri.parse(streamUrlString ?: return)

                // Pauses only when this exact stream is playing; paused, error or a different
                // stream all lead to play(newURL), so a tap switches stations.
                if (service.playerStatusLiveData.value == PlayerStatus.playing && service.uri == newURL) {
                    service.pause()
                    // An empty TrackData clears the shown track details after pausing.
                    setTrackData(TrackData())
                } else {
                    service.play(newURL)
                }
                
            }

        }catch(e: Exception) {
            // Error makes setState show the red exclamation icon.
            status = PlayerStatus.error
            Messages.showError(e.localizedMessage?: "Unable to initialise stream")
        }


        setState(status)
    }
}
