/*
 * Sets up the process before any screen: shared preferences are initialised, then station defaults
 * and user data are loaded from the stored "data" and "user" entries, with fresh default objects
 * when nothing loads. Both are wrapped in a BasicRadioService and registered with
 * RadioServiceManager, which the activity reads through RadioServiceManager.shared.
 */
package com.allavia.radioapps

import android.content.res.Configuration
import android.view.WindowManager

import com.allavia.radioapps.model.StationData
import com.allavia.radioapps.model.UserData
import com.allavia.radioapps.service.BasicRadioService
import com.allavia.radioapps.service.RadioServiceManager
import com.allavia.radioapps.ui.general.AppPreferences
import com.allavia.radioapps.ui.general.LocalApplication

class MainApplication : LocalApplication() {
    companion object {
        var disableCrashlyticsKey = "disableCrashlytics"
    }

    /**
     * Caps the font scale at 1.0; with scale 1.3 and density 2.0, scale becomes 1.0 and
     * scaledDensity 2.0, so sp and dp sizes match. Scales at or below 1.0 are left alone.
     */
    fun adjustFontScale(configuration: Configuration) {
        if (configuration.fontScale > 1.0) {
            configuration.fontScale = 1.0f
            val metrics = resources.displayMetrics
            val wm = getSystemService(WINDOW_SERVICE) as WindowManager
            wm.defaultDisplay.getMetrics(metrics)
            metrics.scaledDensity = configuration.fontScale * metrics.density
            baseContext.resources.updateConfiguration(configuration, metrics)
        }
    }

    override fun onCreate() {
        super.onCreate()
        // Initialize shared preference
        AppPreferences.initialise(this)

        // When LocalApplication.context is null no radio service is registered.
        LocalApplication.context?.let { context ->
            val defaultsValue = StationData.load(context, "data", StationData::class.java)
            val defaultsModel = defaultsValue ?: StationData()

            val userDataValue = StationData.load(context, "user", UserData::class.java)
            val userData = userDataValue ?: UserData()

            val radioService = BasicRadioService(defaultsModel, userData)

            RadioServiceManager.initialise(radioService)
        }
    }
}
