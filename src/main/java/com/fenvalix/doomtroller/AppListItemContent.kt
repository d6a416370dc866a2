/*
 * Renders one lazy-list row for the app at the given index via AppProfileRow.
 */
package com.fenvalix.doomtroller

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

@Composable
fun LazyItemScope.AppListItemContent(
    index: Int,
    items: List<AppInfo>,
    currentStats: Map<String, Int>,
    dailyStats: List<DailyAppStat>
) {
    // index must lie within items' bounds, otherwise this lookup throws.
    val app = items[index]
    AppProfileRow(
        packageName = app.packageName,
        appName = app.label,
        currentStats = currentStats,
        dailyStats = dailyStats
    )
}
