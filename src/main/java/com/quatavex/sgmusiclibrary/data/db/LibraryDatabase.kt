package com.quatavex.sgmusiclibrary.data.db

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import com.quatavex.sgmusiclibrary.data.db.dao.LibraryDao
import com.quatavex.sgmusiclibrary.data.db.dao.PairedDeviceDao
import com.quatavex.sgmusiclibrary.data.db.dao.RemoteTrackDao
import com.quatavex.sgmusiclibrary.data.db.entity.PairedDeviceEntity
import com.quatavex.sgmusiclibrary.data.db.entity.PlaylistEntity
import com.quatavex.sgmusiclibrary.data.db.entity.RemoteFavouriteEntity
import com.quatavex.sgmusiclibrary.data.db.entity.RemoteTrackEntity
import com.quatavex.sgmusiclibrary.data.db.entity.TrackEntity
import com.quatavex.sgmusiclibrary.data.db.entity.WatchedFolderEntity

@Database(
    entities = [
        TrackEntity::class, WatchedFolderEntity::class, PlaylistEntity::class,
        PairedDeviceEntity::class, RemoteTrackEntity::class, RemoteFavouriteEntity::class,
    ],
    version = 1,
    exportSchema = false,
)
abstract class LibraryDatabase : RoomDatabase() {
    abstract fun libraryDao(): LibraryDao
    abstract fun pairedDeviceDao(): PairedDeviceDao
    abstract fun remoteTrackDao(): RemoteTrackDao

    companion object {
        private var instance: Pair<Context, LibraryDatabase>? = null

        /** One database an application, shared by the activity and the playback service. */
        fun get(context: Context): LibraryDatabase = synchronized(this) {
            val app = context.applicationContext
            instance?.takeIf { it.first === app }?.second
                ?: Room.databaseBuilder(app, LibraryDatabase::class.java, "library.db").build()
                    .also { instance = app to it }
        }
    }
}
