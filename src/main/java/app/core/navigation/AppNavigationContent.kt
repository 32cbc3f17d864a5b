/*
 * Chooses which screen one navigation destination shows, using shared coordinators and observed UI
 * state. Each composition reads the settings, communication and matching State values. It shows
 * the first match among a safety overlay, a live call, settings, other communication, and finally
 * the screen for the current matching route. Actions from those screens go back to the
 * coordinators, which update the observed state and so drive the next choice. Reading each .value
 * inside the composable makes it recompose whenever any of the three states changes.
 */
package app.core.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import app.feature.auth.AdmissionViewModel
import app.feature.chat.CommunicationCoordinator
import app.feature.chat.CommunicationUiState
import app.feature.male.AvailableWomenScreen
import app.feature.male.FemaleProfileScreen
import app.feature.male.FemaleProfileScreenAction
import app.feature.male.MaleHomeScreen
import app.feature.male.MaleHomeScreenAction
import app.feature.matching.MatchingCoordinator
import app.feature.matching.MatchingRoute
import app.feature.matching.MatchingUiState
import app.feature.matching.RandomMatchingScreen
import app.feature.matching.RandomMatchingScreenAction
import app.feature.settings.SettingsCoordinator
import app.feature.settings.SettingsCoordinatorUiState

/**
 * The dependencies are fixed per instance. liveVideoSafetyOverlay is a plain Boolean rather than
 * State, so changing it takes a new instance, while the three State fields are re-read on every
 * composition.
 */
