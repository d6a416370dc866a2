/*
 * Four strictness levels, in the order the profile chips show them, each pairing a default
 * per-minute scroll limit and block length in seconds with its name string and icon.
 */
package com.fenvalix.doomtroller

/**
 * How strictly an app is limited. limit and durationSeconds are the defaults that PrefsManager
 * falls back to; UNLIMITED's are never read, since its apps are not counted.
 */
enum class AppProfile(
    val limit: Int,
    val durationSeconds: Int,
    val nameRes: Int,
    val iconRes: Int
) {
    EASY(30, 30, R.string.profile_easy, R.drawable.ic_chilly),
    MEDIUM(20, 60, R.string.profile_medium, R.drawable.ic_badass),
    HARD(10, 120, R.string.profile_hard, R.drawable.ic_mordor),
    UNLIMITED(Int.MAX_VALUE, 0, R.string.profile_unlimited, R.drawable.ic_nolimit)
}
