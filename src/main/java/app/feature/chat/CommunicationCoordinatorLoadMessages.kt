/*
 * Loads one conversation's timeline through the coordinator's repository and writes the result
 * into the coordinator's shared chat state. A busy flag can be raised first. On success, messages,
 * timeline items, statuses and cursor are replaced, and the messages then go to
 * autoAcknowledgeLatest. On failure, handleFailure receives a callback that clears busy and stores
 * the error.
 */
package app.feature.chat

import app.core.network.ApiResult

import kotlinx.coroutines.flow.update

internal class CommunicationCoordinatorLoadMessages(
    private val showBusy: Boolean,
    private val coordinator: CommunicationCoordinator,
    private val conversationId: Long,
) {
    suspend operator fun invoke() {
        // When showBusy is false, busy and any earlier error stay as they were until the result
        // arrives.
        if (showBusy) {
            coordinator.mutableState.update { state ->
                state.copy(chat = state.chat.copy(busy = true, error = null))
            }
        }
        when (val result = coordinator.repository.timeline(conversationId)) {
            is ApiResult.Success -> {
                // Items the mapper returns null for are dropped, so timelineItems can be shorter
                // than the server list.
                val timelineItems =
                    result.data.items
                        .mapNotNull(coordinator::mapTimelineItem)
                // Only timeline items that carry a message end up here, so messages is a subset of
                // timelineItems.
                val messages =
                    timelineItems
                        .mapNotNull(ChatTimelineItem::message)
                coordinator.mutableState.update { state ->
                    state.copy(
                        chat =
                            state.chat.copy(
                                conversationStatus = result.data.conversationStatus,
                                relationshipStatus = result.data.relationshipStatus,
                                messages = messages,
                                timelineItems = timelineItems,
                                busy = false,
                                error = null,
                                nextCursor = result.data.nextCursor,
                            )
                    )
                }
                // Runs after the state update, so the list passed here is the one the state now
                // holds.
                coordinator.autoAcknowledgeLatest(messages)
            }
            is ApiResult.Failure -> coordinator.handleFailure(result) { error ->
                coordinator.mutableState.update { current ->
                    current.copy(
                        chat =
                            current.chat.copy(
                                busy = false,
                                error = error,
                            )
                    )
                }
            }
        }
    }
}
