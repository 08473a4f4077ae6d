/*
 * Renders the library browser: the view model's track, artist, album, genre and year flows are
 * collected into state, and a few local state variables decide which of four content views is
 * shown. Both the top bar and the body use the same order of precedence: an open drill-down comes
 * before an artist's album list, which comes before the selected tab. Effects keyed on drillDown
 * and artistChooser collect the matching view model query into drillDownTracks or artistAlbums,
 * and another effect clears the search text whenever the view changes. The long-press state holds
 * either a track with its queue or a (tab, category) pair. While it is non-null, TrackActionsSheet
 * or CategoryActionsSheet is shown, and each sheet's dismiss callback sets it back to null.
 */
package com.quatavex.sgmusiclibrary.ui.screens

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.PlaylistAdd
import androidx.compose.material.icons.automirrored.filled.QueueMusic
import androidx.compose.material.icons.automirrored.filled.Sort
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.SkipNext
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.ScrollableTabRow
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.quatavex.sgmusiclibrary.data.db.dao.TrackWithNames
import com.quatavex.sgmusiclibrary.data.db.entity.WatchedFolderEntity
import com.quatavex.sgmusiclibrary.ui.LibraryViewModel

/**
 * The position of each title is the tab number used everywhere below: 1 means artist, 2 album, 3
 * genre and 4 year in the drill-down queries and in the row lists. Reordering this list would
 * change which query each tab runs.
 */
private val TABS = listOf("All", "Artists", "Albums", "Genre", "Year")

/**
 * The home screen: five category tabs over the library, either the flat
 * track list ("All") or a list of artists / albums / genres / years.
 * Tapping an artist opens the list of its albums; tapping an album, genre
 * or year drills into its track list. A long-press on a track opens its
 * per-track actions; a long-press on an artist/album/genre/year row opens
 * an actions sheet for the whole category instead.
 *
 * The search bar filters whatever the current view displays: when drilled
 * into a category, it filters that category's tracks; when browsing an
 * artist's albums, it filters by album title; otherwise it filters the
 * selected tab's list.
 *
 * Every tab's list state (scroll position) is saved independently per
 * tab via `rememberSaveable` with `LazyListState.Saver`.
 */
