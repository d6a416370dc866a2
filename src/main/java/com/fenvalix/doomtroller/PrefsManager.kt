/*
 * Keeps the app's scroll-limiting settings and counters in one private SharedPreferences file,
 * keyed by fixed names or by a prefix plus a package or profile name. Global and per-profile
 * limits are clamped to 6..60, while per-package session counts, first-scroll timestamps and daily
 * totals live under their own prefixes. Daily totals and session data are cleared lazily: every
 * total getter or incrementer first calls checkAndResetDailyStats, which compares a stored date
 * with today's. Writes use apply, so later reads in the same process see the new value at once.
 */
package com.fenvalix.doomtroller

import android.content.Context
import android.content.SharedPreferences

object PrefsManager {
    private const val PREFS_NAME = "DoomTrollerPrefs"
    private const val KEY_LIMIT = "scroll_limit"
    private const val KEY_DURATION = "block_duration"
    /**
     * A full key is this prefix followed by the package name, and the other prefix constants work
     * the same way, so "count_" plus "com.example.app" gives "count_com.example.app".
     */
    private const val KEY_COUNTS_PREFIX = "count_"
    private const val KEY_PROFILE_PREFIX = "profile_"
    private const val KEY_TIMESTAMP_PREFIX = "timestamp_"
    
    // Keys for per-profile settings
    private const val KEY_PROFILE_LIMIT_PREFIX = "profile_limit_"
    private const val KEY_PROFILE_DURATION_PREFIX = "profile_duration_"
    
    // Keys for daily totals
    private const val KEY_TOTAL_SCROLLS_PREFIX = "total_scrolls_"
    private const val KEY_TOTAL_PAUSES_PREFIX = "total_pauses_"
    private const val KEY_LAST_STATS_DATE = "stats_date"

    /**
     * Each accessor fetches the preferences anew, and they all share the same file, so changes
     * made through one are seen by the others.
     */
    private fun getPrefs(context: Context): SharedPreferences {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    }

    fun getScrollLimit(context: Context): Int {
        // The clamp also covers values stored before it existed: a stored 3 reads as 6, a stored
        // 100 reads as 60, and with nothing stored the default 15 is returned.
        return getPrefs(context).getInt(KEY_LIMIT, 15).coerceIn(6, 60)
    }

    fun setScrollLimit(context: Context, limit: Int) {
        getPrefs(context).edit().putInt(KEY_LIMIT, limit.coerceIn(6, 60)).apply()
    }

    fun getBlockDuration(context: Context): Int {
        return getPrefs(context).getInt(KEY_DURATION, 60)
    }

    fun setBlockDuration(context: Context, duration: Int) {
        getPrefs(context).edit().putInt(KEY_DURATION, duration).apply()
    }

    fun getScrollCount(context: Context, packageName: String): Int {
        return getPrefs(context).getInt(KEY_COUNTS_PREFIX + packageName, 0)
    }

    /**
     * Reads, adds one and writes back, returning the new count so callers can compare it with the
     * limit without a second read. For example, a stored 14 is saved and returned as 15.
     */
    fun incrementScrollCount(context: Context, packageName: String): Int {
        val current = getScrollCount(context, packageName)
        val next = current + 1
        getPrefs(context).edit().putInt(KEY_COUNTS_PREFIX + packageName, next).apply()
        return next
    }

    /**
     * The first-scroll timestamp is removed with the count, so the next session starts with
     * neither.
     */
    fun resetScrollCount(context: Context, packageName: String) {
        getPrefs(context).edit()
            .remove(KEY_COUNTS_PREFIX + packageName)
            .remove(KEY_TIMESTAMP_PREFIX + packageName)
            .apply()
    }

    /**
     * Only integer values under the count prefix are kept, with the prefix stripped to recover the
     * package name.
     */
    fun getAllScrollCounts(context: Context): Map<String, Int> {
        val allEntries = getPrefs(context).all
        val result = mutableMapOf<String, Int>()
        for ((key, value) in allEntries) {
            if (key.startsWith(KEY_COUNTS_PREFIX) && value is Int) {
                result[key.substring(KEY_COUNTS_PREFIX.length)] = value
            }
        }
        return result
    }

