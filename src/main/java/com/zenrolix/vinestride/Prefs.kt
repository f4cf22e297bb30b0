package com.zenrolix.vinestride

import android.content.Context
import android.content.SharedPreferences

class Prefs(context: Context) {
    /**
     * Every setting lives in one private preferences file, and every setter uses apply(), so
     * writes are saved in the background and a read just after a write already sees the new value.
     */
    private val sp = context.getSharedPreferences("vine_stride", Context.MODE_PRIVATE)

    /**
     * An unset token reads as empty, and the setter trims spaces before storing, so stray blanks
     * never reach the saved value.
     */
    var token: String
        get() = sp.getString(KEY_TOKEN, "") ?: ""
        set(v) = sp.edit().putString(KEY_TOKEN, v.trim()).apply()

    /**
     * Off until the user turns it on.
     */
    var autoSync: Boolean
        get() = sp.getBoolean(KEY_AUTO, false)
        set(v) = sp.edit().putBoolean(KEY_AUTO, v).apply()

    /**
     * Zero means no sync has happened yet.
     */
    var lastSyncAt: Long
        get() = sp.getLong(KEY_LAST_SYNC, 0L)
        set(v) = sp.edit().putLong(KEY_LAST_SYNC, v).apply()

    // Last step count we read from the sensor, and when.
    var sensorLast: Long
        get() = sp.getLong(KEY_LAST_SENSOR, -1L)
        set(v) = sp.edit().putLong(KEY_LAST_SENSOR, v).apply()
    /**
     * Zero until the first sensor reading is stored; the count itself reads -1 until then.
     */
    var sensorLastAt: Long
        get() = sp.getLong(KEY_LAST_SENSOR_AT, 0L)
        set(v) = sp.edit().putLong(KEY_LAST_SENSOR_AT, v).apply()

    // Sensed daily totals, stored as a JSON object.
    var sensorDays: String
        get() = sp.getString(KEY_SENSOR_DAYS, "{}") ?: "{}"
        set(v) = sp.edit().putString(KEY_SENSOR_DAYS, v).apply()

    // Per-(day,hour) step log, stored as a JSON object.
    var hourWatch: String
        get() = sp.getString(KEY_HOUR_WATCH, "{}") ?: "{}"
        set(v) = sp.edit().putString(KEY_HOUR_WATCH, v).apply()

    // Which group the user tracks; -1 until one is chosen.
    var selectedGroup: Int
        get() = sp.getInt(KEY_SELECTED_GROUP, -1)
        set(v) = sp.edit().putInt(KEY_SELECTED_GROUP, v).apply()

    // Celebration/nudge dedupe + weekly-recap rollover (local dates / week keys).
    var confettiDay: String
        get() = sp.getString(KEY_CONFETTI_DAY, "") ?: ""
        set(v) = sp.edit().putString(KEY_CONFETTI_DAY, v).apply()
    /**
     * Like confettiDay, an empty value means no notice has been marked for any day yet.
     */
    var goalNoticeDay: String
        get() = sp.getString(KEY_GOAL_NOTICE_DAY, "") ?: ""
        set(v) = sp.edit().putString(KEY_GOAL_NOTICE_DAY, v).apply()
    /**
     * Empty until a first recap week is stored, so any real week key differs from it.
     */
    var recapWeek: String
        get() = sp.getString(KEY_RECAP_WEEK, "") ?: ""
        set(v) = sp.edit().putString(KEY_RECAP_WEEK, v).apply()

    // Daily notifications. On by default.
    var notifyOn: Boolean
        get() = sp.getBoolean(KEY_NOTIFY_ON, true)
        set(v) = sp.edit().putBoolean(KEY_NOTIFY_ON, v).apply()

    // Whether we've asked for the notification permission once.
    var notifyAsked: Boolean
        get() = sp.getBoolean(KEY_NOTIFY_ASKED, false)
        set(v) = sp.edit().putBoolean(KEY_NOTIFY_ASKED, v).apply()

    // Progressive history backfill state:
    //  - backfillDayCursor: next date whose totals haven't been fetched yet
    //  - backfillHourCursor: next date whose hourly data hasn't been fetched yet
    //  - backfillOldest: oldest date known to have data (blank = not yet discovered)
    //  - backfillSpan: how many days the backfill covers
    var backfillDayCursor: String
        get() = sp.getString(KEY_BF_DAY_CURSOR, "") ?: ""
        set(v) = sp.edit().putString(KEY_BF_DAY_CURSOR, v).apply()
    /**
     * Empty until the hourly backfill has a cursor, and kept apart from the daily cursor so each
     * can advance on its own.
     */
    var backfillHourCursor: String
        get() = sp.getString(KEY_BF_HOUR_CURSOR, "") ?: ""
        set(v) = sp.edit().putString(KEY_BF_HOUR_CURSOR, v).apply()
    /**
     * An empty value means the oldest day has not been found yet, as the backfill notes above say.
     */
    var backfillOldest: String
        get() = sp.getString(KEY_BF_OLDEST, "") ?: ""
        set(v) = sp.edit().putString(KEY_BF_OLDEST, v).apply()
    /**
     * Zero until a span is stored, and also after resetBackfill.
     */
    var backfillSpan: Int
        get() = sp.getInt(KEY_BF_SPAN, 0)
        set(v) = sp.edit().putInt(KEY_BF_SPAN, v).apply()

