/*
 * Drives MainActivity under Robolectric through its Compose test rule and checks the main screen,
 * the stats list, the profile sliders and the all-apps screen against the preferences that
 * PrefsManager stores. The two file-level extensions fake installed launcher apps in Robolectric's
 * package manager and open the all-apps screen on them, so ProPurchaseTest can reuse them. System
 * changes such as enabled accessibility services are made while the activity is paused, and the
 * screen is checked after it resumes. Started activities are read back from the activity's shadow,
 * one intent per click.
 */
package com.fenvalix.doomtroller

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.provider.Settings
import android.view.accessibility.AccessibilityEvent
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.Lifecycle
import androidx.test.ext.junit.rules.ActivityScenarioRule
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Spells out the type that createAndroidComposeRule<MainActivity>() returns, so the extensions
 * below can reach both the activity and its scenario.
 */
internal typealias MainRule = AndroidComposeTestRule<ActivityScenarioRule<MainActivity>, MainActivity>

/**
 * Registers a package with a label and one activity that answers MAIN/LAUNCHER, which is what
 * makes it show up in a query for launchable apps.
 */
private fun MainRule.installLauncherApp(packageName: String, label: String) {
    val packageManager = shadowOf(activity.packageManager)
    packageManager.installPackage(PackageInfo().apply {
        this.packageName = packageName
        applicationInfo = ApplicationInfo().apply {
            this.packageName = packageName
            nonLocalizedLabel = label
        }
    })
    // For "com.example.feed" the activity is "com.example.feed.Main"; addActivityIfNotPresent must
    // come before an intent filter can be attached to it.
    val launcher = ComponentName(packageName, "$packageName.Main")
    packageManager.addActivityIfNotPresent(launcher)
    packageManager.addIntentFilterForActivity(launcher, IntentFilter(Intent.ACTION_MAIN).apply {
        addCategory(Intent.CATEGORY_LAUNCHER)
    })
}

