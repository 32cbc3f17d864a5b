/*
 * Wraps the daily prompt gate around a private SharedPreferences store, and supplies the rule that
 * decides whether the notification prompt is due for a given server day.
 */
package app.feature.call

import android.content.Context
import android.content.SharedPreferences
import java.time.LocalDate

/** 每个日历日最多记录一次通话通知引导展示意向，持久保存在 SharedPreferences 中。 */
internal class DailyCallNotificationPrompt(context: Context) {
    private val preferences = context.getSharedPreferences(
        "call_notification_guidance_v1",
        Context.MODE_PRIVATE,
    )
    private val gate = DailyCallNotificationPromptGate(
        read = { key -> preferences.getString(key, null) },
        write = { key, day -> preferences.edit().putString(key, day).commit() },
    )

    /** 返回是否已预留本日的展示机会。 */
    fun claim(
        userId: Long,
        notificationsAvailable: Boolean,
        serverDay: String,
    ): Boolean = gate.claim(userId, notificationsAvailable, serverDay)
}

/** 仅在通知不可用且本日尚未展示过时返回 true；serverDay 须为 ISO 日期。 */
internal fun shouldShowDailyCallNotificationPrompt(
    notificationsAvailable: Boolean,
    lastPromptDay: String?,
    serverDay: String,
): Boolean {
    // Parsed only to validate the input: a non-ISO serverDay throws DateTimeParseException.
    LocalDate.parse(serverDay)
    // With notifications off, a stored day equal to serverDay gives false, while null or any other
    // stored day gives true.
    return !notificationsAvailable && lastPromptDay != serverDay
}
