/*
 * Stores playback, equalizer, queue, device and account settings in the Preferences DataStore
 * reached through context.dataStore, one key per setting. Observable values are Flows that emit
 * again whenever the stored preferences change, each falling back to a default when its key is
 * absent. Suspend setters write through edit. Equalizer gains and queue entries are joined into
 * single comma-separated strings and split back on read. One-off reads take only the first current
 * snapshot.
 */
package com.quatavex.sgmusiclibrary.data.settings

import android.content.Context
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import java.util.UUID

class SettingsRepository(
    private val context: Context,
) {
    private object Keys {
        val EQ_GAINS = stringPreferencesKey("eq_gains")
        val SHUFFLE = booleanPreferencesKey("shuffle")
        val REPEAT_MODE = stringPreferencesKey("repeat_mode")
        val QUEUE_ENTRIES = stringPreferencesKey("queue_entries")
        val QUEUE_CURRENT_POS = intPreferencesKey("queue_current_pos")
        val DEVICE_UUID = stringPreferencesKey("device_uuid")
        val DEVICE_NAME = stringPreferencesKey("device_name")
        val ACCOUNT_EMAIL = stringPreferencesKey("account_email")
        val BATTERY_OPTIMIZATION_PROMPT_SHOWN = booleanPreferencesKey("battery_optimization_prompt_shown")
    }

    /**
     * A missing key yields seven flat 0f bands, the same count setEqGains requires; a stored
     * "1.5,0,-2,0,0,3,0" parses to seven floats.
     */
    val eqGains: Flow<List<Float>> = context.dataStore.data.map { prefs ->
        prefs[Keys.EQ_GAINS]?.split(",")?.map { it.toFloat() } ?: List(7) { 0f }
    }

    val shuffle: Flow<Boolean> = context.dataStore.data.map { prefs ->
        prefs[Keys.SHUFFLE] ?: false
    }

    val repeatMode: Flow<String> = context.dataStore.data.map { prefs ->
        prefs[Keys.REPEAT_MODE] ?: "OFF"
    }

    val deviceName: Flow<String?> = context.dataStore.data.map { it[Keys.DEVICE_NAME] }

    suspend fun setEqGains(gains: List<Float>) {
        // Any size other than seven throws IllegalArgumentException before anything is written.
        require(gains.size == 7)
        context.dataStore.edit { prefs ->
            prefs[Keys.EQ_GAINS] = gains.joinToString(",")
        }
    }

    suspend fun setShuffle(value: Boolean) {
        context.dataStore.edit { prefs ->
            prefs[Keys.SHUFFLE] = value
        }
    }

    suspend fun setRepeatMode(mode: String) {
        context.dataStore.edit { prefs ->
            prefs[Keys.REPEAT_MODE] = mode
        }
    }

    suspend fun saveQueue(serializedEntries: List<String>, currentPos: Int) {
        // Both keys are written in one edit block, so the entries and the position are committed
        // together.
        context.dataStore.edit { prefs ->
            prefs[Keys.QUEUE_ENTRIES] = serializedEntries.joinToString(",")
            prefs[Keys.QUEUE_CURRENT_POS] = currentPos
        }
    }

    suspend fun loadQueue(): Pair<List<String>, Int> {
        val prefs = context.dataStore.data.first()
        // takeIf turns a saved empty queue into an empty list, because splitting "" would give one
        // blank entry; a missing position reads as -1.
        val entries = prefs[Keys.QUEUE_ENTRIES]?.takeIf { it.isNotEmpty() }?.split(",") ?: emptyList()
        val currentPos = prefs[Keys.QUEUE_CURRENT_POS] ?: -1
        return entries to currentPos
    }

    suspend fun getOrCreateDeviceUuid(): String {
        val prefs = context.dataStore.data.first()
        // Returns the stored id if present; otherwise a random one is generated, saved and
        // returned so later calls reuse it.
        prefs[Keys.DEVICE_UUID]?.let { return it }
        val newUuid = UUID.randomUUID().toString()
        context.dataStore.edit { it[Keys.DEVICE_UUID] = newUuid }
        return newUuid
    }

    suspend fun setDeviceName(name: String) {
        context.dataStore.edit { it[Keys.DEVICE_NAME] = name }
    }

    val accountEmail: Flow<String?> = context.dataStore.data.map { it[Keys.ACCOUNT_EMAIL] }

    suspend fun setAccountEmail(email: String) {
        context.dataStore.edit { prefs ->
            prefs[Keys.ACCOUNT_EMAIL] = email
        }
    }

    suspend fun isBatteryOptimizationPromptShown(): Boolean {
        return context.dataStore.data.first()[Keys.BATTERY_OPTIMIZATION_PROMPT_SHOWN] ?: false
    }

    /**
     * Only ever sets the flag to true.
     */
    suspend fun setBatteryOptimizationPromptShown() {
        context.dataStore.edit { it[Keys.BATTERY_OPTIMIZATION_PROMPT_SHOWN] = true }
    }
}
