package com.quatavex.sgmusiclibrary.data.settings

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStoreFile

private val stores = mutableMapOf<String, DataStore<Preferences>>()

/** The app's Preferences DataStore, read and written by [SettingsRepository]: one a settings file. */
val Context.dataStore: DataStore<Preferences>
    get() = synchronized(stores) {
        val file = applicationContext.preferencesDataStoreFile("settings")
        // The file is made empty (no settings) before first use: DataStore 1.1.1 throws when a read
        // finds no file while the first write is creating it, as on the app's first start.
        stores.getOrPut(file.absolutePath) {
            PreferenceDataStoreFactory.create { file.also { it.parentFile?.mkdirs(); it.createNewFile() } }
        }
    }
