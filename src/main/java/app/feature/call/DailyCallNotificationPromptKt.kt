@file:JvmName("DailyCallNotificationPromptKt")

package app.feature.call

import java.time.LocalDate

/** 仅在通知不可用且本日尚未展示过时返回 true；serverDay 须为 ISO 日期。 */
internal fun shouldShowDailyCallNotificationPrompt(
    notificationsAvailable: Boolean,
    lastPromptDay: String?,
    serverDay: String,
): Boolean {
    // Parsing only validates; a non-ISO serverDay throws DateTimeParseException rather than
    // returning false.
    LocalDate.parse(serverDay)
    return !notificationsAvailable && lastPromptDay != serverDay
}
