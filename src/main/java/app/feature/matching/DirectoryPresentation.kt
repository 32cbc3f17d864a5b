/*
 * Maps directory status strings and profile state to fixed display labels.
 */
package app.feature.matching

fun directoryPresenceLabel(status: String): String = when (status) { "online", "available", "online_available" -> "在线"; "busy", "busy_matching" -> "忙碌中"; else -> "离线" }
/**
 * Checks run in order, so a positive conversation id wins even when unavailable is true.
 */
fun directoryProfileActionLabel(conversationId: Long?, canInvite: Boolean, status: String, unavailable: Boolean): String = when { conversationId != null && conversationId > 0L -> "继续聊天"; unavailable -> "资料暂不可用"; canInvite -> "邀请她匹配"; status == "busy" || status == "busy_matching" -> "正在忙碌"; else -> "暂未在线" }
