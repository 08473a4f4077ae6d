/*
 * Holds shared pieces of the library screens: the tab enum, small text helpers, a favourite heart
 * button and two track rows. TrackRow and RemoteTrackRow both hand their content to the private
 * TrackRowLayout. That layout draws a clickable row with an ellipsized title, an optional subtitle
 * line, and whatever trailing buttons the caller passes. The two rows differ only in how they
 * build the subtitle and which buttons follow it. Clicks and long presses go straight to the
 * caller's lambdas, so the rows hold no state of their own.
 */
package com.quatavex.sgmusiclibrary.ui.screens

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material.icons.filled.Info
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.quatavex.sgmusiclibrary.data.db.dao.TrackWithNames
import com.quatavex.sgmusiclibrary.remote.RemoteTrack

/** The library's tabs, in LibraryScreen's TABS order. */
enum class LibraryTab { ALL, ARTISTS, ALBUMS, GENRE, YEAR }

@Composable
fun ConfirmButtonLabel() = Text("Confirm")

/**
 * A top app bar with only a title, and no navigation or action icons.
 */
@Composable
fun LibraryTopBar(title: String) = TopAppBar(title = { Text(title) })

/** Heart: filled in the theme's primary colour for a favourite, an outline otherwise. */
@Composable
fun FavouriteIconButton(isFavourite: Boolean, onClick: () -> Unit) {
    IconButton(onClick = onClick) {
        Icon(
            if (isFavourite) Icons.Filled.Favorite else Icons.Filled.FavoriteBorder,
            contentDescription = if (isFavourite) "Remove from favourites" else "Add to favourites",
            tint = if (isFavourite) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}

/**
 * This is the shared row body. Padding is set on the start side only, so trailing buttons sit
 * against the end edge.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun TrackRowLayout(
    title: String,
    subtitle: String,
    onClick: () -> Unit,
    onLongClick: () -> Unit,
    trailing: @Composable () -> Unit,
) {
    Row(
        Modifier.fillMaxWidth().combinedClickable(onClick = onClick, onLongClick = onLongClick)
            .padding(start = 16.dp, top = 4.dp, bottom = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) gives the text column all the width the trailing buttons leave, so long
        // titles ellipsize instead of pushing the buttons off screen.
        Column(Modifier.weight(1f)) {
            Text(title, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // An empty subtitle drops the second line, so the row becomes a single line rather
            // than showing a blank one.
            if (subtitle.isNotEmpty()) {
                Text(subtitle, style = MaterialTheme.typography.bodySmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
        }
        trailing()
    }
}

/** A library track: title, "artist — album", and a heart (or an info button where one is given). */
@Composable
fun TrackRow(
    track: TrackWithNames,
    onClick: () -> Unit,
    onLongClick: () -> Unit,
    onToggleFavourite: (() -> Unit)? = null,
    onInfoClick: (() -> Unit)? = null,
) {
    // A null artist or album is dropped before joining: a track with only an album shows just the
    // album, and one with neither has an empty subtitle and a single line.
    TrackRowLayout(track.title, listOfNotNull(track.artist, track.album).joinToString(" — "), onClick, onLongClick) {
        // When both callbacks are given, both buttons appear with the heart first; when both are
        // null, there are no trailing buttons.
        onToggleFavourite?.let { FavouriteIconButton(track.isFavourite, it) }
        onInfoClick?.let { IconButton(onClick = it) { Icon(Icons.Filled.Info, contentDescription = "Actions") } }
    }
}

/** A remote track: title, artist, and a heart that toggles its favourite. */
@Composable
fun RemoteTrackRow(
    track: RemoteTrack,
    isFavourite: Boolean,
    onPlay: () -> Unit,
    onToggleFavourite: () -> Unit,
    onLongPress: () -> Unit,
) {
    // A missing artist becomes the empty string, which TrackRowLayout treats as no subtitle.
    TrackRowLayout(track.title, track.artist ?: "", onPlay, onLongPress) {
        FavouriteIconButton(isFavourite, onToggleFavourite)
    }
}
