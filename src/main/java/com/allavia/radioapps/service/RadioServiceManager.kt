package com.allavia.radioapps.service

/**
 * Holds the app's one [RadioService].
 */
object RadioServiceManager {
    lateinit var shared: RadioService
        private set

    fun initialise(service: RadioService) {
        shared = service
    }
}
