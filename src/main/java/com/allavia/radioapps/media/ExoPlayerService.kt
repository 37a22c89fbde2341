/*
 * Plays one HTTP audio stream inside a lifecycle service that can be bound or started, and reports
 * its progress through LiveData. onCreate connects a single ExoPlayer to a
 * PlayerNotificationManager and to a MediaSessionCompat through MediaSessionConnector, so the
 * notification, media buttons and clients all drive the same player. Clients bind to receive
 * AudioServiceBinder and then call play with a stream Uri. Player events come back as PlayerStatus
 * values and ICY track titles. An ongoing notification moves the service to the foreground, and
 * cancelling that notification publishes cancelled and stops the service.
 */
package com.allavia.radioapps.media

import android.app.Notification
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Binder
import android.os.Bundle
import android.os.IBinder
import android.support.v4.media.MediaDescriptionCompat
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaSessionCompat
import androidx.core.graphics.drawable.DrawableCompat
import androidx.lifecycle.LifecycleService
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.google.android.exoplayer2.C.CONTENT_TYPE_MUSIC
import com.google.android.exoplayer2.C.USAGE_MEDIA
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.PlaybackException
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.audio.AudioAttributes.Builder
import com.google.android.exoplayer2.ext.mediasession.MediaSessionConnector
import com.google.android.exoplayer2.ext.mediasession.TimelineQueueNavigator
import com.google.android.exoplayer2.metadata.Metadata
import com.google.android.exoplayer2.metadata.icy.IcyInfo
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.ui.PlayerNotificationManager
import com.google.android.exoplayer2.ui.PlayerNotificationManager.BitmapCallback
import com.google.android.exoplayer2.ui.PlayerNotificationManager.MediaDescriptionAdapter
import com.google.android.exoplayer2.ui.PlayerNotificationManager.NotificationListener
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource
import com.google.android.exoplayer2.util.Util
import com.allavia.radioapps.MainActivity
import com.allavia.radioapps.R
import com.allavia.radioapps.service.RadioServiceManager

class ExoPlayerService : LifecycleService() {

    /**
     * Built in onCreate and released in onDestroy, so a method that touches it before onCreate
     * throws UninitializedPropertyAccessException.
     */
    private lateinit var exoPlayer: SimpleExoPlayer
    private var playerNotificationManager: PlayerNotificationManager? = null
    private var mediaSession: MediaSessionCompat? = null
    private var mediaSessionConnector: MediaSessionConnector? = null
    /**
     * Written only from player and notification callbacks, which run on the main thread, so
     * setting value directly is allowed.
     */
    private val _playerStatusLiveData = MutableLiveData<PlayerStatus>()
    val playerStatusLiveData: LiveData<PlayerStatus>
        get() = _playerStatusLiveData
    /**
     * Remembers the last Uri handed to play. It stays null until play runs and is never cleared
     * afterwards.
     */
    var uri: Uri? = null
        private set
    /**
     * Holds the latest ICY stream title. It stays unset until the stream sends metadata.
     */
    private val _trackLiveData = MutableLiveData<TrackData?>()
    val trackLiveData: LiveData<TrackData?>
        get() = _trackLiveData

