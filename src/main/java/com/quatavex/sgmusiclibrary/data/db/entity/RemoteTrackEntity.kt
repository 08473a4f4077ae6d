package com.quatavex.sgmusiclibrary.data.db.entity

import androidx.room.Entity

/** A paired desktop's track, cached so the queue and players show its names after a restart. */
@Entity(tableName = "remote_tracks", primaryKeys = ["peerUuid", "id"])
data class RemoteTrackEntity(
    val peerUuid: String,
    val id: String,
    val title: String,
    val artist: String?,
    val album: String?,
    val durationMs: Long,
)

/** A remote track marked as a favourite, by its id. */
@Entity(tableName = "remote_favourites", primaryKeys = ["id"])
data class RemoteFavouriteEntity(val id: String)
