package com.allavia.radioapps.service

import android.graphics.Color
import android.os.Handler
import android.os.Looper
import com.google.gson.Gson
import java.io.ByteArrayInputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

import com.allavia.radioapps.model.StationData
import com.allavia.radioapps.model.StationInfo
import com.allavia.radioapps.model.UserData
import com.allavia.radioapps.model.UserDetails

/**
 * The station from its bundled data, replaced by the data of the station's server
 * ([UserData.serverURL]) once that arrives. Network calls run on a background thread; their
 * results are handed on on the main thread.
 */
class BasicRadioService(private var data: StationData, private val userData: UserData) : RadioService {

    class ServiceError(val message: String)

    companion object {
        val noSubstation = ServiceError("Please select a feed.")
    }

    private val mainHandler = Handler(Looper.getMainLooper())

    override val foregroundColor: Int get() = color(data.foregroundColor, Color.BLACK)
    override val backgroundColor: Int get() = color(data.backgroundColor, Color.WHITE)
    override val barColor: Int get() = color(data.barColor, Color.DKGRAY)
    override val barIconColor: Int get() = color(data.barIconColor, Color.WHITE)

    override val stationInfo: StationInfo?
        get() = if (hasMultiStation()) activeSubStation else data.streams.firstOrNull()
    override val subStations: List<StationInfo> get() = data.streams
    override var activeSubStation: StationInfo? = null
    override val sponsor: StationData.Sponsor? get() = data.sponsor
    override val about: String? get() = data.about
    override val podcastURL: String? get() = data.podcastURL
    override val website: String? get() = data.website
    override val isActive: Boolean get() = data.active

    override var configuredFromRemoteData = false
        private set
    override var dataLoaded: (() -> Unit)? = null
    override var userDetails: UserDetails? = null

    init {
        fetchStationData()
    }

    override fun showContactTab(): Boolean {
        return data.showContactTab
    }

    override fun hasMultiStation(): Boolean {
        return data.hasMultiStation
    }

    override fun request(artist: String, track: String, message: String, callback: RadioService.Callback) {
        val user = userDetails ?: UserDetails()
        val body = Gson().toJson(mapOf(
            "deviceId" to user.deviceId,
            "userName" to user.userName,
            "userNickname" to user.userNickname,
            "userNumber" to user.userNumber,
            "artist" to artist,
            "track" to track,
            "message" to message
        ))
        inBackground({ call("POST", "${userData.serverURL}/stations/${data.stationNumber}/requests", body) },
            { callback.ok() },
            { callback.error(it) })
    }

    override fun applySecret(code: String): String? {
        if (code != userData.secret) return null
        fetchStationData()
        return "Reloading the station's data."
    }

    private fun fetchStationData() {
        inBackground({
            val bytes = call("GET", "${userData.serverURL}/stations/${data.stationNumber}", null)
            StationData.load(ByteArrayInputStream(bytes), StationData::class.java)
                ?: throw IOException("The station's data could not be read")
        }, { remote ->
            data = remote
            configuredFromRemoteData = true
            dataLoaded?.invoke()
        }, { System.err.println("Station data not loaded: ${it.message}") })
    }

    private fun <T> inBackground(work: () -> T, done: (T) -> Unit, failed: (ServiceError) -> Unit) {
        Thread {
            try {
                val result = work()
                mainHandler.post { done(result) }
            } catch (e: Exception) {
                mainHandler.post { failed(ServiceError("Unable to reach the station: ${e.message}")) }
            }
        }.start()
    }

    /** Sends one HTTP request and returns the whole body of a successful answer. */
    private fun call(method: String, url: String, body: String?): ByteArray {
        val connection = URL(url).openConnection() as HttpURLConnection
        try {
            connection.requestMethod = method
            connection.connectTimeout = 10000
            connection.readTimeout = 10000
            if (body != null) {
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json")
                connection.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
            }
            if (connection.responseCode !in 200..299) {
                throw IOException("the server answered ${connection.responseCode}")
            }
            return connection.inputStream.use { it.readBytes() }
        } finally {
            connection.disconnect()
        }
    }

    private fun color(value: String?, default: Int): Int {
        return if (value == null) default else Color.parseColor(value)
    }
}
