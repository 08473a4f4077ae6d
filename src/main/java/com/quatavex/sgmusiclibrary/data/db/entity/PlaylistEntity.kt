package com.quatavex.sgmusiclibrary.data.db.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

/** An .m3u / .m3u8 file; [entries] holds its entries' file names, one a line, in the file's order. */
@Entity(tableName = "playlists")
data class PlaylistEntity(
    @PrimaryKey val uri: String,
    val name: String,
    val entries: String,
)