/** Installs two launchable apps and opens the all-apps screen on them. */
internal fun MainRule.openAllApps() {
    installLauncherApp("com.example.feed", "Feed")
    installLauncherApp("org.sample.news", "News")
    onNodeWithText(activity.getString(R.string.all_apps_btn)).performClick()
    // Waits up to 5000 ms for a "Feed" node, so callers can act on the list once its rows are
    // shown.
    waitUntil(5_000) { onAllNodesWithText("Feed").fetchSemanticsNodes().isNotEmpty() }
}

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Resolves string resources through the live activity, so expected texts follow the same
     * locale and formatting as the UI.
     */
    private fun text(id: Int, vararg args: Any): String = rule.activity.getString(id, *args)

    /** As the user comes back to the screen from elsewhere. */
    private fun leaveAndComeBack(whileAway: () -> Unit = {}) {
        // Going back to STARTED from RESUMED pauses the activity; whileAway runs in that gap, and
        // the move to RESUMED makes the screen pick up the change.
        rule.activityRule.scenario.moveToState(Lifecycle.State.STARTED)
        whileAway()
        rule.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
        rule.waitForIdle()
    }

    @Test
    fun mainScreenShowsServiceStateAndAsksForItWhileOff() {
        for (id in listOf(R.string.app_name, R.string.slogan, R.string.subtitle_doomscrolling, R.string.service_status_inactive)) {
            rule.onNodeWithText(text(id)).assertExists()
        }
        rule.onNodeWithContentDescription("Accessibility Icon").assertExists()
        rule.onNodeWithText("Accessibility Permission").assertExists()
        rule.onNodeWithText(text(R.string.accessibility_service_description)).assertExists()

        // The setting is a colon-separated list; the app's service is the second entry, so the
        // check has to find it anywhere in the list, not only first.
        leaveAndComeBack {
            Settings.Secure.putString(
                rule.activity.contentResolver,
                Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                "org.other/.Service:com.fenvalix.doomtroller/.DoomTrollerService"
            )
        }
        rule.onNodeWithText(text(R.string.service_status_active)).assertExists()
        rule.onNodeWithText("Accessibility Permission").assertDoesNotExist()
        rule.onNodeWithText(text(R.string.enable_service_btn)).assertDoesNotExist()
    }

    @Test
    fun bothEnableButtonsOpenAccessibilitySettings() {
        // Exactly two buttons carry this label while the service is off.
        val buttons = rule.onAllNodesWithText(text(R.string.enable_service_btn))
        buttons.assertCountEquals(2)
        for (index in 0..1) {
            buttons[index].performClick()
            // nextStartedActivity removes the intent it returns, so each pass checks only the
            // intent from its own click.
            assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(rule.activity).nextStartedActivity.action)
        }
    }

    @Test
    fun statsFollowTrackedScrollsAndResetEmptiesThem() {
        rule.onNodeWithText(text(R.string.app_scrolls_title)).assertExists()
        rule.onNodeWithText(text(R.string.no_stats_data)).assertExists()
        // Creates the service as Android would, so its event handler writes to the same
        // preferences the screen shows.
        val service = Robolectric.setupService(DoomTrollerService::class.java)
        val event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_VIEW_SCROLLED)
        event.packageName = "com.example.feed"
        event.scrollDeltaY = 100
        service.onAccessibilityEvent(event)
        rule.onNodeWithText("com.example.feed").assertExists()
        // One scroll against a limit of 30, the default EASY limit that applies while the package
        // has no profile set.
        rule.onNodeWithText(text(R.string.scroll_count_format, 1, 30)).assertExists()
        // Daily totals of one scroll and zero pauses for the package.
        rule.onNodeWithText(text(R.string.daily_stats_format, 1, 0)).assertExists()

        rule.onNodeWithText(text(R.string.reset_counters_btn)).performScrollTo().performClick()
        rule.onNodeWithText(text(R.string.no_stats_data)).assertExists()
        assertEquals(emptyMap<String, Int>(), PrefsManager.getAllScrollCounts(rule.activity))
        // Coming back reloads the screen, which shows the reset reached storage and not just the
        // displayed list.
        leaveAndComeBack()
        rule.onNodeWithText("com.example.feed").assertDoesNotExist()
    }

    @Test
    fun profileLimitsAreSaved() {
        rule.onNodeWithText(text(R.string.profile_limits_title)).assertExists()
        val sliders = rule.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))
        // Six sliders, a limit and then a duration for each of EASY, MEDIUM and HARD in that
        // order, so index 3 is MEDIUM's duration.
        sliders.assertCountEquals(6)
        // EASY's limit, then MEDIUM's duration.
        sliders[0].performSemanticsAction(SemanticsActions.SetProgress) { it(12f) }
        sliders[3].performSemanticsAction(SemanticsActions.SetProgress) { it(300f) }
        rule.onNodeWithText(text(R.string.scroll_limit_label, 12)).assertExists()
        // 300 seconds shows as 5 minutes and 0 seconds.
        rule.onNodeWithText(text(R.string.break_time_label, 5, 0)).assertExists()
        assertEquals(12, PrefsManager.getProfileLimit(rule.activity, AppProfile.EASY))
        assertEquals(300, PrefsManager.getProfileDuration(rule.activity, AppProfile.MEDIUM))
    }

    @Test
    fun allAppsScreenListsSearchesAndGoesBack() {
        rule.openAllApps()
        rule.onNodeWithText(text(R.string.configure_profiles_title)).assertExists()
        rule.onNodeWithText(text(R.string.app_name)).assertDoesNotExist()

        rule.onNodeWithText(text(R.string.search_apps_hint)).assertExists()
        // "NEWS" still finds the "News" row, so the search ignores case.
        rule.onNode(hasSetTextAction()).performTextInput("NEWS")
        rule.onNodeWithText("Feed").assertDoesNotExist()
        rule.onNodeWithText("News").assertExists()
        rule.onNodeWithContentDescription("Clear").performClick()
        // "example" appears only in the package name com.example.feed, so the search matches
        // package names as well as labels.
        rule.onNode(hasSetTextAction()).performTextInput("example")
        rule.onNodeWithText("News").assertDoesNotExist()
        rule.onNodeWithText("Feed").assertExists()

        // Three ways back follow: the button on the screen, the "Back" icon and the system back
        // dispatcher.
        rule.onNodeWithText(text(R.string.back_to_main_btn)).performClick()
        rule.onNodeWithText(text(R.string.slogan)).assertExists()
        rule.onNodeWithText(text(R.string.all_apps_btn)).performClick()
        rule.onNodeWithContentDescription("Back").performClick()
        rule.onNodeWithText(text(R.string.slogan)).assertExists()
        rule.onNodeWithText(text(R.string.all_apps_btn)).performClick()
        rule.onNodeWithText(text(R.string.configure_profiles_title)).assertExists()
        // The dispatcher has to be called on the main thread.
        rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
        rule.onNodeWithText(text(R.string.slogan)).assertExists()
    }

    @Test
    fun appProfileIsSavedAndUnlimitedNeedsPro() {
        rule.openAllApps()
        // Rows go by label: Feed first.
        rule.onAllNodesWithText(text(R.string.profile_hard))[0].performClick()
        assertEquals(AppProfile.HARD, PrefsManager.getAppProfile(rule.activity, "com.example.feed"))
        rule.onAllNodesWithText(text(R.string.scroll_count_format, 0, 10))[0].assertExists()
        // Without Pro the unlimited choice is disabled; clicking it must leave the stored profile
        // at HARD.
        rule.onAllNodesWithText(text(R.string.profile_unlimited))[0].assertIsNotEnabled().performClick()
        assertEquals(AppProfile.HARD, PrefsManager.getAppProfile(rule.activity, "com.example.feed"))

        // Pro unlock opens BillingActivity and passes the product to buy as the "extra_product_id"
        // extra.
        rule.onAllNodesWithText(text(R.string.pro_unlock))[0].assertIsEnabled().performClick()
        val intent = shadowOf(rule.activity).nextStartedActivity
        assertEquals(BillingActivity::class.java.name, intent.component?.className)
        assertEquals(BillingManager.PRO_PRODUCT_ID, intent.getStringExtra("extra_product_id"))
    }
}