    /**
     * Removes all four backfill keys in one edit, so no mix of old and new cursors is ever stored;
     * afterwards they read as empty strings and a span of zero.
     */
    fun resetBackfill() {
        sp.edit()
            .remove(KEY_BF_DAY_CURSOR).remove(KEY_BF_HOUR_CURSOR)
            .remove(KEY_BF_OLDEST).remove(KEY_BF_SPAN)
            .apply()
    }

    // Cached details of a newer app version, and when they were last checked.
    var updateCode: Int
        get() = sp.getInt(KEY_UPDATE_CODE, 0)
        set(v) = sp.edit().putInt(KEY_UPDATE_CODE, v).apply()
    /**
     * Name and link read as empty until an update has been stored.
     */
    var updateName: String
        get() = sp.getString(KEY_UPDATE_NAME, "") ?: ""
        set(v) = sp.edit().putString(KEY_UPDATE_NAME, v).apply()
    var updateUrl: String
        get() = sp.getString(KEY_UPDATE_URL, "") ?: ""
        set(v) = sp.edit().putString(KEY_UPDATE_URL, v).apply()
    /**
     * Zero means no update check has been recorded.
     */
    var updateCheckedAt: Long
        get() = sp.getLong(KEY_UPDATE_CHECKED, 0L)
        set(v) = sp.edit().putLong(KEY_UPDATE_CHECKED, v).apply()

    // Age gate.
    var adAge: AdAge
        get() = adAgeFromKey(sp.getString(KEY_AD_AGE, null))
        set(v) = sp.edit().putString(KEY_AD_AGE, v.key).apply()

    // The age the ad consent was asked with, kept apart from adAge.
    var adConsentAge: AdAge
        get() = adAgeFromKey(sp.getString(KEY_AD_CONSENT_AGE, null))
        set(v) = sp.edit().putString(KEY_AD_CONSENT_AGE, v.key).apply()

    // A join link waiting to be handled.
    var pendingInvite: String
        get() = sp.getString(KEY_PENDING_INVITE, "") ?: ""
        set(v) = sp.edit().putString(KEY_PENDING_INVITE, v).apply()

    // The signed-in walker's name.
    var userName: String
        get() = sp.getString(KEY_USER_NAME, "") ?: ""
        set(v) = sp.edit().putString(KEY_USER_NAME, v).apply()

    companion object {
        // DEFAULT_SERVER and PUBLIC_SITE currently hold the same address but are kept as separate
        // values.
        val DEFAULT_SERVER = "https://walkboard.example"
        const val PUBLIC_SITE = "https://walkboard.example"
        // These key strings name values already saved on the device; renaming one makes its stored
        // value unreadable and brings back the default.
        private const val KEY_TOKEN = "personal_token"
        private const val KEY_AUTO = "auto_sync"
        private const val KEY_LAST_SYNC = "last_sync_at"
        private const val KEY_LAST_SENSOR = "sensor_last"
        private const val KEY_LAST_SENSOR_AT = "sensor_last_at"
        private const val KEY_SENSOR_DAYS = "sensor_days"
        private const val KEY_HOUR_WATCH = "hour_watch"
        private const val KEY_SELECTED_GROUP = "selected_group"
        private const val KEY_CONFETTI_DAY = "confetti_day"
        private const val KEY_GOAL_NOTICE_DAY = "goal_notice_day"
        private const val KEY_RECAP_WEEK = "recap_week"
        private const val KEY_AD_AGE = "ad_age"
        private const val KEY_AD_CONSENT_AGE = "ad_consent_age"
        private const val KEY_PENDING_INVITE = "pending_invite"
        private const val KEY_USER_NAME = "user_name"
        private const val KEY_NOTIFY_ON = "notify_on"
        private const val KEY_NOTIFY_ASKED = "notify_asked"
        private const val KEY_UPDATE_CODE = "update_code"
        private const val KEY_UPDATE_NAME = "update_name"
        private const val KEY_UPDATE_URL = "update_url"
        private const val KEY_UPDATE_CHECKED = "update_checked_at"
        private const val KEY_BF_DAY_CURSOR = "backfill_day_cursor"
        private const val KEY_BF_HOUR_CURSOR = "backfill_hour_cursor"
        private const val KEY_BF_OLDEST = "backfill_oldest"
        private const val KEY_BF_SPAN = "backfill_span"
    }
}