internal class AppNavigationContent(
    private val matchingCoordinator: MatchingCoordinator,
    private val liveVideoSafetyOverlay: Boolean,
    private val settingsCoordinator: SettingsCoordinator,
    private val communicationCoordinator: CommunicationCoordinator,
    private val navController: NavHostController,
    private val incomingRejectRequested: MutableState<Boolean>,
    private val admissionViewModel: AdmissionViewModel,
    private val settingsState: State<SettingsCoordinatorUiState>,
    private val communicationState: State<CommunicationUiState>,
    private val matchingState: State<MatchingUiState>,
) {
    @Composable
    @Suppress("LongMethod")
    operator fun invoke(animatedContentScope: AnimatedContentScope, entry: NavBackStackEntry) {
        // Keyed on Unit, the block returned by matchingEffect starts when this content enters
        // composition and is cancelled when it leaves. Recomposition does not restart it.
        LaunchedEffect(Unit, matchingEffect(matchingCoordinator))
        // Overlays and active surfaces take precedence over the matching route.
        when {
            // This branch is checked first. With the overlay flag set, the settings surface shows
            // even when settingsState is inactive or a call is in progress.
            liveVideoSafetyOverlay -> SettingsSurface(
                state = settingsState.value,
                coordinator = settingsCoordinator,
                onOpenConversations = { settingsCoordinator.closeSettings(); communicationCoordinator.openConversationList("male") },
                onBack = { openHome(settingsCoordinator, communicationCoordinator, matchingCoordinator, "male") },
                onOpenTerms = remember(navController) { { navController.navigate(Routes.GLOBAL_TERMS) { launchSingleTop = true } } },
                onOpenPrivacy = remember(navController) { { navController.navigate(Routes.GLOBAL_PRIVACY) { launchSingleTop = true } } },
            )
            // A live-call route outranks settings. If communication is active on a route in
            // LIVE_CALL_ROUTES and settings is also active, the call surface shows. Off those
            // routes, settings wins at the next branch.
            communicationState.value.active && communicationState.value.route in LIVE_CALL_ROUTES -> {
                // onIncomingReject only sets the shared incomingRejectRequested flag to true and
                // calls no coordinator. The remembered lambdas keep the same instance across
                // recompositions while their keys are unchanged.
                CommunicationSurface(
                    state = communicationState.value,
                    coordinator = communicationCoordinator,
                    settingsCoordinator = settingsCoordinator,
                    onIncomingReject = remember(incomingRejectRequested) { { incomingRejectRequested.value = true } },
                    onBack = remember(settingsCoordinator, communicationCoordinator, matchingCoordinator) {
                        { openHome(settingsCoordinator, communicationCoordinator, matchingCoordinator, "male") }
                    },
                )
            }
            // Takes the same arguments as the overlay branch. It is reached only when the overlay
            // flag is off and no live-call route is active.
            settingsState.value.active -> SettingsSurface(
                state = settingsState.value,
                coordinator = settingsCoordinator,
                onOpenConversations = { settingsCoordinator.closeSettings(); communicationCoordinator.openConversationList("male") },
                onBack = { openHome(settingsCoordinator, communicationCoordinator, matchingCoordinator, "male") },
                onOpenTerms = remember(navController) { { navController.navigate(Routes.GLOBAL_TERMS) { launchSingleTop = true } } },
                onOpenPrivacy = remember(navController) { { navController.navigate(Routes.GLOBAL_PRIVACY) { launchSingleTop = true } } },
            )
            // Covers communication outside the live-call routes. It shows only when settings is
            // inactive, because settings is checked first.
            communicationState.value.active -> CommunicationSurface(
                state = communicationState.value,
                coordinator = communicationCoordinator,
                settingsCoordinator = settingsCoordinator,
                onIncomingReject = remember(incomingRejectRequested) { { incomingRejectRequested.value = true } },
                onBack = remember(settingsCoordinator, communicationCoordinator, matchingCoordinator) {
                    { openHome(settingsCoordinator, communicationCoordinator, matchingCoordinator, "male") }
                },
            )
            else -> when (matchingState.value.route) {
            // With no surface active, matchingState.value.route picks the screen, and each screen
            // receives its own slice of the matching state.
            MatchingRoute.MALE_HOME -> MaleHomeScreen(matchingState.value.maleHome, remember(communicationCoordinator, settingsCoordinator, matchingCoordinator) {
                { action: MaleHomeScreenAction ->
                    when (action) {
                        // Opening conversations, the wallet or settings goes to the communication
                        // or settings coordinator. Every other home action goes to
                        // matchingCoordinator.
                        MaleHomeScreenAction.OpenConversations -> communicationCoordinator.openConversationList("male")
                        MaleHomeScreenAction.OpenWallet -> settingsCoordinator.openWallet()
                        MaleHomeScreenAction.OpenSettings -> settingsCoordinator.openSettings("male")
                        else -> matchingCoordinator.onMaleHomeAction(action)
                    }
                }
            })
            MatchingRoute.RANDOM_MATCHING -> RandomMatchingScreen(matchingState.value.random, remember(matchingCoordinator, communicationCoordinator) {
                { action: RandomMatchingScreenAction ->
                    if (action is RandomMatchingScreenAction.OpenConversation) {
                        // The matching coordinator sees OpenConversation first, and then the
                        // conversation for action.conversationId is opened with the "male" role.
                        matchingCoordinator.onRandomAction(action)
                        communicationCoordinator.openConversation(action.conversationId, "male")
                    } else {
                        // All other random-matching actions reach only the matching coordinator.
                        matchingCoordinator.onRandomAction(action)
                    }
                }
            })
            // The handler is remembered per matchingCoordinator, so one instance lives as long as
            // the coordinator stays the same.
            MatchingRoute.AVAILABLE_WOMEN -> AvailableWomenScreen(matchingState.value.women, remember(matchingCoordinator) { AvailableWomenActionHandler(matchingCoordinator) })
            // Here OpenConversation skips matching entirely and opens the conversation directly,
            // so matchingCoordinator never receives it.
            MatchingRoute.FEMALE_PROFILE -> FemaleProfileScreen(matchingState.value.profile, remember(communicationCoordinator, matchingCoordinator) {
                { action: FemaleProfileScreenAction ->
                    when (action) {
                        is FemaleProfileScreenAction.OpenConversation -> communicationCoordinator.openConversation(action.conversationId, "male")
                        else -> matchingCoordinator.onProfileAction(action)
                    }
                }
            })
            // A male session never renders the female home. Instead it shows a fixed restriction
            // message, with a handler built from admissionViewModel that restarts login.
            MatchingRoute.FEMALE_HOME -> RestrictedScreen("服务端角色边界不允许男性进入女性首页", remember(admissionViewModel) { RestartLoginHandler(admissionViewModel) })
            }
        }
    }
}
