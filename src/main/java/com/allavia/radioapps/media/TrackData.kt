/*
 * Holds a track's title and artist, each defaulting to an empty string.
 */
package com.allavia.radioapps.media

data class TrackData(val title: String = "", val artist: String = "")
