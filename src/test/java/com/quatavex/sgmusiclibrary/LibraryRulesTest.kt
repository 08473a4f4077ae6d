/*
 * Robolectric tests check the library's query and import rules: category lists from the DAO,
 * matching M3U entries to stored tracks, and folder rescans through a fake document provider. Each
 * test shares a lazily built DAO and view model on the harness app. The await helper polls a flow
 * until its value meets a condition.
 */
package com.quatavex.sgmusiclibrary

import com.quatavex.sgmusiclibrary.data.db.LibraryDatabase
import com.quatavex.sgmusiclibrary.data.db.entity.PlaylistEntity
import com.quatavex.sgmusiclibrary.data.db.entity.TrackEntity
import com.quatavex.sgmusiclibrary.ui.LibraryViewModel
import com.quatavex.sgmusiclibrary.ui.parseM3u
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class LibraryRulesTest {
    @get:Rule val folder = TemporaryFolder()
    private val harness = Harness()
    private val dao by lazy { LibraryDatabase.get(harness.app).libraryDao() }
    private val viewModel by lazy { LibraryViewModel(harness.app, dao) }

    private fun track(name: String, artist: String?, year: String? = null) =
        TrackEntity(uri = "content://t/$name", fileName = name, title = name, artist = artist, album = null, genre = null, year = year, durationMs = 0)

    /**
     * Each pass idles the main looper so queued main-thread work can run, then reads the flow's
     * current value. It repeats until the predicate holds and fails after 5 seconds.
     */
    private fun <T> await(flow: kotlinx.coroutines.flow.Flow<T>, until: (T) -> Boolean): T = runBlocking {
        withTimeout(5_000) {
            var value: T
            do {
                ShadowLooper.idleMainLooper()
                value = flow.first()
            } while (!until(value))
            value
        }
    }

    @Test fun categoriesAreDistinctSortedAndSkipBlanks() = runBlocking {
        // Index i gets year 1990 minus i, so years run 1990 down to 1985. Blank and null artists
        // are stored but must not show up as categories.
        listOf("Zed", "abba", "", " ", null, "Zed").forEachIndexed { i, artist -> dao.insertTrack(track("t$i", artist, "19${90 - i}")) }
        // The uri repeats t0's, and the expected results show the first row is kept: "Other" is
        // absent, 1990 remains and the count stays 6.
        dao.insertTrack(track("t0", "Other"))
        assertEquals(listOf("abba", "Zed"), dao.observeArtists().first())
        assertEquals(listOf("1985", "1986", "1987", "1988", "1989", "1990"), dao.observeYears().first())
        assertEquals(6, dao.observeTracks().first().size)
    }

    @Test fun m3uEntriesMatchLibraryFilesByNameInOrder() {
        // Comment lines and blank lines are dropped. Each entry is trimmed and reduced to the name
        // after its last / or \.
        assertEquals(listOf("b.mp3", "a.mp3", "c.flac"), parseM3u("#EXTM3U\n#EXTINF:1,x\nsub/b.mp3\r\n\n  C:\\Music\\a.mp3 \nhttp://h/c.flac\n"))
        runBlocking { listOf("a.mp3", "b.mp3").forEach { dao.insertTrack(track(it, null)) } }
        val playlist = PlaylistEntity("content://t/p.m3u", "p", "b.mp3\nmissing.mp3\na.mp3")
        // missing.mp3 matches no track, so two results come back in playlist order.
        val tracks = await(viewModel.tracksForPlaylist(playlist)) { it.size == 2 }
        assertEquals(listOf("b.mp3", "a.mp3"), tracks.map { it.fileName })
    }

    @Test fun rescanAddsNewFilesWithoutDuplicates() {
        FakeDocuments.install(folder.root)
        FakeDocuments.audio("Music/a.mp3", "A", "X", "Y", "Z", "2000")
        viewModel.addFolder(FakeDocuments.tree("Music"))
        await(dao.observeTracks()) { it.size == 1 }
        FakeDocuments.audio("Music/sub/b.mp3", null, "X", "Y", "Z", "2000")
        viewModel.rescanWatchedFolders()
        // The second rescan must not duplicate files the first one already added.
        viewModel.rescanWatchedFolders()
        await(dao.observeTracks()) { it.size >= 2 }
        Thread.sleep(300)
        // The null title for b.mp3 is expected to fall back to the file name without its
        // extension.
        assertEquals(listOf("A", "b"), runBlocking { dao.observeTracks().first() }.map { it.title })
    }
}