    /**
     * Clears session counts, timestamps and daily totals for every package. Settings, profiles and
     * the stored stats date are kept.
     */
    fun resetAllScrollCounts(context: Context) {
        val prefs = getPrefs(context)
        val editor = prefs.edit()
        val keysToRemove = prefs.all.keys.filter { 
            it.startsWith(KEY_COUNTS_PREFIX) || 
            it.startsWith(KEY_TIMESTAMP_PREFIX) ||
            it.startsWith(KEY_TOTAL_SCROLLS_PREFIX) ||
            it.startsWith(KEY_TOTAL_PAUSES_PREFIX)
        }
        for (key in keysToRemove) {
            editor.remove(key)
        }
        editor.apply()
    }

    /**
     * A missing entry gives EASY through the default, and a stored name that matches no AppProfile
     * constant makes valueOf throw, which is also caught and mapped to EASY.
     */
    fun getAppProfile(context: Context, packageName: String): AppProfile {
        val profileName = getPrefs(context).getString(KEY_PROFILE_PREFIX + packageName, AppProfile.EASY.name)
        return try {
            AppProfile.valueOf(profileName ?: AppProfile.EASY.name)
        } catch (e: Exception) {
            AppProfile.EASY
        }
    }

    fun setAppProfile(context: Context, packageName: String, profile: AppProfile) {
        getPrefs(context).edit().putString(KEY_PROFILE_PREFIX + packageName, profile.name).apply()
    }

    fun getFirstScrollTimestamp(context: Context, packageName: String): Long {
        return getPrefs(context).getLong(KEY_TIMESTAMP_PREFIX + packageName, 0L)
    }

    fun setFirstScrollTimestamp(context: Context, packageName: String, timestamp: Long) {
        getPrefs(context).edit().putLong(KEY_TIMESTAMP_PREFIX + packageName, timestamp).apply()
    }

    /**
     * UNLIMITED skips storage entirely and reports Int.MAX_VALUE, so no count can reach it. For
     * other profiles the profile's own limit is the default, clamped to 6..60 like the global
     * limit.
     */
    fun getProfileLimit(context: Context, profile: AppProfile): Int {
        if (profile == AppProfile.UNLIMITED) return Int.MAX_VALUE
        val key = KEY_PROFILE_LIMIT_PREFIX + profile.name
        return getPrefs(context).getInt(key, profile.limit).coerceIn(6, 60)
    }

    fun setProfileLimit(context: Context, profile: AppProfile, limit: Int) {
        if (profile == AppProfile.UNLIMITED) return
        val key = KEY_PROFILE_LIMIT_PREFIX + profile.name
        getPrefs(context).edit().putInt(key, limit.coerceIn(6, 60)).apply()
    }

    /**
     * UNLIMITED always reports 0 and its setter ignores writes, matching the limit pair.
     */
    fun getProfileDuration(context: Context, profile: AppProfile): Int {
        if (profile == AppProfile.UNLIMITED) return 0
        val key = KEY_PROFILE_DURATION_PREFIX + profile.name
        return getPrefs(context).getInt(key, profile.durationSeconds)
    }

    fun setProfileDuration(context: Context, profile: AppProfile, durationSeconds: Int) {
        if (profile == AppProfile.UNLIMITED) return
        val key = KEY_PROFILE_DURATION_PREFIX + profile.name
        getPrefs(context).edit().putInt(key, durationSeconds).apply()
    }

