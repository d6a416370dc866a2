/*
 * Holds one app's total scroll and pause counts, keyed by package.
 */
package com.fenvalix.doomtroller

data class DailyAppStat(
    val packageName: String,
    val totalScrolls: Int,
    val totalPauses: Int
)
