package com.allavia.radioapps

import android.content.ComponentName
import android.content.Intent
import android.media.MediaFormat
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.google.android.exoplayer2.mediacodec.MediaCodecUtil
import java.io.ByteArrayInputStream
import java.nio.file.Paths
import java.time.Duration
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodecList
import server.StationServer

import com.allavia.radioapps.media.ExoPlayerService
import com.allavia.radioapps.model.StationData
import com.allavia.radioapps.model.UserData
import com.allavia.radioapps.service.BasicRadioService
import com.allavia.radioapps.service.RadioServiceManager

/** What the OS and the device give the app: the bound player service and an audio decoder. */
object TestHost {
    val app get() = RuntimeEnvironment.getApplication()

    /** The station server stand-in on a free port. */
    fun server() = StationServer(0, Paths.get("stubs"))

    /** The bundled station, with its server (and the URLs that name it) at [server]. */
    fun useStation(server: StationServer, edit: (String) -> String = { it }) {
        val base = "http://localhost:${server.port}"
        val json = app.assets.open("json/data.json").use { String(it.readBytes()) }
        val data = StationData.load(ByteArrayInputStream(edit(json.replace("http://localhost:8080", base)).toByteArray()),
            StationData::class.java)!!
        val user = StationData.load(app, "user", UserData::class.java)!!
        user.serverURL = base
        RadioServiceManager.initialise(BasicRadioService(data, user))
    }

    /** Registers the service that bindService hands out, as the OS would; returns it. */
    fun registerPlayerService(): ExoPlayerService {
        val intent = Intent(app, ExoPlayerService::class.java)
        val service = Robolectric.setupService(ExoPlayerService::class.java)
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName(app, ExoPlayerService::class.java), service.onBind(intent))
        return service
    }

    /** A stand-in MP3 decoder that turns every input buffer into one frame of silence. */
    fun registerDecoder() {
        MediaCodecUtil.clearDecoderInfoCache()
        ShadowMediaCodec.addDecoder("stand-in.mp3.decoder", ShadowMediaCodec.CodecConfig(10_000, 10_000) { input, output ->
            val any = input.hasRemaining()
            input.position(input.limit())
            if (any) output.put(ByteArray(1152 * 4))
        })
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder()
            .setName("stand-in.mp3.decoder").setIsEncoder(false)
            .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                .setMediaFormat(MediaFormat.createAudioFormat("audio/mpeg", 44100, 2)).build())
            .build())
    }

    fun startActivity(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    /** Runs the main looper on a fake clock (background threads in real time) until [done]. */
    fun waitFor(what: String, done: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (!done() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            Thread.sleep(2)
        }
        assertTrue("timed out waiting for $what", done())
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))

    fun tap(activity: MainActivity, id: Int) {
        assertTrue(activity.findViewById<View>(id).performClick())
        idle()
    }

    /** The rows of a form page. */
    inline fun <reified T> rows(page: Fragment): List<T> {
        val layout = page.view!!.findViewById<ViewGroup>(R.id.object_layout)
        return (0 until layout.childCount).map { layout.getChildAt(it) }.filterIsInstance<T>()
    }

    /** The shown views under [view], itself first, in layout order. */
    fun shownViews(view: View): List<View> = when {
        !view.isShown -> emptyList()
        view is ViewGroup -> listOf(view) + (0 until view.childCount).flatMap { shownViews(view.getChildAt(it)) }
        else -> listOf(view)
    }

    /** The texts on screen, in layout order. */
    fun visibleTexts(view: View) =
        shownViews(view).filterIsInstance<TextView>().map { it.text.toString() }.filter { it.isNotBlank() }
}
