package com.fenvalix.doomtroller

/**
 * A launchable app as the all-apps screen lists it.
 */
data class AppInfo(
    val packageName: String,
    val label: String
)
