/*
 * Builds the home screen from the stats and the service flag it is given. It shows a status card
 * with an enable button, a per-app list whose profile is read from PrefsManager at each
 * composition, and a card per counted profile whose sliders write limits straight to PrefsManager.
 * Navigation, enabling the service and resetting stats are left to the caller's lambdas. While the
 * service is off, a dialog asks for it until dismissed.
 */
package com.fenvalix.doomtroller

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.roundToInt

/**
 * The service's state, this minute's and today's scrolls per app, and the limits of each profile.
 */
@Composable
fun MainScreen(
    stats: Map<String, Int>,
    dailyStats: List<DailyAppStat>,
    isServiceEnabled: Boolean,
    onShowAllApps: () -> Unit,
    onEnableService: () -> Unit,
    onResetStats: () -> Unit
) {
    val context = LocalContext.current
    // Remembered only while the screen is in composition. If the screen is recreated, for example
    // on rotation, a dismissed dialog comes back while the service is still off.
    var showPermissionDialog by remember { mutableStateOf(true) }
    Scaffold { padding ->
        Column(
            Modifier.padding(padding).verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            Text(
                stringResource(R.string.app_name),
                color = MaterialTheme.colorScheme.primary,
                fontSize = 28.sp,
                fontWeight = FontWeight.Bold
            )
            Text(stringResource(R.string.slogan), fontSize = 18.sp)
            Text(stringResource(R.string.subtitle_doomscrolling), color = MaterialTheme.colorScheme.onSurfaceVariant)
            Card(Modifier.fillMaxWidth()) {
                Row(Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        stringResource(if (isServiceEnabled) R.string.service_status_active else R.string.service_status_inactive),
                        Modifier.weight(1f),
                        fontWeight = FontWeight.Bold
                    )
                    // The button goes once the caller reports the service as on.
                    if (!isServiceEnabled) {
                        Button(onClick = onEnableService, content = ComposableSingletonsMainActivity.enableServiceButtonText)
                    }
                }
            }
            Button(onClick = onShowAllApps, Modifier.fillMaxWidth(), content = ComposableSingletonsMainActivity.allAppsButtonText)

            Text(stringResource(R.string.app_scrolls_title), fontSize = 20.sp, fontWeight = FontWeight.Bold)
            // Today's busiest apps first, then apps with a count but no total.
            val packages = (dailyStats.map { it.packageName } + stats.keys).distinct()
            if (packages.isEmpty()) {
                Text(stringResource(R.string.no_stats_data), color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            for (packageName in packages) {
                Column {
                    Text(packageName, fontWeight = FontWeight.Medium)
                    // The profile is read on each composition, so a change made on the all-apps
                    // screen shows on the next recomposition here.
                    AppScrollStats(
                        packageName,
                        PrefsManager.getAppProfile(context, packageName),
                        stats,
                        dailyStats,
                        R.string.daily_stats_format
                    )
                }
            }
            OutlinedButton(onClick = onResetStats, content = ComposableSingletonsMainActivity.resetCountersButtonText)

            Text(stringResource(R.string.profile_limits_title), fontSize = 20.sp, fontWeight = FontWeight.Bold)
            // UNLIMITED gets no card, since its limit and duration are never read.
            for (profile in listOf(AppProfile.EASY, AppProfile.MEDIUM, AppProfile.HARD)) {
                ProfileLimits(profile)
            }
        }
    }

    // Confirming starts the enable flow without clearing the flag, so the dialog shows again as
    // long as isServiceEnabled stays false.
    if (!isServiceEnabled && showPermissionDialog) {
        AlertDialog(
            onDismissRequest = { showPermissionDialog = false },
            confirmButton = { Button(onClick = onEnableService, content = ComposableSingletonsMainActivity.enableServiceDialogButtonText) },
            icon = ComposableSingletonsMainActivity.accessibilityDialogIcon,
            title = ComposableSingletonsMainActivity.accessibilityDialogTitle,
            text = ComposableSingletonsMainActivity.accessibilityDialogText
        )
    }
}

/**
 * The scroll limit (6 to 60 a minute) and the block duration (10 s to 10 min, in steps of 10 s)
 * of one profile, saved as they change.
 */
@Composable
private fun ProfileLimits(profile: AppProfile) {
    val context = LocalContext.current
    // Read from PrefsManager once, when the card enters composition. Each card comes from its own
    // call in the fixed loop above, so its state stays with its profile.
    var limit by remember { mutableIntStateOf(PrefsManager.getProfileLimit(context, profile)) }
    var duration by remember { mutableIntStateOf(PrefsManager.getProfileDuration(context, profile)) }
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(16.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Image(painterResource(profile.iconRes), null, Modifier.size(24.dp))
                Text(stringResource(profile.nameRes), Modifier.padding(start = 8.dp), fontWeight = FontWeight.Bold)
            }
            Text(stringResource(R.string.scroll_limit_label, limit))
            // The range 6..60 holds 55 whole numbers, and steps counts the stops between the ends,
            // so 53 makes every stop a whole number. Each move is rounded and saved, not just the
            // final one.
            Slider(
                value = limit.toFloat(),
                onValueChange = {
                    limit = it.roundToInt()
                    PrefsManager.setProfileLimit(context, profile, limit)
                },
                valueRange = 6f..60f,
                steps = 53
            )
            // Under a minute it shows seconds; otherwise it shows minutes and the remainder: 90
            // gives 1 and 30, and 600 gives 10 and 0.
            Text(
                if (duration < 60) stringResource(R.string.block_duration_label, duration)
                else stringResource(R.string.break_time_label, duration / 60, duration % 60)
            )
            // The range 10..600 in tens has 60 values, 58 of them between the ends. Rounding the
            // tenth snaps any position, so 47.3 becomes 50.
            Slider(
                value = duration.toFloat(),
                onValueChange = {
                    duration = (it / 10).roundToInt() * 10
                    PrefsManager.setProfileDuration(context, profile, duration)
                },
                valueRange = 10f..600f,
                steps = 58
            )
        }
    }
}
