package com.zenrolix.vinestride

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.LocalTime
import java.util.concurrent.CancellationException

/**
 * Two kinds of notice, both optional:
 *  - "Goal reached" the first time today's total passes the target.
 *  - Weekly recap: last completed week vs the week before, on Mondays.
 */
object Notifier {

    private const val CHANNEL = "progress"
    private const val GOAL_ID = 1
    private const val RECAP_ID = 2

    /** True when an alert can actually be delivered right now. */
    fun permitted(context: Context): Boolean {
        val manager = context.getSystemService(NotificationManager::class.java) ?: return false
        if (!manager.areNotificationsEnabled()) return false
        // Below API 33 no runtime permission exists, so the system switch alone decides.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
            context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) ==
            PackageManager.PERMISSION_GRANTED
    }

    /** Called after an automatic sync. Cheap no-op unless a notice is due. */
    suspend fun afterSync(context: Context) {
        val prefs = Prefs(context)
        if (!prefs.notifyOn || !permitted(context)) return
        try {
            val summary = GroupApi.summary(context)
            val history = GroupApi.history(context, summary.userId, days = 15)
            val today = LocalDate.now()

            // Goal reached today: fire once, and not on a day the confetti was already shown.
            if (summary.steps >= history.goalSteps &&
                prefs.goalNoticeDay != today.toString() &&
                prefs.confettiDay != today.toString()
            ) {
                // Stamped before posting so a second sync the same day cannot fire it again, even
                // if posting is skipped.
                prefs.goalNoticeDay = today.toString()
                post(
                    context, GOAL_ID,
                    "Goal reached",
                    "${fmt(summary.steps)} steps today: your ${fmt(history.goalSteps)}-step goal is done.",
                )
            }

            // Weekly recap comes due on Monday mornings.
            if (today.dayOfWeek == DayOfWeek.MONDAY &&
                LocalTime.now().hour >= 7 &&
                prefs.recapWeek != today.toString()
            ) {
                // Stamping the day before the history is read means a failed recap is not retried
                // until next Monday.
                prefs.recapWeek = today.toString()
                val (lastWeek, weekBefore) = completeWeeks(history.days, serverToday())
                post(
                    context, RECAP_ID,
                    "Your week",
                    recapText(lastWeek, weekBefore),
                )
            }
        } catch (e: CancellationException) {
            // Rethrown so coroutine cancellation is not swallowed by the catch-all below.
            throw e
        } catch (_: Exception) {
            // Failures are ignored; the next sync tries again.
        }
    }

    /** The recap line, with the week-over-week trend folded in. */
    fun recapText(last: Long, before: Long): String {
        val trend = trendPercent(last, before)
        // A null trend, for example when there is no earlier week to compare, drops the
        // comparison; 1200 vs 1000 might read "up 20%".
        return "Last week: " + fmt(last) + " steps" + when {
            trend == null -> "."
            trend >= 0 -> ", up $trend% on the week before."
            else -> ", down ${-trend}% on the week before."
        }
    }

    private fun post(context: Context, id: Int, title: String, text: String) {
        // Checked again here because the permission can be revoked between the check in afterSync
        // and posting.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) !=
            PackageManager.PERMISSION_GRANTED
        ) return
        val manager = context.getSystemService(NotificationManager::class.java) ?: return
        // Creating an existing channel again is harmless, so it is done on every post.
        manager.createNotificationChannel(
            NotificationChannel(CHANNEL, "Goal and weekly recap", NotificationManager.IMPORTANCE_DEFAULT)
        )
        // Using the notification id as request code keeps the two notices' intents distinct.
        val open = PendingIntent.getActivity(
            context, id, Intent(context, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE,
        )
        // Reusing a fixed id replaces any earlier notice of the same kind instead of stacking
        // them.
        manager.notify(
            id,
            Notification.Builder(context, CHANNEL)
                .setSmallIcon(R.drawable.ic_notify)
                .setContentTitle(title)
                .setContentText(text)
                .setStyle(Notification.BigTextStyle().bigText(text))
                .setContentIntent(open)
                .setAutoCancel(true)
                .build(),
        )
    }
}