    override fun onCreate() {
        super.onCreate()
        exoPlayer =
            SimpleExoPlayer.Builder(this).setTrackSelector(DefaultTrackSelector(this)).build()
        val audioAttributes =
            Builder().setUsage(USAGE_MEDIA).setContentType(CONTENT_TYPE_MUSIC).build()
        // The true flag lets ExoPlayer request and give up audio focus on its own, pausing or
        // ducking when another app takes focus.
        exoPlayer.setAudioAttributes(audioAttributes, true)
        exoPlayer.addListener(object : Player.Listener {
            override fun onMetadata(metadata: Metadata) {
                // A single Metadata batch can carry several entries. Each IcyInfo overwrites the
                // value, so the last one in the batch wins.
                for (idx in 0 until metadata.length()) {
                    val entry = metadata[idx]
                    if (entry is IcyInfo) {
                        // A null ICY title becomes an empty string, so observers get an empty
                        // title rather than null.
                        _trackLiveData.value = TrackData(entry.title ?: "")
                    }
                }
            }
        })

        // Notification id 1 is reused by onNotificationPosted for startForeground, which keeps the
        // foreground notification and the player notification the same.
        playerNotificationManager = PlayerNotificationManager.Builder(
            applicationContext,
            1,
            "playback_channel"
        ).setChannelNameResourceId(R.string.appName)
            .setChannelDescriptionResourceId(R.string.appName)
            .setMediaDescriptionAdapter(object : MediaDescriptionAdapter {
                override fun getCurrentContentTitle(player: Player): String {
                    return applicationContext.getString(R.string.appName)
                }

                override fun createCurrentContentIntent(player: Player): PendingIntent? {
                    return PendingIntent.getActivity(
                        applicationContext, 0,
                        Intent(applicationContext, MainActivity::class.java),
                        PendingIntent.FLAG_UPDATE_CURRENT
                    )
                }

                // Returns a single space rather than null, so the text row of the notification
                // stays present but blank.
                override fun getCurrentContentText(player: Player): String? {
                    return " "
                }

                // Returns the bitmap synchronously and never uses the callback, so the launcher
                // icon is shown every time.
                override fun getCurrentLargeIcon(
                    player: Player,
                    callback: BitmapCallback
                ): Bitmap? {
                    return getBitmapFromDrawable(
                        applicationContext,
                        applicationContext.getDrawable(R.mipmap.ic_launcher)
                    )
                }

                override fun getCurrentSubText(player: Player): CharSequence? {
                    return " "
                }
            })
            .setNotificationListener(object : NotificationListener {
                // Runs whichever way the notification goes away, whether dismissed or stopped,
                // because dismissedByUser is not checked.
                override fun onNotificationCancelled(notificationId: Int, dismissedByUser: Boolean) {
                    _playerStatusLiveData.value = PlayerStatus.cancelled
                    stopSelf()
                }

                override fun onNotificationPosted(
                    notificationId: Int,
                    notification: Notification,
                    ongoing: Boolean
                ) {
                    // Ongoing means the player is active, so the service is made foreground.
                    // Otherwise it leaves the foreground and passes false, which keeps the paused
                    // notification visible.
                    if (ongoing) {
                        startForeground(notificationId, notification)
                    } else {
                        stopForeground(false)
                    }
                }
            })
            .build()
        // Next and previous are hidden because a live stream has one item. Stop stays available,
        // and using it removes the notification.
        playerNotificationManager?.run {
            setUseNextAction(false)
            setUsePreviousAction(false)
            setUseStopAction(true)
            setPlayer(exoPlayer)
        }

        mediaSession = MediaSessionCompat(applicationContext, "radio_audio").apply {
            isActive = true
        }
        mediaSession?.apply {
            // Gives the notification the session token so the system media controls and lock
            // screen are tied to this session.
            playerNotificationManager?.setMediaSessionToken(sessionToken)

            exoPlayer.addListener(PlayerEventListener())

            mediaSessionConnector = MediaSessionConnector(this).also {
                // Provides the description the session publishes for the current item. It is built
                // from the station info held by RadioServiceManager, not from stream metadata.
                it.setQueueNavigator(object : TimelineQueueNavigator(it.mediaSession) {
                    override fun getMediaDescription(
                        player: Player,
                        windowIndex: Int
                    ): MediaDescriptionCompat {
                        // Falls back to "radioapp" when no station info has been set.
                        val stationName =
                            RadioServiceManager.shared.stationInfo?.stationName ?: "radioapp"
                        val extras = Bundle().apply {
                            putString(MediaMetadataCompat.METADATA_KEY_ARTIST, " ")
                            putString(MediaMetadataCompat.METADATA_KEY_TITLE, stationName)
                        }
                        return MediaDescriptionCompat.Builder()
                            .setTitle(stationName)
                            .setSubtitle("")
                            .setExtras(extras)
                            .build()
                    }
                })
                it.setPlayer(exoPlayer)
            }
        }
    }

    /**
     * Detaches the connector and the notification manager from the player before the player is
     * released.
     */
    override fun onDestroy() {
        mediaSession?.apply {
            release()
        }
        mediaSessionConnector?.apply {
            setPlayer(null)
        }
        playerNotificationManager?.apply {
            setPlayer(null)
        }
        exoPlayer.apply {
            release()
        }
        super.onDestroy()
    }

