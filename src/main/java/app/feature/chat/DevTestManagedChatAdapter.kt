/*
 * Supplies the dev_mock provider mode and its notice, and keeps the interface defaults, so its
 * signal flows stay empty and its lifecycle hooks do nothing.
 */
package app.feature.chat

import app.core.network.ConversationMessageData

class DevTestManagedChatAdapter : ManagedChatAdapter {
    override val providerMode = "dev_mock"
    override val boundaryNotice =
        "开发验证环境：文字记录来自服务端；Chat 供应商仅为 dev/test 替身，不代表腾讯 Chat 已接通。"

    /**
     * Null text becomes an empty string, and the timestamp is sentAt when present, else createdAt.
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
