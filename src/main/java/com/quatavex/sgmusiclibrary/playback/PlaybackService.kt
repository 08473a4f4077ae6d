package com.quatavex.sgmusiclibrary.playback

import android.app.Service
import android.content.Intent
import android.media.MediaPlayer
import android.media.audiofx.Equalizer
import android.net.Uri
import android.os.Binder
import android.os.IBinder
import com.quatavex.sgmusiclibrary.data.db.LibraryDatabase
import com.quatavex.sgmusiclibrary.data.settings.SettingsRepository
import com.quatavex.sgmusiclibrary.queue.PreviousAction
import com.quatavex.sgmusiclibrary.queue.QueueEntry
import com.quatavex.sgmusiclibrary.queue.QueueManager
import com.quatavex.sgmusiclibrary.queue.RepeatMode
import java.io.File
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

/** Plays the queue with the platform's MediaPlayer; the activity binds it and drives it. */
class PlaybackService : Service() {
    inner class LocalBinder : Binder() {
        val service: PlaybackService get() = this@PlaybackService
    }

    private val binder = LocalBinder()
    private val scope = MainScope()
    private val queueManager = QueueManager()
    private lateinit var settings: SettingsRepository
    private var player: MediaPlayer? = null
    private var equalizer: Equalizer? = null
    private var eqGains: List<Float> = List(7) { 0f }
    private var loadJob: Job? = null

    /** Set by the app: fetches a remote entry's audio to a local file, or gives null when it can't. */
    var remoteAudio: (suspend (QueueEntry.Remote) -> File?)? = null

    private val _queue = MutableStateFlow<List<QueueEntry>>(emptyList())
    val queue: StateFlow<List<QueueEntry>> = _queue.asStateFlow()
    private val _currentIndex = MutableStateFlow(-1)
    val currentIndex: StateFlow<Int> = _currentIndex.asStateFlow()
    private val _isPlaying = MutableStateFlow(false)
    val isPlaying: StateFlow<Boolean> = _isPlaying.asStateFlow()
    private val _positionMs = MutableStateFlow(0L)
    val positionMs: StateFlow<Long> = _positionMs.asStateFlow()
    private val _durationMs = MutableStateFlow(0L)
    val durationMs: StateFlow<Long> = _durationMs.asStateFlow()
    private val _shuffle = MutableStateFlow(false)
    val shuffle: StateFlow<Boolean> = _shuffle.asStateFlow()
    private val _repeatMode = MutableStateFlow(RepeatMode.OFF)
    val repeatMode: StateFlow<RepeatMode> = _repeatMode.asStateFlow()

    override fun onBind(intent: Intent?): IBinder = binder

    override fun onCreate() {
        super.onCreate()
        settings = SettingsRepository(this)
        runBlocking {
            val (rows, pos) = settings.loadQueue()
            queueManager.restore(
                rows.mapNotNull(QueueEntry::parse), pos, settings.shuffle.first(),
                RepeatMode.valueOf(settings.repeatMode.first()),
            )
        }
        // The restored entry is loaded when play is pressed: a remote one needs the app's remoteAudio.
        publish()
        scope.launch { settings.eqGains.collect { eqGains = it; applyEq() } }
        scope.launch {
            while (true) {
                delay(500)
                player?.takeIf { _isPlaying.value }?.let { _positionMs.value = it.currentPosition.toLong() }
            }
        }
    }

    override fun onDestroy() {
        releasePlayer()
        scope.cancel()
        super.onDestroy()
    }

    fun playQueue(entries: List<QueueEntry>, startIndex: Int) {
        queueManager.setQueue(entries, startIndex)
        changed(load = true)
    }

    fun addToQueue(entries: List<QueueEntry>) {
        val wasEmpty = queueManager.queue.isEmpty()
        queueManager.addEntries(entries)
        changed(load = wasEmpty)
    }

    fun playNext(entries: List<QueueEntry>) {
        val wasEmpty = queueManager.queue.isEmpty()
        queueManager.insertAfterCurrent(entries)
        changed(load = wasEmpty)
    }

    fun togglePlayPause() {
        val p = player ?: return if (queueManager.currentEntry() != null) load(play = true) else Unit
        if (p.isPlaying) p.pause() else p.start()
        _isPlaying.value = p.isPlaying
    }