    /**
     * The day is formatted with the device's default locale and time zone, so a day ends at local
     * midnight.
     */
    private fun getTodayDateString(): String {
        val sdf = java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.getDefault())
        return sdf.format(java.util.Date())
    }

    /**
     * Runs only when the stored date differs from today. In that case the daily totals, session
     * counts and first-scroll timestamps of all packages are removed in one edit, and today's date
     * is written in that same edit. Further calls on the same day do nothing.
     */
    fun checkAndResetDailyStats(context: Context) {
        val prefs = getPrefs(context)
        val today = getTodayDateString()
        val lastDate = prefs.getString(KEY_LAST_STATS_DATE, "")
        
        if (lastDate != today) {
            val editor = prefs.edit()
            val keysToRemove = prefs.all.keys.filter { 
                it.startsWith(KEY_TOTAL_SCROLLS_PREFIX) || 
                it.startsWith(KEY_TOTAL_PAUSES_PREFIX) ||
                it.startsWith(KEY_COUNTS_PREFIX) || // Also reset session counts on new day
                it.startsWith(KEY_TIMESTAMP_PREFIX)
            }
            for (key in keysToRemove) {
                editor.remove(key)
            }
            editor.putString(KEY_LAST_STATS_DATE, today)
            editor.apply()
        }
    }

    fun getTotalScrolls(context: Context, packageName: String): Int {
        checkAndResetDailyStats(context)
        return getPrefs(context).getInt(KEY_TOTAL_SCROLLS_PREFIX + packageName, 0)
    }

    /**
     * The getter also runs the daily check, so the count read here is already from today before
     * one is added.
     */
    fun incrementTotalScrolls(context: Context, packageName: String) {
        checkAndResetDailyStats(context)
        val current = getTotalScrolls(context, packageName)
        getPrefs(context).edit().putInt(KEY_TOTAL_SCROLLS_PREFIX + packageName, current + 1).apply()
    }

    fun getTotalPauses(context: Context, packageName: String): Int {
        checkAndResetDailyStats(context)
        return getPrefs(context).getInt(KEY_TOTAL_PAUSES_PREFIX + packageName, 0)
    }

    fun incrementTotalPauses(context: Context, packageName: String) {
        checkAndResetDailyStats(context)
        val current = getTotalPauses(context, packageName)
        getPrefs(context).edit().putInt(KEY_TOTAL_PAUSES_PREFIX + packageName, current + 1).apply()
    }

    /**
     * Each package seen under either total prefix gives one entry, and a missing counterpart reads
     * as 0. A package with 4 pauses but no scrolls becomes (pkg, 0, 4). The containsKey check lets
     * the scroll branch overwrite an entry from the pause branch with the same data. Results are
     * sorted by scrolls, highest first, so 12 comes before 5.
     */
    fun getAllTotalStats(context: Context): List<DailyAppStat> {
        checkAndResetDailyStats(context)
        val allEntries = getPrefs(context).all
        val stats = mutableMapOf<String, DailyAppStat>()
        
        // Gather all unique package names from both total_scrolls and total_pauses keys
        for (key in allEntries.keys) {
            if (key.startsWith(KEY_TOTAL_SCROLLS_PREFIX)) {
                val pkg = key.substring(KEY_TOTAL_SCROLLS_PREFIX.length)
                val scrolls = getPrefs(context).getInt(KEY_TOTAL_SCROLLS_PREFIX + pkg, 0)
                val pauses = getPrefs(context).getInt(KEY_TOTAL_PAUSES_PREFIX + pkg, 0)
                stats[pkg] = DailyAppStat(pkg, scrolls, pauses)
            } else if (key.startsWith(KEY_TOTAL_PAUSES_PREFIX)) {
                val pkg = key.substring(KEY_TOTAL_PAUSES_PREFIX.length)
                if (!stats.containsKey(pkg)) {
                    val scrolls = getPrefs(context).getInt(KEY_TOTAL_SCROLLS_PREFIX + pkg, 0)
                    val pauses = getPrefs(context).getInt(KEY_TOTAL_PAUSES_PREFIX + pkg, 0)
                    stats[pkg] = DailyAppStat(pkg, scrolls, pauses)
                }
            }
        }
        return stats.values.sortedByDescending { it.totalScrolls }
    }
}
