package com.quatavex.sgmusiclibrary.data.db.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

/** A desktop paired over the relay; [sharedToken] authenticates its sessions. */
@Entity(tableName = "paired_devices")
data class PairedDeviceEntity(
    @PrimaryKey val peerDeviceUuid: String,
    val displayName: String,
    val sharedToken: String,
    val pairedAt: Long,
)
