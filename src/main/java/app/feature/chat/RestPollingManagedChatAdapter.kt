/*
 * Supplies the real provider mode and its notice while keeping the interface defaults, so its
 * signal flows stay empty and activate, deactivate and release do nothing.
 */
package app.feature.chat

import app.core.network.ConversationMessageData

class RestPollingManagedChatAdapter : ManagedChatAdapter {
    override val providerMode = "real"
    override val boundaryNotice =
        "消息与会话状态由服务端保存并通过加密 REST 同步，不依赖付费 IM 套餐。"

    /**
     * Maps each field the same way the dev_mock adapter does.
     */
    override fun mapServerMessage(message: ConversationMessageData): ManagedChatMessage = ManagedChatMessage(
        messageId = message.messageId,
        senderId = message.senderId,
        text = message.text.orEmpty(),
        moderationStatus = message.moderationStatus,
        deliveryStatus = message.deliveryStatus,
        serverTimestamp = message.sentAt ?: message.createdAt,
    )
}
