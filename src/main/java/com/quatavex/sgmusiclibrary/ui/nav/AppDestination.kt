/*
 * Each tab pairs a navigation route string with the label and icon shown for it. Routes must stay
 * unique so that each tab leads to one destination.
 */
package com.quatavex.sgmusiclibrary.ui.nav

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.QueueMusic
import androidx.compose.material.icons.filled.Computer
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.LibraryMusic
import androidx.compose.material.icons.filled.PlayCircle
import androidx.compose.ui.graphics.vector.ImageVector

/** The bottom bar's tabs, in order. */
enum class AppDestination(val route: String, val label: String, val icon: ImageVector) {
    /**
     * As the first entry, Now Playing has ordinal 0 and is entries[0].
     */
    NOW_PLAYING("now_playing", "Now Playing", Icons.Filled.PlayCircle),
    LIBRARY("library", "Library", Icons.Filled.LibraryMusic),
    FAVOURITES("favourites", "Favourites", Icons.Filled.Favorite),
    PLAYLISTS("playlists", "Playlists", Icons.AutoMirrored.Filled.QueueMusic),
    REMOTE("remote", "Remote", Icons.Filled.Computer),
}
