/*
 * Shows one app's card. A chip per profile saves its choice to PrefsManager and mirrors it in
 * local state, an upgrade prompt opens BillingActivity for Pro while Pro is not owned, and
 * AppScrollStats shows the figures for the chosen profile. AppScrollStats is shared with
 * MainScreen, which passes a different daily format string.
 */
package com.fenvalix.doomtroller

import android.content.Intent
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Card
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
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

/**
 * One app of the all-apps screen: its profile, saved when chosen, and its scrolls. UNLIMITED can
 * be chosen only once Pro is bought.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun AppProfileRow(
    packageName: String,
    appName: String,
    currentStats: Map<String, Int>,
    dailyStats: List<DailyAppStat>
) {
    val context = LocalContext.current
    // Keyed on packageName, so a row reused for another app reads that app's saved profile instead
    // of keeping the previous one.
    var profile by remember(packageName) { mutableStateOf(PrefsManager.getAppProfile(context, packageName)) }
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(12.dp)) {
            Text(appName, fontWeight = FontWeight.Bold)
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                for (choice in AppProfile.entries) {
                    // Saved first, then set locally; the local change recomposes the chips and the
                    // stats below with the new profile. UNLIMITED stays disabled until
                    // isProPurchased turns true, and because that is Compose state the chip
                    // enables right after Pro is bought.
                    FilterChip(
                        selected = profile == choice,
                        onClick = {
                            PrefsManager.setAppProfile(context, packageName, choice)
                            profile = choice
                        },
                        label = { Text(stringResource(choice.nameRes)) },
                        enabled = choice != AppProfile.UNLIMITED || BillingManager.isProPurchased,
                        leadingIcon = { Image(painterResource(choice.iconRes), null, Modifier.size(18.dp)) }
                    )
                }
            }
            // The prompt disappears on the recomposition that follows a Pro purchase.
            if (!BillingManager.isProPurchased) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(stringResource(R.string.pro_unlimited), Modifier.weight(1f), color = MaterialTheme.colorScheme.onSurfaceVariant)
                    // The extra key matches the one BillingActivity reads; without it
                    // BillingActivity would close at once.
                    OutlinedButton(
                        onClick = {
                            val intent = Intent(context, BillingActivity::class.java)
                            intent.putExtra("extra_product_id", BillingManager.PRO_PRODUCT_ID)
                            context.startActivity(intent)
                        },
                        content = ComposableSingletonsMainActivity.proUnlockButtonText
                    )
                }
            }
            AppScrollStats(packageName, profile, currentStats, dailyStats, R.string.daily_stats_format_2)
        }
    }
}

/**
 * This minute's count against the profile's limit, and today's totals in dailyFormat.
 */
@Composable
internal fun AppScrollStats(
    packageName: String,
    profile: AppProfile,
    currentStats: Map<String, Int>,
    dailyStats: List<DailyAppStat>,
    dailyFormat: Int
) {
    // find takes the first entry for the package; an app with no entry today shows 0 scrolls and 0
    // pauses.
    val context = LocalContext.current
    val daily = dailyStats.find { it.packageName == packageName }
    val color = MaterialTheme.colorScheme.onSurfaceVariant
    // UNLIMITED shows only its name. Otherwise the limit is read from PrefsManager on each
    // composition. With 4 scrolls this minute and a limit of 10, the format gets 4 and 10; an app
    // with no count gets 0.
    Text(
        if (profile == AppProfile.UNLIMITED) stringResource(R.string.profile_unlimited)
        else stringResource(R.string.scroll_count_format, currentStats[packageName] ?: 0, PrefsManager.getProfileLimit(context, profile)),
        color = color
    )
    Text(stringResource(dailyFormat, daily?.totalScrolls ?: 0, daily?.totalPauses ?: 0), color = color)
}
