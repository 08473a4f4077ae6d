/*
 * Builds the library database, settings, view models and a per-application remote device manager,
 * binds the playback service and hosts a Compose navigation shell. The bound service is held in
 * Compose state, so the UI recomposes when the binding connects or drops. Screen callbacks in
 * AppRoot turn selected tracks into queue entries and pass them to the service. Remote tracks are
 * first cached through the remote view model on a coroutine, then queued as remote entries tagged
 * with the peer UUID.
 */
package com.quatavex.sgmusiclibrary

import android.content.ComponentName
import android.content.Intent
import android.content.ServiceConnection
import android.net.Uri
import android.os.Bundle
import android.os.IBinder
import android.os.PowerManager
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.quatavex.sgmusiclibrary.data.db.LibraryDatabase
import kotlinx.coroutines.MainScope
import org.webrtc.PeerConnectionFactory
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController

import com.quatavex.sgmusiclibrary.data.db.dao.TrackWithNames
import com.quatavex.sgmusiclibrary.data.settings.SettingsRepository
import com.quatavex.sgmusiclibrary.playback.PlaybackService
import com.quatavex.sgmusiclibrary.queue.QueueEntry
import com.quatavex.sgmusiclibrary.remote.RemoteDeviceManager
import com.quatavex.sgmusiclibrary.remote.RemoteTrack
import com.quatavex.sgmusiclibrary.ui.LibraryViewModel
import com.quatavex.sgmusiclibrary.ui.MiniPlayerBar
import com.quatavex.sgmusiclibrary.ui.RemoteLibraryViewModel
import com.quatavex.sgmusiclibrary.ui.nav.AppDestination
import com.quatavex.sgmusiclibrary.ui.screens.FavouritesScreen
import com.quatavex.sgmusiclibrary.ui.screens.LibraryScreen
import com.quatavex.sgmusiclibrary.ui.screens.NowPlayingScreen
import com.quatavex.sgmusiclibrary.ui.screens.PlaylistsScreen
import com.quatavex.sgmusiclibrary.ui.screens.RemoteDevicesScreen
import com.quatavex.sgmusiclibrary.ui.screens.RemoteLibraryScreen

import kotlinx.coroutines.launch

/**
 * Top-level UI host: renders the bottom-nav shell ([AppDestination]) with the mini player
 * above the navigation bar on every screen except Now Playing and the remote devices screen.
 */
