package com.quatavex.sgmusiclibrary

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import androidx.test.core.app.ApplicationProvider
import com.quatavex.sgmusiclibrary.playback.PlaybackService
import org.junit.rules.ExternalResource
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import standin.StandIn

/**
 * What the device gives the app here: the playback service bound through Robolectric, a media
 * player that knows every source (3 s long), and, when asked, the stand-ins of stubs/.
 */
class Harness(private val withStandIn: Boolean = false) : ExternalResource() {
    val app: Application get() = ApplicationProvider.getApplicationContext()
    lateinit var service: PlaybackService
    var standIn: StandIn? = null

    override fun before() {
        ShadowMediaPlayer.setMediaInfoProvider { _: DataSource -> ShadowMediaPlayer.MediaInfo(3000, 0) }
        if (withStandIn) standIn = StandIn()
        bindNewService()
    }

    /** A fresh PlaybackService (as after a restart) for the next bindService. */
    fun bindNewService() {
        service = Robolectric.setupService(PlaybackService::class.java)
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
            Intent(app, PlaybackService::class.java), ComponentName(app, PlaybackService::class.java), service.onBind(null),
        )
    }

    override fun after() {
        standIn?.close()
    }
}