    fun next() {
        if (queueManager.advanceForward(true) != null) changed(load = true)
    }

    fun previous() {
        when (queueManager.previous(player?.currentPosition?.toLong() ?: 0L)) {
            PreviousAction.RestartCurrent -> seekTo(0)
            PreviousAction.NothingToDo -> Unit
            is PreviousAction.MoveTo -> changed(load = true)
        }
    }

    fun seekTo(positionMs: Long) {
        player?.seekTo(positionMs.toInt())
        _positionMs.value = positionMs
    }

    fun jumpTo(index: Int) {
        if (index !in queueManager.queue.indices) return
        queueManager.jumpTo(index)
        changed(load = true)
    }

    fun removeAt(index: Int) {
        val wasCurrent = index == queueManager.currentPos
        queueManager.removeAt(index)
        changed(load = wasCurrent)
    }

    fun toggleShuffle() {
        queueManager.shuffle = !queueManager.shuffle
        scope.launch { settings.setShuffle(queueManager.shuffle) }
        changed(load = false)
    }

    /** OFF → ALL → ONE → OFF. */
    fun cycleRepeat() {
        queueManager.repeatMode = when (queueManager.repeatMode) {
            RepeatMode.OFF -> RepeatMode.ALL
            RepeatMode.ALL -> RepeatMode.ONE
            RepeatMode.ONE -> RepeatMode.OFF
        }
        scope.launch { settings.setRepeatMode(queueManager.repeatMode.name) }
        publish()
    }

    private fun changed(load: Boolean) {
        publish()
        scope.launch { settings.saveQueue(queueManager.serializeEntries(), queueManager.currentPos) }
        if (load) load(play = true)
    }

    private fun publish() {
        _queue.value = queueManager.queue.toList()
        _currentIndex.value = queueManager.currentPos
        _shuffle.value = queueManager.shuffle
        _repeatMode.value = queueManager.repeatMode
    }

    /** Loads the current entry; one that can't be had skips forward, at most once round the queue. */
    private fun load(play: Boolean) {
        loadJob?.cancel()
        releasePlayer()
        loadJob = scope.launch {
            var attempts = queueManager.queue.size
            while (attempts-- > 0) {
                val entry = queueManager.currentEntry() ?: break
                val uri = when (entry) {
                    is QueueEntry.Local -> LibraryDatabase.get(this@PlaybackService).libraryDao().getTrack(entry.trackId)?.uri?.let(Uri::parse)
                    is QueueEntry.Remote -> remoteAudio?.invoke(entry)?.let(Uri::fromFile)
                }
                if (uri != null && startPlayer(uri, play)) return@launch
                if (queueManager.advanceForward(true) == null) break
                publish()
            }
            publish()
        }
    }

    private fun startPlayer(uri: Uri, play: Boolean): Boolean {
        val p = MediaPlayer()
        try {
            p.setDataSource(this, uri)
            p.prepare()
        } catch (e: Exception) {
            p.release()
            return false
        }
        p.setOnCompletionListener { onTrackEnd() }
        player = p
        equalizer = runCatching { Equalizer(0, p.audioSessionId).apply { enabled = true } }.getOrNull()
        applyEq()
        _durationMs.value = p.duration.toLong()
        _positionMs.value = 0
        if (play) p.start()
        _isPlaying.value = play
        publish()
        return true
    }

    private fun onTrackEnd() {
        if (queueManager.advanceForward(false) != null) {
            changed(load = true)
        } else {
            _isPlaying.value = false
            player?.seekTo(0)
            _positionMs.value = 0
        }
    }

    /** The seven gains (dB) spread over the device's bands, in millibels within its range. */
    private fun applyEq() {
        val eq = equalizer ?: return
        runCatching {
            val bands = eq.numberOfBands.toInt()
            val (min, max) = eq.bandLevelRange.let { it[0].toInt() to it[1].toInt() }
            for (band in 0 until bands) {
                val gain = eqGains[band * eqGains.size / bands]
                eq.setBandLevel(band.toShort(), (gain * 100).toInt().coerceIn(min, max).toShort())
            }
        }
    }

    private fun releasePlayer() {
        equalizer?.release()
        equalizer = null
        player?.release()
        player = null
        _isPlaying.value = false
    }
}
