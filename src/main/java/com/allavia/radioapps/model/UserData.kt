package com.allavia.radioapps.model

/**
 * The app's own settings (assets/json/user.json): where the station's server is, and the code
 * that makes the app reload the station's data.
 */
class UserData {
    var serverURL: String? = null
    var secret: String? = null
}
