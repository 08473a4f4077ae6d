package com.quatavex.sgmusiclibrary.data.db.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.quatavex.sgmusiclibrary.data.db.entity.PlaylistEntity
import com.quatavex.sgmusiclibrary.data.db.entity.TrackEntity
import com.quatavex.sgmusiclibrary.data.db.entity.WatchedFolderEntity
import kotlinx.coroutines.flow.Flow

@Dao
interface LibraryDao {
    @Query("SELECT * FROM tracks ORDER BY title COLLATE NOCASE")
    fun observeTracks(): Flow<List<TrackWithNames>>

    @Query("SELECT * FROM tracks WHERE isFavourite = 1 ORDER BY title COLLATE NOCASE")
    fun observeFavourites(): Flow<List<TrackWithNames>>

    @Query("SELECT DISTINCT artist FROM tracks WHERE TRIM(IFNULL(artist, '')) != '' ORDER BY artist COLLATE NOCASE")
    fun observeArtists(): Flow<List<String>>

    @Query("SELECT DISTINCT album FROM tracks WHERE TRIM(IFNULL(album, '')) != '' ORDER BY album COLLATE NOCASE")
    fun observeAlbums(): Flow<List<String>>

    @Query("SELECT DISTINCT genre FROM tracks WHERE TRIM(IFNULL(genre, '')) != '' ORDER BY genre COLLATE NOCASE")
    fun observeGenres(): Flow<List<String>>

    @Query("SELECT DISTINCT year FROM tracks WHERE TRIM(IFNULL(year, '')) != '' ORDER BY year")
    fun observeYears(): Flow<List<String>>

    @Query("SELECT DISTINCT album FROM tracks WHERE artist = :artist AND TRIM(IFNULL(album, '')) != '' ORDER BY album COLLATE NOCASE")
    fun observeAlbumsForArtist(artist: String): Flow<List<String>>

    @Query("SELECT * FROM tracks WHERE artist = :artist ORDER BY album COLLATE NOCASE, title COLLATE NOCASE")
    fun observeTracksForArtist(artist: String): Flow<List<TrackWithNames>>

    @Query("SELECT * FROM tracks WHERE album = :album ORDER BY title COLLATE NOCASE")
    fun observeTracksForAlbum(album: String): Flow<List<TrackWithNames>>

    @Query("SELECT * FROM tracks WHERE genre = :genre ORDER BY title COLLATE NOCASE")
    fun observeTracksForGenre(genre: String): Flow<List<TrackWithNames>>

    @Query("SELECT * FROM tracks WHERE year = :year ORDER BY title COLLATE NOCASE")
    fun observeTracksForYear(year: String): Flow<List<TrackWithNames>>

    @Query("SELECT * FROM tracks WHERE id = :id")
    suspend fun getTrack(id: Long): TrackWithNames?

    @Query("SELECT * FROM tracks WHERE id = :id")
    fun observeTrack(id: Long): Flow<TrackWithNames?>

    @Query("SELECT uri FROM tracks")
    suspend fun allUris(): List<String>

    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insertTrack(track: TrackEntity): Long

    @Query("UPDATE tracks SET isFavourite = :favourite WHERE id = :id")
    suspend fun setFavourite(id: Long, favourite: Boolean)

    @Query("SELECT * FROM watched_folders ORDER BY displayName COLLATE NOCASE")
    fun observeWatchedFolders(): Flow<List<WatchedFolderEntity>>

    @Query("SELECT * FROM watched_folders")
    suspend fun getWatchedFolders(): List<WatchedFolderEntity>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertWatchedFolder(folder: WatchedFolderEntity)

    @Query("DELETE FROM watched_folders WHERE uri = :uri")
    suspend fun deleteWatchedFolder(uri: String)

    @Query("SELECT * FROM playlists ORDER BY name COLLATE NOCASE")
    fun observePlaylists(): Flow<List<PlaylistEntity>>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertPlaylist(playlist: PlaylistEntity)
}
