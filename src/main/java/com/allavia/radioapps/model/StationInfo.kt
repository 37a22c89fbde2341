/*
 * Holds one stream entry of a station; setters are internal, so code outside the module can only
 * read these fields.
 */
package com.allavia.radioapps.model

class StationInfo {
    var substationId:Int = 0
        internal set
    var stationName: String? = null
        internal set
    var streamURL: String? = null
        internal set
    var email: String? = null
        internal set
    var twitterURL: String? = null
        internal set
}