@OptIn(ExperimentalMaterial3Api::class, ExperimentalFoundationApi::class)
@Composable
fun LibraryScreen(
    viewModel: LibraryViewModel,
    onPlayTrack: (track: TrackWithNames, queue: List<TrackWithNames>) -> Unit,
    onAddToQueue: (List<TrackWithNames>) -> Unit,
    onPlayNext: (List<TrackWithNames>) -> Unit,
    onAddFiles: () -> Unit,
    onAddFolder: () -> Unit,
    onRemoteDevices: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Each flow is collected only while the lifecycle is at least started, and each one feeds a
    // different tab's list.
    val tracks by viewModel.tracks.collectAsStateWithLifecycle()
    val artists by viewModel.artists.collectAsStateWithLifecycle()
    val albums by viewModel.albums.collectAsStateWithLifecycle()
    val genres by viewModel.genres.collectAsStateWithLifecycle()
    val years by viewModel.years.collectAsStateWithLifecycle()

    // Held with plain remember, unlike the per-tab scroll states below, which are saveable.
    var selectedTab by remember { mutableStateOf(0) }
    // Non-null means a category's track list is open. The first element (1 to 4) picks the query
    // in the drill-down effect, and the second is shown as the top bar title.
    var drillDown by remember { mutableStateOf<Pair<Int, String>?>(null) } // tab index + category value
    // Non-null means the album list for this artist is shown. It stays set while a drill-down is
    // open on top of it, so backing out of that drill-down returns here.
    var artistChooser by remember { mutableStateOf<String?>(null) } // artist name, for picking among its albums
    // Filled only by the drill-down effect. It is the unfiltered source for the drill-down list
    // and its search.
    var drillDownTracks by remember { mutableStateOf<List<TrackWithNames>>(emptyList()) }
    // Filled only by the artistChooser effect. It is the unfiltered source for the album rows and
    // their search.
    var artistAlbums by remember { mutableStateOf<List<String>>(emptyList()) }
    var searchQuery by remember { mutableStateOf("") }
    // One saved scroll state per tab, each under its own key, so every
    // tab keeps its position across view swaps and configuration changes.
    val tabListStates = TABS.indices.map { index ->
        rememberSaveable(saver = LazyListState.Saver, key = "tabListState_$index") { LazyListState() }
    }
    // The long-pressed track paired with the list it was pressed in. That list becomes the queue
    // if the sheet starts playback.
    var longPressedTrack by remember {
        mutableStateOf<Pair<TrackWithNames, List<TrackWithNames>>?>(null)
    }
    // Long-pressing an artist/album/genre/year row opens a sheet scoped
    // to that whole category; `CategoryActionsSheet` collects its tracks
    // itself.
    var longPressedCategory by remember { mutableStateOf<Pair<Int, String>?>(null) }
    // Open flag for the sort dropdown in the library top bar.
    var sortMenuExpanded by remember { mutableStateOf(false) }
    // Open flag for the overflow dropdown with the add-files, add-folder, watched-folders and
    // backup entries.
    var menuExpanded by remember { mutableStateOf(false) }
    // While true, the watched-folders dialog is composed. Its dismiss sets this back to false.
    var showWatchedFolders by remember { mutableStateOf(false) }

    // Closes only the drill-down and leaves artistChooser untouched. The two handlers' conditions
    // never hold together, so only one of them is ever enabled.
    BackHandler(enabled = drillDown != null) { drillDown = null }
    // The artist's album list only closes once no drill-down is open on top of it.
    BackHandler(enabled = drillDown == null && artistChooser != null) { artistChooser = null }

    // Switching tab or view starts with an empty search.
    LaunchedEffect(selectedTab, drillDown, artistChooser) { searchQuery = "" }

    // Restarts whenever drillDown changes. The previous coroutine is cancelled, so the old
    // category's flow stops feeding drillDownTracks before the new one starts.
    LaunchedEffect(drillDown) {
        // Local copy so the delegated state can be smart-cast after the null check.
        val current = drillDown
        if (current == null) {
            // Cleared on close so that a later drill-down starts from an empty list instead of the
            // previous category's tracks.
            drillDownTracks = emptyList()
            return@LaunchedEffect
        }
        // For example, drillDown = 3 to "Jazz" gives tabIndex 3 and category "Jazz", which runs
        // tracksForGenre("Jazz").
        val (tabIndex, category) = current
        // No branch matches 0, and nothing here sets drillDown with tab 0. Each collect suspends
        // for as long as the effect lives and replaces the list on every emission.
        when (tabIndex) {
            1 -> viewModel.tracksForArtist(category).collect { drillDownTracks = it }
            // artistChooser is read when the effect starts and is not one of its keys. An album
            // opened from an artist's list is queried with that artist, while an album from the
            // top-level Albums tab is queried with null.
            2 -> viewModel.tracksForAlbum(category, artistChooser).collect { drillDownTracks = it }
            3 -> viewModel.tracksForGenre(category).collect { drillDownTracks = it }
            4 -> viewModel.tracksForYear(category).collect { drillDownTracks = it }
        }
    }

    // Runs again on every artist change. Setting it back to null cancels the running collection
    // and empties the album list.
    LaunchedEffect(artistChooser) {
        val current = artistChooser
        if (current == null) {
            artistAlbums = emptyList()
        } else {
            // Collects until artistChooser changes, so album rows follow later database updates.
            viewModel.albumsForArtist(current).collect { artistAlbums = it }
        }
    }

    // Composed only while the flag is set. Closing the dialog calls its onDismiss, which removes
    // it on the next recomposition.
    if (showWatchedFolders) {
        WatchedFoldersDialog(
            viewModel = viewModel,
            onAddFolder = onAddFolder,
            onDismiss = { showWatchedFolders = false },
        )
    }

    // Destructures the pair into the pressed track and its queue, passed positionally to the
    // sheet, and gives it a dismiss lambda that clears the state.
    longPressedTrack?.let { (track, queue) ->
        TrackActionsSheet(
            track,
            queue,
            onPlayTrack,
            onAddToQueue,
            onPlayNext,
            { longPressedTrack = null },
        )
    }

    // The sheet gets the current artistChooser. An album long-pressed inside an artist's list is
    // therefore resolved for that artist, and one from the top-level Albums tab is resolved with
    // null.
    longPressedCategory?.let { (tabIndex, category) ->
        CategoryActionsSheet(
            tabIndex = tabIndex,
            name = category,
            artist = artistChooser,
            viewModel = viewModel,
            onPlayAll = { tracks ->
                if (tracks.isNotEmpty()) {
                    // Starts playback with the first resolved track and the whole category as the
                    // queue. For example, a three-track album plays its first track with all three
                    // queued. An empty list makes no call.
                    onPlayTrack(tracks.first(), tracks)
                }
            },
            onAddAll = onAddToQueue,
            onPlayAllNext = onPlayNext,
            onDismiss = { longPressedCategory = null },
        )
    }

    // The top bar follows the same precedence as the body: drill-down first, then the artist's
    // albums, then the tabbed library bar.
    Scaffold(
        modifier = modifier,
        topBar = {
            when {
                // The title is the category value, the second element of the drill-down pair. Back
                // clears only the drill-down.
                drillDown != null -> TopAppBar(
                    title = { Text(drillDown!!.second) },
                    navigationIcon = {
                        IconButton(onClick = { drillDown = null }) {
                            Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
                        }
                    },
                )
                // Shows the artist's name. Back returns to the Artists tab list.
                artistChooser != null -> TopAppBar(
                    title = { Text(artistChooser!!) },
                    navigationIcon = {
                        IconButton(onClick = { artistChooser = null }) {
                            Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
                        }
                    },
                )
                else -> Column {
                    // Only this state shows the library actions and the tab row. Both are hidden
                    // while a drill-down or an album list is open.
                    TopAppBar(
                        title = { Text("Library") },
                        actions = {
                            Box {
                                IconButton(onClick = { sortMenuExpanded = true }) {
                                    Icon(Icons.AutoMirrored.Filled.Sort, contentDescription = "Sort")
                                }
                                DropdownMenu(
                                    expanded = sortMenuExpanded,
                                    onDismissRequest = { sortMenuExpanded = false },
                                ) {
                                    DropdownMenuItem(
                                        text = { Text("Sort By") },
                                        onClick = { sortMenuExpanded = false },
                                    )
                                    DropdownMenuItem(
                                        text = { Text("Ascending") },
                                        onClick = { sortMenuExpanded = false },
                                    )
                                    DropdownMenuItem(
                                        text = { Text("Descending") },
                                        onClick = { sortMenuExpanded = false },
                                    )
                                }
                            }
                            Box {
                                // Each entry below first closes the menu and then runs its action,
                                // so the menu is not left open behind a picker or a dialog.
                                IconButton(onClick = { menuExpanded = true }) {
                                    Icon(Icons.Default.MoreVert, contentDescription = "More")
                                }
                                DropdownMenu(expanded = menuExpanded, onDismissRequest = { menuExpanded = false }) {
                                    DropdownMenuItem(
                                        text = { Text("Add Files") },
                                        leadingIcon = { Icon(Icons.AutoMirrored.Filled.QueueMusic, contentDescription = null) },
                                        onClick = { menuExpanded = false; onAddFiles() },
                                    )
                                    DropdownMenuItem(
                                        text = { Text("Add Folder") },
                                        leadingIcon = { Icon(Icons.Default.Refresh, contentDescription = null) },
                                        onClick = { menuExpanded = false; onAddFolder() },
                                    )
                                    // Opens the watched-folders dialog inside this screen instead
                                    // of calling a callback.
                                    DropdownMenuItem(
                                        text = { Text("Watched Folders") },
                                        leadingIcon = { Icon(Icons.Default.Folder, contentDescription = null) },
                                        onClick = { menuExpanded = false; showWatchedFolders = true },
                                    )
                                    DropdownMenuItem(
                                        text = { Text("Backup / Restore Library") },
                                        leadingIcon = { Icon(Icons.Default.Folder, contentDescription = null) },
                                        onClick = { menuExpanded = false; onRemoteDevices() },
                                    )
                                }
                            }
                        },
                    )
                    // Selecting a tab also clears any drill-down and artist view, which makes the
                    // tab's own list the visible content.
                    ScrollableTabRow(selectedTabIndex = selectedTab, edgePadding = 0.dp) {
                        TABS.forEachIndexed { index, title ->
                            Tab(
                                selected = selectedTab == index,
                                onClick = {
                                    selectedTab = index
                                    drillDown = null
                                    artistChooser = null
                                },
                                text = { Text(title) },
                            )
                        }
                    }
                }
            }
        },
    ) { padding ->
        Column(modifier = Modifier.fillMaxSize().padding(padding)) {
            // One query string is shared by every view. The effect keyed on tab and view empties
            // it whenever the view changes.
            OutlinedTextField(
                value = searchQuery,
                onValueChange = { searchQuery = it },
                modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 4.dp),
                placeholder = {
                    Text(
                        when {
                            // Follows the same precedence as the content below, so the hint names
                            // what the query will filter.
                            drillDown != null -> "Search tracks"
                            artistChooser != null -> "Search albums"
                            else -> "Search ${TABS[selectedTab].lowercase()}"
                        },
                    )
                },
                leadingIcon = { Icon(Icons.Default.Search, contentDescription = null) },
                trailingIcon = {
                    if (searchQuery.isNotEmpty()) {
                        // Shown only while there is text to clear.
                        IconButton(onClick = { searchQuery = "" }) {
                            Icon(Icons.Default.Clear, contentDescription = "Clear")
                        }
                    }
                },
                singleLine = true,
                colors = TextFieldDefaults.colors(
                    focusedContainerColor = Color.Transparent,
                    unfocusedContainerColor = Color.Transparent,
                ),
            )
            // Picks exactly one view per composition, in the order drill-down, artist albums, All
            // tab, then the category tabs.
            when {
                drillDown != null -> {
                    // A blank query, including whitespace only, shows every track. Otherwise a
                    // track matches if its title, artist or album contains the query, ignoring
                    // case. For example, "love" matches the title "Lovely Day" or the album "Love
                    // Songs". A null artist or album never matches because of the == true test.
                    val visibleTracks = if (searchQuery.isBlank()) drillDownTracks
                    else drillDownTracks.filter {
                        it.title.contains(searchQuery, ignoreCase = true) ||
                            (it.artist?.contains(searchQuery, ignoreCase = true) == true) ||
                            (it.album?.contains(searchQuery, ignoreCase = true) == true)
                    }
                    // Tells an empty category apart from a search with no matches.
                    if (visibleTracks.isEmpty()) {
                        Text(
                            if (drillDownTracks.isEmpty()) "No tracks." else "No results.",
                            modifier = Modifier.padding(16.dp),
                        )
                    } else {
                        // This list has no saved state, so each drill-down opens scrolled to the
                        // top.
                        LazyColumn(modifier = Modifier.fillMaxSize()) {
                            // The queue passed on tap or long-press is visibleTracks. Playing from
                            // a filtered list queues only the matching tracks, in their displayed
                            // order.
                            items(visibleTracks, key = { it.id }) { track ->
                                Column(
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .combinedClickable(
                                            onClick = { onPlayTrack(track, visibleTracks) },
                                            onLongClick = { longPressedTrack = track to visibleTracks },
                                        )
                                        .padding(horizontal = 16.dp, vertical = 12.dp),
                                ) {
                                    Row(verticalAlignment = Alignment.CenterVertically) {
                                        Text(track.title, Modifier.weight(1f))
                                        // The toggle action is remembered keyed on the track, so a
                                        // new one is built only when this row's track value
                                        // changes.
                                        FavouriteIconButton(track.isFavourite, remember(track) { ToggleFavouriteAction(viewModel, track) })
                                    }
                                }
                            }
                        }
                    }
                }
                // Only album titles are searched here. The leading "All tracks" row is not
                // filtered.
                artistChooser != null -> {
                    // An artist's albums, filtered by album title.
                    val artist = artistChooser!!
                    val visibleAlbums = if (searchQuery.isBlank()) artistAlbums
                    else artistAlbums.filter { it.contains(searchQuery, ignoreCase = true) }
                    LazyColumn(modifier = Modifier.fillMaxSize()) {
                        // This row is always present, so the album view never shows an empty-state
                        // message even when no album matches.
                        item {
                            Column(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .combinedClickable(
                                        onClick = { drillDown = 1 to artist },
                                        onLongClick = { longPressedCategory = 1 to artist },
                                    )
                                    .padding(horizontal = 16.dp, vertical = 12.dp),
                            ) { Text("All tracks") }
                        }
                        // Rows are keyed by album name, so each name in artistAlbums must appear
                        // only once.
                        items(visibleAlbums, key = { it }) { album ->
                            Column(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .combinedClickable(
                                        onClick = { drillDown = 2 to album },
                                        onLongClick = { longPressedCategory = 2 to album },
                                    )
                                    .padding(horizontal = 16.dp, vertical = 12.dp),
                            ) { Text(album) }
                        }
                    }
                }
                // Uses the same three-field filter as the drill-down list, but over the whole
                // library.
                selectedTab == 0 -> {
                    val visibleTracks = if (searchQuery.isBlank()) tracks
                    else tracks.filter {
                        it.title.contains(searchQuery, ignoreCase = true) ||
                            (it.artist?.contains(searchQuery, ignoreCase = true) == true) ||
                            (it.album?.contains(searchQuery, ignoreCase = true) == true)
                    }
                    if (visibleTracks.isEmpty()) {
                        // The add-files hint appears only when the library itself has no tracks. A
                        // search with no matches says "No results." instead.
                        Text(
                            if (tracks.isEmpty())
                                "No tracks yet \u2014 use the \u22ee menu to add files or a folder to scan."
                            else "No results.",
                            modifier = Modifier.padding(16.dp),
                        )
                    } else {
                        // Uses tab 0's saved state, so the scroll position survives switching
                        // tabs.
                        LazyColumn(modifier = Modifier.fillMaxSize(), state = tabListStates[0]) {
                            items(visibleTracks, key = { it.id }) { track ->
                                Column(
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .combinedClickable(
                                            onClick = { onPlayTrack(track, visibleTracks) },
                                            onLongClick = { longPressedTrack = track to visibleTracks },
                                        )
                                        .padding(horizontal = 16.dp, vertical = 12.dp),
                                ) {
                                    Row(verticalAlignment = Alignment.CenterVertically) {
                                        Text(track.title, Modifier.weight(1f))
                                        FavouriteIconButton(track.isFavourite, remember(track) { ToggleFavouriteAction(viewModel, track) })
                                    }
                                }
                            }
                        }
                    }
                }
                else -> {
                    // Tabs 1 to 3 map to their lists, and any other index, which here is 4, shows
                    // years.
                    val tabRows: List<String> = when (selectedTab) {
                        1 -> artists
                        2 -> albums
                        3 -> genres
                        else -> years
                    }
                    // Category rows match on a case-insensitive substring of the row text only.
                    val visibleRows = if (searchQuery.isBlank()) tabRows
                    else tabRows.filter { it.contains(searchQuery, ignoreCase = true) }
                    // The "No tracks yet" hint is chosen when this tab's list is empty, not when
                    // the track list is.
                    if (visibleRows.isEmpty()) {
                        Text(
                            if (tabRows.isEmpty())
                                "No tracks yet \u2014 use the \u22ee menu to add files or a folder to scan."
                            else "No results.",
                            modifier = Modifier.padding(16.dp),
                        )
                    } else {
                        // The index bar is overlaid at the end edge of the list.
                        Box(modifier = Modifier.fillMaxSize()) {
                            // Each category tab scrolls with its own saved state, indexed by the
                            // tab number.
                            LazyColumn(modifier = Modifier.fillMaxSize(), state = tabListStates[selectedTab]) {
                                // Keyed by row text, so each value in a category list must be
                                // unique.
                                items(visibleRows, key = { it }) { row ->
                                    Column(
                                        modifier = Modifier
                                            .fillMaxWidth()
                                            .combinedClickable(
                                                onClick = {
                                                    if (selectedTab == 1) {
                                                        artistChooser = row
                                                    } else {
                                                        drillDown = selectedTab to row
                                                    }
                                                },
                                                onLongClick = { longPressedCategory = selectedTab to row },
                                            )
                                            .padding(horizontal = 16.dp, vertical = 12.dp),
                                    ) { Text(row) }
                                }
                            }
                            // The scope is remembered only while this branch is composed. It is
                            // handed to the index bar together with the same filtered rows and
                            // list state the LazyColumn uses.
                            val coroutineScope = rememberCoroutineScope()
                            AlphaIndexBar(
                                visibleRows,
                                tabListStates[selectedTab],
                                coroutineScope,
                                Modifier.align(Alignment.CenterEnd).fillMaxHeight(),
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * Long-press actions for an artist/album/genre/year row itself - resolves
 * the whole category via the same `tracksForArtist`/`tracksForAlbum`/etc.
 * queries a drill-down uses, rather than the cached `drillDownTracks`, so
 * this works from the top-level category list as well as from inside an
 * artist's album list.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun CategoryActionsSheet(
    tabIndex: Int,
    name: String,
    artist: String?,
    viewModel: LibraryViewModel,
    onPlayAll: (List<TrackWithNames>) -> Unit,
    onAddAll: (List<TrackWithNames>) -> Unit,
    onPlayAllNext: (List<TrackWithNames>) -> Unit,
    onDismiss: () -> Unit,
) {
    // null means no emission has arrived yet, which is different from an empty list, where the
    // actions are shown but disabled.
    var resolved by remember { mutableStateOf<List<TrackWithNames>?>(null) }
    // artist is not a key: the collection restarts only when the tab or name changes. A tab index
    // outside 1 to 4 returns without collecting, which leaves resolved null.
    LaunchedEffect(tabIndex, name) {
        val flow = when (tabIndex) {
            1 -> viewModel.tracksForArtist(name)
            2 -> viewModel.tracksForAlbum(name, artist)
            3 -> viewModel.tracksForGenre(name)
            4 -> viewModel.tracksForYear(name)
            else -> return@LaunchedEffect
        }
        // Keeps collecting while the sheet is shown, so the count and the lists passed to the
        // actions follow database changes.
        flow.collect { resolved = it }
    }
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
    ) {
        // The header shows the raw category value, such as an album title or a year.
        ListItem(headlineContent = { Text(name) })
        HorizontalDivider()
        // Local copy so the null check can smart-cast the delegated state.
        val list = resolved
        if (list == null) {
            // Still loading the first collected value - small spinner
            // rather than empty action rows with nothing to act on yet.
            Box(modifier = Modifier.fillMaxWidth().height(80.dp), contentAlignment = Alignment.Center) {
                CircularProgressIndicator()
            }
        } else {
            // Pluralises by count: 1 gives "1 track", 0 gives "0 tracks" and 12 gives "12 tracks".
            val countText = "${list.size} track${if (list.size == 1) "" else "s"}"
            // Each action is enabled only for a non-empty list. It passes the resolved list to its
            // callback and then calls onDismiss, which clears longPressedCategory and removes the
            // sheet.
            ListItem(
                headlineContent = { Text("Play All") },
                modifier = Modifier.clickable(enabled = list.isNotEmpty()) { onPlayAll(list); onDismiss() },
                supportingContent = { Text(countText) },
                leadingContent = { Icon(Icons.Default.PlayArrow, contentDescription = null) },
            )
            ListItem(
                headlineContent = { Text("Play Next") },
                modifier = Modifier.clickable(enabled = list.isNotEmpty()) { onPlayAllNext(list); onDismiss() },
                supportingContent = { Text(countText) },
                leadingContent = { Icon(Icons.Default.SkipNext, contentDescription = null) },
            )
            ListItem(
                headlineContent = { Text("Add to Queue") },
                modifier = Modifier.clickable(enabled = list.isNotEmpty()) { onAddAll(list); onDismiss() },
                supportingContent = { Text(countText) },
                leadingContent = { Icon(Icons.AutoMirrored.Filled.PlaylistAdd, contentDescription = null) },
            )
        }
    }
}

/**
 * Lists the watched folders from the view model's flow, each with a remove button. Removal goes to
 * removeWatchedFolder, and the dialog shows whatever the flow emits next.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun WatchedFoldersDialog(
    viewModel: LibraryViewModel,
    onAddFolder: () -> Unit,
    onDismiss: () -> Unit,
) {
    // Collected with the lifecycle, so a removed folder disappears once the flow emits the updated
    // list.
    val watchedFolders by viewModel.watchedFolders.collectAsStateWithLifecycle()
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Watched Folders") },
        text = {
            Column {
                // The empty message is shown alone because the forEach below draws nothing for an
                // empty list.
                if (watchedFolders.isEmpty()) {
                    Text("No folders yet.")
                }
                // Each row's remove callback captures its own folder entity.
                watchedFolders.forEach { folder ->
                    WatchedFolderRow(folder = folder, onRemove = { viewModel.removeWatchedFolder(folder) })
                }
            }
        },
        confirmButton = {
            TextButton(onClick = { onDismiss(); onAddFolder() }) {
                // Its onClick dismisses the dialog first and then calls onAddFolder, so the folder
                // picker does not open over this dialog.
                Text("Add Folder\u2026")
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text("Close") }
        },
    )
}

/**
 * One watched-folder row: the display name takes all the width left over, and the remove button
 * sits at the end edge.
 */
@Composable
private fun WatchedFolderRow(folder: WatchedFolderEntity, onRemove: () -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The weight makes a long name wrap or shrink instead of pushing the button out of the
        // row.
        Text(
            folder.displayName,
            modifier = Modifier.weight(1f),
        )
        // Calls the onRemove given by the dialog. This row holds no state of its own.
        IconButton(onClick = onRemove) {
            Icon(Icons.Default.Delete, contentDescription = "Remove")
        }
    }
}
