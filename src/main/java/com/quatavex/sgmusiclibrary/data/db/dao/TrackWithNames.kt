package com.quatavex.sgmusiclibrary.data.db.dao

/** A library track as the screens show it: its names, its file and its favourite flag. */
data class TrackWithNames(
    val id: Long,
    val uri: String,
    val fileName: String,
    val title: String,
    val artist: String?,
    val album: String?,
    val genre: String?,
    val year: String?,
    val durationMs: Long,
    val isFavourite: Boolean,
)
