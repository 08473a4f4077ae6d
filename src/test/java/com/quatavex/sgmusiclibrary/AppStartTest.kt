package com.quatavex.sgmusiclibrary

import android.provider.Settings
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @get:Rule(order = 0) val harness = Harness()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    @Test fun startShowsTabsLibraryAndAsksBatteryExemptionOnce() {
        listOf("Now Playing", "Library", "Favourites", "Playlists", "Remote").forEach {
            rule.onNodeWithContentDescription(it).assertIsDisplayed()
        }
        rule.onNodeWithText("No tracks yet", substring = true).assertIsDisplayed()
        rule.waitForIdle()
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, shadowOf(harness.app).nextStartedActivity?.action)
        rule.activityRule.scenario.recreate()
        rule.waitForIdle()
        assertEquals(null, shadowOf(harness.app).nextStartedActivity)

        rule.onNodeWithContentDescription("Favourites").performClick()
        rule.onNodeWithText("No favourites yet", substring = true).assertIsDisplayed()
    }
}
