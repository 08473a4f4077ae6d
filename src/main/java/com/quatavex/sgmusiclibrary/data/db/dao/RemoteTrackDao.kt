package com.quatavex.sgmusiclibrary.data.db.dao

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Upsert
import com.quatavex.sgmusiclibrary.data.db.entity.RemoteTrackEntity
import kotlinx.coroutines.flow.Flow

@Dao
interface RemoteTrackDao {
    @Upsert
    suspend fun upsertAll(tracks: List<RemoteTrackEntity>)

    @Query("SELECT * FROM remote_tracks WHERE peerUuid = :peerUuid AND id = :id")
    fun observe(peerUuid: String, id: String): Flow<RemoteTrackEntity?>

    @Query("SELECT id FROM remote_favourites")
    fun observeFavouriteIds(): Flow<List<String>>

    @Query("INSERT OR IGNORE INTO remote_favourites (id) VALUES (:id)")
    suspend fun addFavourite(id: String)

    @Query("DELETE FROM remote_favourites WHERE id = :id")
    suspend fun removeFavourite(id: String): Int
}
