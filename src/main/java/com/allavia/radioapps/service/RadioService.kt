package com.allavia.radioapps.service

import com.allavia.radioapps.model.StationData
import com.allavia.radioapps.model.StationInfo
import com.allavia.radioapps.model.UserDetails

/**
 * The station as the app sees it: its look, its streams and pages, and the calls to its server.
 */
interface RadioService {
    interface Callback {
        fun ok()
        fun error(error: BasicRadioService.ServiceError)
    }

    val foregroundColor: Int
    val backgroundColor: Int
    val barColor: Int
    val barIconColor: Int

    val stationInfo: StationInfo?
    val subStations: List<StationInfo>
    var activeSubStation: StationInfo?
    val sponsor: StationData.Sponsor?
    val about: String?
    val podcastURL: String?
    val website: String?
    val isActive: Boolean

    val configuredFromRemoteData: Boolean
    /** Called on the main thread when the station's data has come from its server. */
    var dataLoaded: (() -> Unit)?
    var userDetails: UserDetails?

    fun showContactTab(): Boolean
    fun hasMultiStation(): Boolean
    fun request(artist: String, track: String, message: String, callback: Callback)
    /** Returns the message to show when [code] is a code the service acts on, else null. */
    fun applySecret(code: String): String?
}
