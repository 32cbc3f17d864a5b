/*
 * Chooses the single screen the female role shows on each composition, checking a fixed priority:
 * safety-overlay settings, live call, pending match offer, settings, other communication, then the
 * home screen. Two launched effects run alongside the screen choice. One runs on first
 * composition, and the other runs whenever an offer's accepted conversation id changes. All state
 * arrives as Compose State read during composition, so a change in any of it recomposes and may
 * switch the branch. Callbacks route back into the three coordinators and pass "female" as the
 * role string.
 */
package app.core.navigation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.navigation.NavHostController
import app.feature.chat.CommunicationCoordinator
import app.feature.chat.CommunicationUiState
import app.feature.female.FemaleHomeScreen
import app.feature.female.FemaleHomeScreenAction
import app.feature.matching.MatchOfferScreen
import app.feature.matching.MatchingCoordinator
import app.feature.matching.MatchingUiState
import app.feature.settings.SettingsCoordinator
import app.feature.settings.SettingsCoordinatorUiState

/**
 * This function sets incomingRejectRequested to true on an incoming reject and never resets it.
 */
@Composable
internal fun FemaleRoleSurfaces(
    matchingState: State<MatchingUiState>,
    communicationState: State<CommunicationUiState>,
    settingsState: State<SettingsCoordinatorUiState>,
    matchingCoordinator: MatchingCoordinator,
    communicationCoordinator: CommunicationCoordinator,
    settingsCoordinator: SettingsCoordinator,
    navController: NavHostController,
    liveVideoSafetyOverlay: Boolean,
    incomingRejectRequested: MutableState<Boolean>,
) {
    // Keyed on Unit, so the enter action runs once when this composable enters composition, not on
    // each recomposition.
    LaunchedEffect(Unit) {
        EnterFemaleAction(matchingCoordinator)()
    }
    // Once an offer is accepted, jump into the conversation it produced.
    val acceptedConversationId = matchingState.value.offer?.acceptedConversationId
    // Restarts each time the id changes, including a change back to null, and the action is then
    // called with that null.
    LaunchedEffect(acceptedConversationId) {
        OpenAcceptedConversationAction(acceptedConversationId, communicationCoordinator, matchingCoordinator)()
    }
    val offer = matchingState.value.offer
    // The overlay flag wins over every other state, even an active live call. It shows settings
    // with the same callbacks as the later settings branch.
    if (liveVideoSafetyOverlay) {
        SettingsSurface(
            state = settingsState.value,
            coordinator = settingsCoordinator,
            onOpenConversations = {
                settingsCoordinator.closeSettings()
                communicationCoordinator.openConversationList("female")
            },
            onBack = { openHome(settingsCoordinator, communicationCoordinator, matchingCoordinator, "female") },
            onOpenTerms = { navController.navigate(Routes.GLOBAL_TERMS) { launchSingleTop = true } },
            onOpenPrivacy = { navController.navigate(Routes.GLOBAL_PRIVACY) { launchSingleTop = true } },
        )
    } else if (communicationState.value.active && communicationState.value.route in LIVE_CALL_ROUTES) {
        // A live-call route outranks a pending offer. With an offer present and the route in
        // LIVE_CALL_ROUTES, the call shows; with any other route, the offer shows instead.
        CommunicationSurface(
            state = communicationState.value,
            coordinator = communicationCoordinator,
            settingsCoordinator = settingsCoordinator,
            onIncomingReject = { incomingRejectRequested.value = true },
            onBack = { openHome(settingsCoordinator, communicationCoordinator, matchingCoordinator, "female") },
        )
    } else if (offer != null) {
        // remember keyed on the coordinator keeps one handler instance across recompositions until
        // the coordinator changes.
        MatchOfferScreen(
            state = offer,
            onAction = remember(matchingCoordinator) { MatchOfferActionHandler(matchingCoordinator) },
        )
    } else if (settingsState.value.active) {
        SettingsSurface(
            state = settingsState.value,
            coordinator = settingsCoordinator,
            onOpenConversations = {
                settingsCoordinator.closeSettings()
                communicationCoordinator.openConversationList("female")
            },
            onBack = { openHome(settingsCoordinator, communicationCoordinator, matchingCoordinator, "female") },
            onOpenTerms = { navController.navigate(Routes.GLOBAL_TERMS) { launchSingleTop = true } },
            onOpenPrivacy = { navController.navigate(Routes.GLOBAL_PRIVACY) { launchSingleTop = true } },
        )
    } else if (communicationState.value.active) {
        // Reached only for active communication outside the live-call routes, with no offer
        // present and settings inactive.
        CommunicationSurface(
            state = communicationState.value,
            coordinator = communicationCoordinator,
            settingsCoordinator = settingsCoordinator,
            onIncomingReject = { incomingRejectRequested.value = true },
            onBack = { openHome(settingsCoordinator, communicationCoordinator, matchingCoordinator, "female") },
        )
    } else {
        // Fallback when no other surface is active. The navigation actions below are handled here,
        // and every other action goes to the matching coordinator.
        FemaleHomeScreen(
            state = matchingState.value.femaleHome,
            onAction = { action ->
                when (action) {
                    FemaleHomeScreenAction.OpenConversations -> {
                        communicationCoordinator.openConversationList("female")
                    }
                    FemaleHomeScreenAction.OpenSettings -> {
                        settingsCoordinator.openSettings("female")
                    }
                    is FemaleHomeScreenAction.OpenConversation -> {
                        communicationCoordinator.openConversation(action.conversationId, "female")
                    }
                    else -> matchingCoordinator.onFemaleHomeAction(action)
                }
            },
        )
    }
}
