/*
 * Plays the station's stream end to end. start registers, in order, an audio/mpeg decoder and the
 * ExoPlayerService that bindService returns, points the bundled data at a local StationServer, and
 * starts MainActivity. The player reads the stream on background threads. Tests therefore poll the
 * service's playerStatusLiveData with TestHost.waitFor, which advances the main looper between
 * short real sleeps, instead of asserting straight after a click.
 */
package com.allavia.radioapps

import android.app.NotificationManager
import android.content.Context
import android.widget.ImageButton
import android.widget.TextView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

import com.allavia.radioapps.media.ExoPlayerService
import com.allavia.radioapps.media.PlayerStatus

@RunWith(RobolectricTestRunner::class)
class PlaybackTest {
    private val server = TestHost.server()

    @After
    fun stop() = server.close()

    private fun start(edit: (String) -> String = { it }): Pair<MainActivity, ExoPlayerService> {
        TestHost.registerDecoder()
        val service = TestHost.registerPlayerService()
        TestHost.useStation(server, edit)
        return TestHost.startActivity() to service
    }

    private fun status(service: ExoPlayerService) = service.playerStatusLiveData.value

    @Test
    fun playButtonPlaysAndPausesTheStream() {
        val (activity, service) = start()
        val button = activity.findViewById<ImageButton>(R.id.media_play_button)

        // The page shows the spinner for connecting only when the service already names the stream.
        val published = mutableListOf<Pair<PlayerStatus, String?>>()
        // Each status is stored with the service's uri at the moment it is published, so the test
        // can see which stream was named while connecting.
        service.playerStatusLiveData.observeForever { published.add(it to service.uri?.toString()) }
        val stream = "http://localhost:${server.port}/stream"

        button.performClick()
        TestHost.waitFor("playing") { status(service) == PlayerStatus.playing }
        // The first status published is connecting, and by then the uri is already the stream's.
        assertEquals(PlayerStatus.connecting to stream, published.first())
        assertEquals(PlayerStatus.playing, activity.playerStatusLiveData.value)

        button.performClick()
        TestHost.waitFor("paused") { status(service) == PlayerStatus.paused }
        assertEquals(PlayerStatus.paused, activity.playerStatusLiveData.value)
    }

    @Test
    fun nowPlayingShowsTheStreamTitle() {
        val (activity, _) = start()
        activity.findViewById<ImageButton>(R.id.media_play_button).performClick()
        val title = activity.findViewById<TextView>(R.id.listen_playing_now_title)
        // server.streamTitle is the title the server writes into the stream's ICY metadata, so the
        // page can show it only after reading the stream.
        TestHost.waitFor("the stream title") { title.text.toString() == server.streamTitle }
    }

    @Test
    fun playingPostsTheMediaNotificationAndItsStopEndsTheService() {
        val (activity, service) = start()
        activity.findViewById<ImageButton>(R.id.media_play_button).performClick()
        TestHost.waitFor("playing") { status(service) == PlayerStatus.playing }
        val notifications = shadowOf(activity.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        // Waited for on its own rather than assumed to exist once the status is playing.
        TestHost.waitFor("the notification") { notifications.allNotifications.isNotEmpty() }
        val notification = notifications.allNotifications.single()
        // While playing, exactly one notification is posted, with Pause then Stop.
        assertEquals(listOf("Pause", "Stop"), notification.actions.map { it.title.toString() })
        assertNotNull(shadowOf(service).lastForegroundNotification)

        // last() is the Stop action; sending its PendingIntent must move the service to cancelled
        // and make it stop itself.
        notification.actions.last().actionIntent.send()
        TestHost.waitFor("cancelled") { status(service) == PlayerStatus.cancelled }
        assertTrue(shadowOf(service).isStoppedBySelf)
    }

    @Test
    fun anUnreachableStreamShowsTheErrorStatus() {
        // The changed station number and the /missing path give a stream URL that the server
        // answers with 404.
        val (activity, service) = start { it.replace("\"1\"", "\"2\"").replace("/stream", "/missing") }
        val published = mutableListOf<PlayerStatus>()
        // Every status is kept, so the error is caught even if a later status replaces it before
        // the poll.
        service.playerStatusLiveData.observeForever { published.add(it) }
        activity.findViewById<ImageButton>(R.id.media_play_button).performClick()
        TestHost.waitFor("the error") { PlayerStatus.error in published }
    }

    @Test
    fun playNeedsAStreamAndAnActiveStation() {
        // Empties the streams list and moves its old entries under an unused key x, which keeps
        // the JSON valid.
        val (activity, _) = start { it.replace("\"1\"", "\"2\"").replace("\"streams\": [", "\"streams\": [], \"x\": [") }
        activity.findViewById<ImageButton>(R.id.media_play_button).performClick()
        assertEquals(activity.getString(R.string.station_info_unavailable), ShadowToast.getTextOfLatestToast())

        // A second start in the same test registers another service and replaces the station with
        // an inactive one.
        val (inactive, _) = start { it.replace("\"1\"", "\"2\"").replace("\"active\": true", "\"active\": false") }
        inactive.findViewById<ImageButton>(R.id.media_play_button).performClick()
        val dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog())
        assertEquals(inactive.getString(R.string.app_disabled_title), dialog.title)
    }
}
