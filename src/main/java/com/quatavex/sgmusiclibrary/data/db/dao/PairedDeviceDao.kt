package com.quatavex.sgmusiclibrary.data.db.dao

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Upsert
import com.quatavex.sgmusiclibrary.data.db.entity.PairedDeviceEntity
import kotlinx.coroutines.flow.Flow

@Dao
interface PairedDeviceDao {
    @Query("SELECT * FROM paired_devices ORDER BY pairedAt")
    fun observeAll(): Flow<List<PairedDeviceEntity>>

    @Query("SELECT * FROM paired_devices ORDER BY pairedAt")
    suspend fun getAll(): List<PairedDeviceEntity>

    @Query("SELECT * FROM paired_devices WHERE peerDeviceUuid = :uuid")
    suspend fun getByUuid(uuid: String): PairedDeviceEntity?

    @Upsert
    suspend fun upsert(device: PairedDeviceEntity)

    @Query("DELETE FROM paired_devices WHERE peerDeviceUuid = :uuid")
    suspend fun delete(uuid: String)
}
