package com.allavia.radioapps

import android.content.ComponentName
import android.content.ServiceConnection
import android.os.IBinder
import androidx.lifecycle.Observer

import com.allavia.radioapps.media.ExoPlayerService

/**
 * Hands the bound [ExoPlayerService] to [activity] and forwards the service's player status into
 * the activity's own status.
 */
class MainActivityConnection(private val activity: MainActivity) : ServiceConnection {
    override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
        val service = (binder as? ExoPlayerService.AudioServiceBinder)?.service ?: return
        activity.exoPlayerService = service
        service.playerStatusLiveData.observe(activity, Observer {
            activity._playerStatusLiveData.value = it
        })
    }

    override fun onServiceDisconnected(name: ComponentName?) {
        activity.exoPlayerService?.playerStatusLiveData?.removeObservers(activity)
        activity.exoPlayerService = null
        activity.isServiceBound = false
    }
}
