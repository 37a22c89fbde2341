package com.allavia.radioapps.ui.general

import android.app.Application
import android.content.Context

/**
 * Application base that keeps the application context for code that has no other way to reach it.
 */
open class LocalApplication : Application() {
    companion object {
        var context: Context? = null
    }

    override fun onCreate() {
        super.onCreate()
        context = this
    }
}
