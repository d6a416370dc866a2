/*
 * Builds the list of launchable installed apps, excluding this app itself, sorts it by label, then
 * publishes it into Compose state and clears the loading flag.
 */
package com.fenvalix.doomtroller

import android.content.Context
import android.content.pm.PackageManager
import androidx.compose.runtime.MutableState

fun loadInstalledApps(
    context: Context,
    appsList: MutableState<List<AppInfo>>,
    isLoading: MutableState<Boolean>
) {
    val pm = context.packageManager
    val apps = pm.getInstalledApplications(PackageManager.GET_META_DATA)
            .mapNotNull { appInfo ->
        if (pm.getLaunchIntentForPackage(appInfo.packageName) != null &&
            appInfo.packageName != context.packageName
        ) {
            AppInfo(
                packageName = appInfo.packageName,
                label = pm.getApplicationLabel(appInfo).toString()
            )
        } else null
    }.sortedBy { it.label.lowercase() }

    appsList.value = apps
    isLoading.value = false
}
