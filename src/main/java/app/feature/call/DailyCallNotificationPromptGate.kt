/*
 * Records, per user, the last day a prompt was claimed, under a hex SHA-256 key, with an in-memory
 * copy in front of the injected read and write functions.
 */
package app.feature.call

import java.security.MessageDigest

/** 以用户 ID 的 SHA-256 摘要为键，串行化读写，避免重复预留。 */
internal class DailyCallNotificationPromptGate(
    private val read: (String) -> String?,
    private val write: (String, String) -> Unit,
) {
    private val memory = LinkedHashMap<String, String>()

    @Synchronized
    fun claim(
        userId: Long,
        notificationsAvailable: Boolean,
        serverDay: String,
    ): Boolean {
        require(userId > 0)
        val digest = MessageDigest.getInstance("SHA-256")
            .digest("call-notification:$userId".toByteArray(Charsets.UTF_8))
        val key = digest.joinToString("") { "%02x".format(it) }
        // The memory copy is checked first, so a claim made in this instance is seen again without
        // another read.
        val stored = memory[key] ?: read(key)
        if (!shouldShowDailyCallNotificationPrompt(notificationsAvailable, stored, serverDay)) {
            return false
        }
        memory[key] = serverDay
        write(key, serverDay)
        return true
    }
}
