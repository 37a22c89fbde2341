package com.allavia.radioapps.media

enum class PlayerStatus {
    connecting, playing, paused, ended, other, error, cancelled
}
