/*
 * Checks PrefsManager directly against the "DoomTrollerPrefs" shared preferences: how profile
 * limits and durations are clamped, how a stored per-app profile is read back and what a change of
 * local day clears. Some cases write raw keys to the preferences to bring about states the setters
 * would not produce, then read them through PrefsManager.
 */
package com.fenvalix.doomtroller

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PrefsManagerTest {
    private val context: Context get() = ApplicationProvider.getApplicationContext()
    /**
     * Opens the same preferences file PrefsManager uses, so raw values written here are what it
     * reads.
     */
    private val prefs get() = context.getSharedPreferences("DoomTrollerPrefs", Context.MODE_PRIVATE)

    @Test
    fun limitsAreClampedAndUnlimitedIsNeverReached() {
        assertEquals(30, PrefsManager.getProfileLimit(context, AppProfile.EASY))
        assertEquals(120, PrefsManager.getProfileDuration(context, AppProfile.HARD))
        PrefsManager.setProfileLimit(context, AppProfile.EASY, 100)
        PrefsManager.setProfileLimit(context, AppProfile.HARD, 2)
        // Writing 100 gives 60 and writing 2 gives 6, so limits are held to the range 6 to 60 when
        // saved.
        assertEquals(60, PrefsManager.getProfileLimit(context, AppProfile.EASY))
        assertEquals(6, PrefsManager.getProfileLimit(context, AppProfile.HARD))
        // Out-of-range values written straight to storage are clamped again on read: 99 reads as
        // 60 and the plain scroll limit 1 reads as 6.
        prefs.edit().putInt("profile_limit_MEDIUM", 99).putInt("scroll_limit", 1).apply()
        assertEquals(60, PrefsManager.getProfileLimit(context, AppProfile.MEDIUM))
        assertEquals(6, PrefsManager.getScrollLimit(context))

        PrefsManager.setProfileLimit(context, AppProfile.UNLIMITED, 10)
        PrefsManager.setProfileDuration(context, AppProfile.UNLIMITED, 60)
        // UNLIMITED ignores stored settings: its limit is always Int.MAX_VALUE and its duration 0.
        assertEquals(Int.MAX_VALUE, PrefsManager.getProfileLimit(context, AppProfile.UNLIMITED))
        assertEquals(0, PrefsManager.getProfileDuration(context, AppProfile.UNLIMITED))
    }

    @Test
    fun unknownStoredProfileFallsBackToEasy() {
        assertEquals(AppProfile.EASY, PrefsManager.getAppProfile(context, "com.example.feed"))
        PrefsManager.setAppProfile(context, "com.example.feed", AppProfile.HARD)
        assertEquals(AppProfile.HARD, PrefsManager.getAppProfile(context, "com.example.feed"))
        // A stored name that matches no AppProfile reads back as EASY, the same as when nothing is
        // stored.
        prefs.edit().putString("profile_com.example.feed", "INSANE").apply()
        assertEquals(AppProfile.EASY, PrefsManager.getAppProfile(context, "com.example.feed"))
    }

    @Test
    fun newLocalDayClearsCountsAndTotalsButKeepsSettings() {
        PrefsManager.incrementTotalScrolls(context, "com.example.feed")
        PrefsManager.incrementTotalPauses(context, "org.sample.news")
        PrefsManager.incrementScrollCount(context, "com.example.feed")
        PrefsManager.setFirstScrollTimestamp(context, "com.example.feed", 1000L)
        PrefsManager.setAppProfile(context, "com.example.feed", AppProfile.HARD)
        PrefsManager.setProfileLimit(context, AppProfile.HARD, 8)
        // Each DailyAppStat holds the package, its scroll total and its pause total.
        assertEquals(
            listOf(DailyAppStat("com.example.feed", 1, 0), DailyAppStat("org.sample.news", 0, 1)),
            PrefsManager.getAllTotalStats(context)
        )

        // A past stats date makes the next read treat today as a new day: counts, totals and
        // first-scroll times read as empty while profiles and limits stay.
        prefs.edit().putString("stats_date", "2000-01-01").apply()
        assertEquals(emptyList<DailyAppStat>(), PrefsManager.getAllTotalStats(context))
        assertEquals(emptyMap<String, Int>(), PrefsManager.getAllScrollCounts(context))
        assertEquals(0L, PrefsManager.getFirstScrollTimestamp(context, "com.example.feed"))
        assertEquals(AppProfile.HARD, PrefsManager.getAppProfile(context, "com.example.feed"))
        assertEquals(8, PrefsManager.getProfileLimit(context, AppProfile.HARD))
    }
}
