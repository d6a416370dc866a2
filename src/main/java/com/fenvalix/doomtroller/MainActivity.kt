/*
 * Hosts the Compose UI and keeps it in sync with scroll statistics stored by PrefsManager.
 * onResume reloads the three state fields and registers this activity with DoomTrollerService, and
 * onScrollTracked reloads the stats whenever a scroll is tracked. onPause unregisters it. A local
 * flag switches between MainScreen and AppListScreen.
 */
package com.fenvalix.doomtroller

import android.content.ComponentName
import android.content.Intent
import android.os.Bundle
import android.provider.Settings
import android.text.TextUtils
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue

class MainActivity : ComponentActivity(), DoomTrollerService.OnScrollListener {

    private val statsState = mutableStateOf<Map<String, Int>>(emptyMap())
    private val dailyStatsState = mutableStateOf<List<DailyAppStat>>(emptyList())
    private val isServiceEnabledState = mutableStateOf(false)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Initialize BillingManager
        BillingManager.init(this)

        enableEdgeToEdge()
        setContent {
            DoomTrollerTheme {
                // remember keeps the flag across recompositions but not across activity
                // recreation, so a rotation returns to the main screen.
                var showAllApps by remember { mutableStateOf(false) }

                // Back is only intercepted while the app list is open; otherwise it behaves as
                // usual.
                BackHandler(enabled = showAllApps) {
                    showAllApps = false
                }

                if (showAllApps) {
                    AppListScreen(
                        stats = statsState.value,
                        dailyStats = dailyStatsState.value,
                        onBack = { showAllApps = false }
                    )
                } else {
                    MainScreen(
                        stats = statsState.value,
                        dailyStats = dailyStatsState.value,
                        isServiceEnabled = isServiceEnabledState.value,
                        onShowAllApps = { showAllApps = true },
                        onEnableService = { startActivity(Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS)) },
                        onResetStats = {
                            PrefsManager.resetAllScrollCounts(this)
                            statsState.value = emptyMap()
                            dailyStatsState.value = emptyList()
                        }
                    )
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // The listener is set here and cleared in onPause, and the reload right after it picks up
        // scrolls tracked while paused.
        DoomTrollerService.registerListener(this)
        statsState.value = PrefsManager.getAllScrollCounts(this)
        dailyStatsState.value = PrefsManager.getAllTotalStats(this)
        // Rechecked on every resume because the user may have changed it in the accessibility
        // settings opened by onEnableService.
        isServiceEnabledState.value = isServiceEnabled()
    }

    override fun onPause() {
        super.onPause()
        DoomTrollerService.unregisterListener()
    }

    override fun onScrollTracked() {
        // The callback can come from the service's side, so the Compose state is written on the
        // main thread.
        runOnUiThread {
            statsState.value = PrefsManager.getAllScrollCounts(this)
            dailyStatsState.value = PrefsManager.getAllTotalStats(this)
        }
    }

    /**
     * The setting is split on ':' into flattened component names; returns true only when one
     * parses to this app's DoomTrollerService, and false when the setting is null or nothing
     * matches.
     */
    private fun isServiceEnabled(): Boolean {
        val expectedComponentName = ComponentName(this, DoomTrollerService::class.java)
        val enabledServicesSetting = Settings.Secure.getString(contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES) ?: return false
        val colonSplitter = TextUtils.SimpleStringSplitter(':')
        colonSplitter.setString(enabledServicesSetting)
        while (colonSplitter.hasNext()) {
            val componentNameString = colonSplitter.next()
            val enabledService = ComponentName.unflattenFromString(componentNameString)
            if (enabledService != null && enabledService == expectedComponentName) return true
        }
        return false
    }
}