@Composable
private fun AppRoot(
    service: PlaybackService?,
    libraryViewModel: LibraryViewModel,
    remoteLibraryViewModel: RemoteLibraryViewModel,
    settings: SettingsRepository,
    remoteDeviceManager: RemoteDeviceManager,
    onAddFiles: () -> Unit,
    onAddFolder: () -> Unit,
) {
    // The back-stack entry is observed as state, so currentRoute changes on every navigation and
    // drives which bars are shown and which tab is selected.
    val navController = rememberNavController()
    val navBackStackEntry by navController.currentBackStackEntryAsState()
    val currentRoute = navBackStackEntry?.destination?.route
    val scope = rememberCoroutineScope()

    // Keyed on service, so the lambda is rebuilt once the binding connects; while service is null
    // the call does nothing. Example: list ids [5, 8, 9] with track 8 yields Local(5), Local(8),
    // Local(9) and start index 1.
    val playTrack: (TrackWithNames, List<TrackWithNames>) -> Unit = remember(service) {
        { track, list ->
            if (service != null) {
                service.playQueue(
                    list.map { QueueEntry.Local(it.id) },
                    list.indexOfFirst { it.id == track.id },
                )
            }
        }
    }
    // Unlike playTrack, this hands the service no start index; it passes only the mapped entries
    // to addToQueue.
    val addToQueue: (List<TrackWithNames>) -> Unit = remember(service) {
        { tracks ->
            if (service != null) {
                service.addToQueue(tracks.map { QueueEntry.Local(it.id) })
            }
        }
    }
    // Same mapping as addToQueue, but the entries go to the service's playNext.
    val playNext: (List<TrackWithNames>) -> Unit = remember(service) {
        { tracks ->
            if (service != null) {
                service.playNext(tracks.map { QueueEntry.Local(it.id) })
            }
        }
    }

    // Remote tracks are cached in the view model before they are handed to the player.
    val playRemoteTrack: (RemoteTrack, String, List<RemoteTrack>) -> Unit =
        remember(scope, remoteLibraryViewModel, service) {
            { track, peerUuid, list ->
                scope.launch {
                    // The service is called only after cacheTracks returns inside the coroutine.
                    // The coroutine belongs to the composition's scope, so it is cancelled if
                    // AppRoot leaves composition.
                    remoteLibraryViewModel.cacheTracks(peerUuid, list)
                    if (service != null) {
                        service.playQueue(
                            list.map { QueueEntry.Remote(peerUuid, it.id) },
                            list.indexOfFirst { it.id == track.id },
                        )
                    }
                }
            }
        }
    // Same cache-then-queue order as playRemoteTrack, with every entry tagged by the given peer
    // UUID.
    val addRemoteToQueue: (List<RemoteTrack>, String) -> Unit =
        remember(scope, remoteLibraryViewModel, service) {
            { tracks, peerUuid ->
                scope.launch {
                    remoteLibraryViewModel.cacheTracks(peerUuid, tracks)
                    if (service != null) {
                        service.addToQueue(tracks.map { QueueEntry.Remote(peerUuid, it.id) })
                    }
                }
            }
        }
    // Same as addRemoteToQueue except the entries go to the service's playNext.
    val playRemoteNext: (List<RemoteTrack>, String) -> Unit =
        remember(scope, remoteLibraryViewModel, service) {
            { tracks, peerUuid ->
                scope.launch {
                    remoteLibraryViewModel.cacheTracks(peerUuid, tracks)
                    if (service != null) {
                        service.playNext(tracks.map { QueueEntry.Remote(peerUuid, it.id) })
                    }
                }
            }
        }

    Scaffold(
        bottomBar = {
            Column {
                // The remote devices route is a plain string, not an AppDestination entry, so it
                // is compared literally here and below.
                if (currentRoute != AppDestination.NOW_PLAYING.route && currentRoute != "remote_devices") {
                    MiniPlayerBar(
                        service,
                        libraryViewModel,
                        remoteLibraryViewModel,
                        { navController.navigate(AppDestination.NOW_PLAYING.route) },
                    )
                }
                // The remote devices screen hides the whole bottom bar, so its close callback is
                // the way back.
                if (currentRoute != "remote_devices") {
                    NavigationBar {
                        AppDestination.entries.forEach { destination ->
                            NavigationBarItem(
                                selected = currentRoute == destination.route,
                                onClick = {
                                    if (currentRoute == destination.route) {
                                        // Re-selecting the current tab resets it.
                                        navController.navigate(destination.route) {
                                            // Popping the route itself inclusively before
                                            // navigating to it replaces the tab with a fresh
                                            // instance, dropping its saved state.
                                            popUpTo(destination.route) { inclusive = true }
                                        }
                                    } else {
                                        // Tab state is not saved or restored when leaving Now Playing.
                                        val fromNowPlaying = currentRoute == AppDestination.NOW_PLAYING.route
                                        navController.navigate(destination.route) {
                                            // Popping to the graph's start destination keeps the
                                            // back stack to at most the start destination plus the
                                            // chosen tab.
                                            popUpTo(navController.graph.findStartDestination().id) {
                                                // saveState and restoreState use the same flag, so a
                                                // tab reached from Now Playing opens fresh instead
                                                // of restoring its old stack.
                                                saveState = !fromNowPlaying
                                            }
                                            // Prevents stacking a second copy of a destination
                                            // that is already on top.
                                            launchSingleTop = true
                                            restoreState = !fromNowPlaying
                                        }
                                    }
                                },
                                icon = { Icon(destination.icon, destination.label) },
                            )
                        }
                    }
                }
            }
        },
    ) { padding ->
        NavHost(
            navController,
            startDestination = AppDestination.LIBRARY.route,
            modifier = Modifier.padding(padding).consumeWindowInsets(padding),
        ) {
            // Now Playing is reached through the mini player or its bottom-bar item and gets the
            // service directly rather than the queue callbacks.
            composable(AppDestination.NOW_PLAYING.route) {
                NowPlayingScreen(service, libraryViewModel, remoteLibraryViewModel, settings)
            }
            // The Library route is the NavHost start destination, so it is the tab the back stack
            // pops to when switching tabs.
            composable(AppDestination.LIBRARY.route) {
                LibraryScreen(
                    libraryViewModel,
                    playTrack,
                    addToQueue,
                    playNext,
                    onAddFiles,
                    onAddFolder,
                    { navController.navigate("remote_devices") },
                )
            }
            composable(AppDestination.FAVOURITES.route) {
                FavouritesScreen(libraryViewModel, playTrack, addToQueue, playNext)
            }
            composable(AppDestination.PLAYLISTS.route) {
                PlaylistsScreen(libraryViewModel, playTrack, addToQueue, playNext)
            }
            // The remote screens get the remote callbacks, which need a peer UUID alongside the
            // tracks.
            composable(AppDestination.REMOTE.route) {
                RemoteLibraryScreen(
                    remoteLibraryViewModel,
                    playRemoteTrack,
                    addRemoteToQueue,
                    playRemoteNext,
                    { navController.navigate("remote_devices") },
                )
            }
            // popBackStack returns to whichever screen navigated here, Library or Remote.
            composable("remote_devices") {
                RemoteDevicesScreen(remoteDeviceManager, { navController.popBackStack() })
            }
        }
    }
}