    /**
     * Each bind returns a new binder, and every binder points back to this same service instance.
     */
    override fun onBind(intent: Intent): IBinder? {
        super.onBind(intent)
        handleIntent(intent)
        return AudioServiceBinder()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        handleIntent(intent)
        return super.onStartCommand(intent, flags, startId)
    }

    private fun handleIntent(intent: Intent?) {
        if (intent == null) {
            return
        }
        val streamURL =
            RadioServiceManager.shared.stationInfo?.streamURL ?: return
    }

    /**
     * Prepares a new progressive source for every call, which replaces any stream already playing.
     * Status goes to connecting at once, and PlayerEventListener later moves it on.
     */
    fun play(uri: Uri) {
        val dataSourceFactory =
            Util.getUserAgent(applicationContext, "com.allavia.lifecareradio")
                .let { DefaultHttpDataSource.Factory().setUserAgent(it) }
        this.uri = uri
        _playerStatusLiveData.value = PlayerStatus.connecting
        val mediaSource: MediaSource =
            ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(MediaItem.fromUri(uri))
        exoPlayer.prepare(mediaSource)
        // Starting with playWhenReady true means readiness reports playing rather than paused.
        exoPlayer.playWhenReady = true
    }

    /**
     * Only flips playWhenReady, so it has no effect until play has prepared a source.
     */
    fun resume() {
        exoPlayer.playWhenReady = true
    }

    fun pause() {
        exoPlayer.playWhenReady = false
    }

    /**
     * Hands bound clients the service, so they can call play, pause and resume, and the raw player
     * as well.
     */
    inner class AudioServiceBinder : Binder() {
        val service: ExoPlayerService
            get() = this@ExoPlayerService

        val exoPlayer: SimpleExoPlayer
            get() = this@ExoPlayerService.exoPlayer
    }

    private inner class PlayerEventListener : Player.Listener {
        override fun onPlayerError(error: PlaybackException) {
            _playerStatusLiveData.value = PlayerStatus.error
        }

        /**
         * Maps player states to statuses: READY becomes playing or paused depending on
         * playWhenReady, ENDED becomes ended, and IDLE or BUFFERING become other. For example,
         * after play the status runs connecting, then other while buffering, then playing.
         */
        override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
            if (playbackState == Player.STATE_READY) {
                if (exoPlayer.playWhenReady) {
                    _playerStatusLiveData.value = PlayerStatus.playing
                } else {
                    _playerStatusLiveData.value = PlayerStatus.paused
                }
            } else if (playbackState == Player.STATE_ENDED) {
                _playerStatusLiveData.value = PlayerStatus.ended
            } else {
                _playerStatusLiveData.value = PlayerStatus.other
            }
        }
    }

    /**
     * Draws the drawable at its intrinsic size onto a new ARGB_8888 bitmap, so a 48×48 icon gives
     * a 48×48 bitmap. A null drawable returns null.
     */
    private fun getBitmapFromDrawable(context: Context?, drawable: Drawable?): Bitmap? {
        if (drawable != null) {
            // Mutating the wrapped copy keeps the bounds change from affecting other users of the
            // same cached drawable.
            val mutableDrawable =
                DrawableCompat.wrap(drawable).mutate()
            val bitmap = Bitmap.createBitmap(
                mutableDrawable.intrinsicWidth,
                mutableDrawable.intrinsicHeight, Bitmap.Config.ARGB_8888
            )
            val canvas = Canvas(bitmap)
            mutableDrawable.setBounds(0, 0, canvas.width, canvas.height)
            mutableDrawable.draw(canvas)
            return bitmap
        }
        return null
    }

    companion object {
        /**
         * Builds the service intent with the current station name under the "name" extra, or an
         * empty string when no station is set.
         */
        fun newIntent(context: Context): Intent {
            return Intent(context, ExoPlayerService::class.java).also {
                val stationName =
                    RadioServiceManager.shared.stationInfo?.stationName ?: ""
                it.putExtra("name", stationName)
            }
        }
    }
}