/**
 * The start: builds the library database, settings, the remote device manager and the view
 * models, binds the playback service and shows [AppRoot].
 */
class MainActivity : ComponentActivity() {
    /**
     * Lazy, so the database is only opened once the activity has a context and something first
     * reads db.
     */
    private val db by lazy { LibraryDatabase.get(this) }
    private val settings by lazy { SettingsRepository(applicationContext) }
    private val libraryViewModel by viewModels<LibraryViewModel> {
        viewModelFactory { initializer { LibraryViewModel(applicationContext, db.libraryDao()) } }
    }
    /**
     * The initializer runs only when this view model is first created. That is the one point where
     * remoteDeviceManager() is called, so the shared manager is obtained or started then.
     */
    private val remoteLibraryViewModel by viewModels<RemoteLibraryViewModel> {
        viewModelFactory {
            initializer {
                RemoteLibraryViewModel(remoteDeviceManager(), db.remoteTrackDao(), cacheDir)
            }
        }
    }
    /**
     * Compose state, so the setContent block rereads it and passes the new value to AppRoot when
     * the binding changes.
     */
    private var service by mutableStateOf<PlaybackService?>(null)

    private val connection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
            // A binder that is not the playback service's LocalBinder is ignored, leaving service
            // null.
            val bound = (binder as? PlaybackService.LocalBinder)?.service ?: return
            // Gives the service a way to fetch remote audio through the remote view model before
            // the service is published to the UI.
            bound.remoteAudio = remoteLibraryViewModel::fetchAudio
            libraryViewModel.service = bound
            service = bound
        }

        // Clearing both references makes the UI callbacks fall back to doing nothing until the
        // service reconnects.
        override fun onServiceDisconnected(name: ComponentName?) {
            libraryViewModel.service = null
            service = null
        }
    }

    /**
     * An empty selection, as returned when the picker is cancelled, starts no import.
     */
    private val pickFiles = registerForActivityResult(ActivityResultContracts.OpenMultipleDocuments()) { uris ->
        if (uris.isNotEmpty()) libraryViewModel.importFiles(uris)
    }
    /**
     * The tree picker yields null when cancelled, so addFolder runs only for a chosen folder.
     */
    private val pickFolder = registerForActivityResult(ActivityResultContracts.OpenDocumentTree()) { uri ->
        uri?.let(libraryViewModel::addFolder)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A non-null bundle means the activity is being recreated, so watched folders are
        // rescanned only on a fresh start.
        if (savedInstanceState == null) libraryViewModel.rescanWatchedFolders()
        // BIND_AUTO_CREATE creates the service if it is not running; connection callbacks then
        // fill service.
        bindService(Intent(this, PlaybackService::class.java), connection, BIND_AUTO_CREATE)
        lifecycleScope.launch {
            // The flag is stored before the check, so the prompt is shown at most once even if the
            // user declines or the app is already exempt.
            if (!settings.isBatteryOptimizationPromptShown()) {
                settings.setBatteryOptimizationPromptShown()
                // Comparing to true treats a missing PowerManager the same as not being exempt.
                if (getSystemService(PowerManager::class.java)?.isIgnoringBatteryOptimizations(packageName) != true) {
                    startActivity(
                        Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:$packageName")),
                    )
                }
            }
        }
        setContent {
            MaterialTheme {
                // The manager comes from the remote view model, so AppRoot receives the shared
                // instance that the view model was built with.
                AppRoot(
                    service,
                    libraryViewModel,
                    remoteLibraryViewModel,
                    settings,
                    remoteLibraryViewModel.manager,
                    { pickFiles.launch(arrayOf("audio/*")) },
                    { pickFolder.launch(null) },
                )
            }
        }
    }

    override fun onDestroy() {
        // Unbinding before super.onDestroy mirrors the bind made in onCreate.
        unbindService(connection)
        super.onDestroy()
    }

    /** One started manager an application: its relay connection and sessions outlive the activity. */
    private fun remoteDeviceManager(): RemoteDeviceManager = synchronized(MainActivity) {
        // Reuses the stored manager only when it was created for this same Application instance;
        // otherwise it initializes WebRTC, builds a peer connection factory, starts a new manager
        // on MainScope and stores it. Locking on the companion keeps concurrent callers from
        // starting two managers.
        remote?.takeIf { it.first === application }?.second ?: run {
            PeerConnectionFactory.initialize(
                PeerConnectionFactory.InitializationOptions.builder(applicationContext).createInitializationOptions(),
            )
            val factory = PeerConnectionFactory.builder().createPeerConnectionFactory()
            RemoteDeviceManager(applicationContext, factory, db, settings, MainScope())
                .also { it.start(); remote = application to it }
        }
    }

    private companion object {
        /**
         * A companion field is shared by all activity instances, so the manager survives activity
         * recreation.
         */
        var remote: Pair<android.app.Application, RemoteDeviceManager>? = null
    }
}
