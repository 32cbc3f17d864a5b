/*
 * Drives the app's top-level navigation from four state sources: the admission view model, the
 * matching coordinator, the communication coordinator and the settings coordinator. Admission
 * route changes rebuild the NavHost back stack. Incoming calls pull the user to their role's
 * boundary destination, and session expiry reported by any coordinator restarts login. Two
 * saveable values remember a terms or privacy page left for an incoming call. That page is
 * restored only if the call is rejected, and the memory is dropped once a call connects.
 * CommunicationSurface and SettingsSurface map each coordinator route to one screen, handing
 * wallet, ledger and safety actions across to the settings coordinator.
 */
package app.core.navigation

import android.app.Application
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import app.core.ui.AdmissionScaffold
import app.feature.auth.AdmissionRoute
import app.feature.auth.AdmissionViewModel
import app.feature.call.AppVisibilityRegistry
import app.feature.call.CallConfirmScreen
import app.feature.call.CallConfirmScreenAction
import app.feature.call.CallMediaPreparation
import app.feature.call.CallNotificationGuidance
import app.feature.call.CallResultScreen
import app.feature.call.CallResultScreenAction
import app.feature.call.IncomingCallLaunchRegistry
import app.feature.call.IncomingCallScreen
import app.feature.call.IncomingCallScreenAction
import app.feature.call.VideoCallScreen
import app.feature.call.VideoCallScreenAction
import app.feature.call.VoiceCallScreen
import app.feature.chat.ChatScreen
import app.feature.chat.ChatScreenAction
import app.feature.chat.CommunicationCoordinator
import app.feature.chat.CommunicationRoute
import app.feature.chat.CommunicationRuntime
import app.feature.chat.CommunicationUiState
import app.feature.chat.ConversationListScreen
import app.feature.chat.ConversationListScreenAction
import app.feature.chat.ManagedChatMessage
import app.feature.female.FemaleHomeScreenAction
import app.feature.male.MaleHomeScreenAction
import app.feature.matching.MatchingCoordinator
import app.feature.matching.MatchingRoute
import app.feature.safety.SafetyActionScreen
import app.feature.settings.BlockedUsersScreen
import app.feature.settings.ProfileDisplayPhotosScreen
import app.feature.settings.ProfileSettingsEditScreen
import app.feature.settings.SettingsCoordinator
import app.feature.settings.SettingsCoordinatorUiState
import app.feature.settings.SettingsRoute
import app.feature.settings.SettingsScreen
import app.feature.settings.SettingsScreenAction
import kotlinx.coroutines.CoroutineScope
import app.feature.support.BillingSupportScreen
import app.feature.wallet.LedgerScreen
import app.feature.wallet.WalletScreen

/**
 * Communication routes in which a call is ringing or in progress. Unlike the connected-call check
 * inside AppNavigation, this set also counts INCOMING_CALL.
 */
internal val LIVE_CALL_ROUTES = setOf(
    CommunicationRoute.INCOMING_CALL,
    CommunicationRoute.VOICE_CALL,
    CommunicationRoute.VIDEO_CALL
)

/**
 * The defaults resolve the view models from the nearest ViewModelStoreOwner. The communication
 * coordinator comes from CommunicationRuntime, which needs the application context cast to
 * Application; that cast throws if the context is any other type.
 */
@Composable
fun AppNavigation(
    model: AdmissionViewModel = viewModel(),
    coordinator: MatchingCoordinator = viewModel(),
    communicationCoordinator: CommunicationCoordinator = CommunicationRuntime.get(
        LocalContext.current.applicationContext as Application
    ),
    settingsCoordinator: SettingsCoordinator = viewModel(),
    controller: NavHostController = rememberNavController()
) {
    val context = LocalContext.current
    // Each State object is kept next to its delegated value. The destinations below receive the
    // State itself rather than a snapshot, while the effects in this function read the delegated
    // value.
    val stateDelegate = model.uiState.collectAsState()
    val state by stateDelegate
    val matchingState = coordinator.uiState.collectAsState()
    val matching by matchingState
    val communicationState = communicationCoordinator.uiState.collectAsState()
    val communication by communicationState
    val settingsState = settingsCoordinator.uiState.collectAsState()
    val settings by settingsState
    // Null means no launch request is pending. A non-null request stays in the registry until the
    // second effect consumes it by call id.
    val launchedIncomingCall by IncomingCallLaunchRegistry.request.collectAsState()
    // Holds the terms or privacy route that was on screen when an incoming call took over.
    // rememberSaveable keeps it across configuration changes.
    var foregroundGlobalReturnRoute by rememberSaveable { mutableStateOf<String?>(null) }
    // Kept as a MutableState so the boundary destinations can receive and set it. The reject flow
    // reads it after the incoming call ends.
    val incomingRejectState = rememberSaveable { mutableStateOf(false) }
    var incomingRejectRequested by incomingRejectState

    // Composed unconditionally, before the NavHost, so media preparation runs whichever
    // destination is showing. Its result goes straight back to the communication coordinator.
    CallMediaPreparation(
        state = communication.mediaPreparation,
        onResult = communicationCoordinator::onCallMediaPreparationResult
    )

    // Also composed outside the NavHost. Skipping notifications, opening system settings and
    // returning from them are each reported to the communication coordinator.
    CallNotificationGuidance(
        state = communication.notificationGuidance,
        onSkip =
            communicationCoordinator::continueWithoutNotification,
        onSettingsOpening = communicationCoordinator::openNotificationSettings,
        onSettingsReturned = communicationCoordinator::notificationSettingsReturned
    )

    // True only when communication shows VIDEO_CALL, settings shows SAFETY, and the safety
    // callSessionId equals the video callId. For example, ids "c1" and "c1" give true. The
    // explicit null check stops a null session id from matching a null callId.
    val callScreenOwnsLiveSession =
        communication.active &&
            communication.route == CommunicationRoute.VIDEO_CALL &&
            settings.active &&
            settings.route == SettingsRoute.SAFETY &&
            settings.safety.callSessionId != null &&
            settings.safety.callSessionId == communication.videoCall.callId
    // Reruns on every admission route change. Only the two entry boundaries yield a role, so the
    // managed communication session is switched on for those routes and off for every other route.
    LaunchedEffect(state.route) {
        val role = when (state.route) {
            AdmissionRoute.MALE_ENTRY_BOUNDARY -> "male"
            AdmissionRoute.FEMALE_ENTRY_BOUNDARY -> "female"
            else -> null
        }
        role?.let(communicationCoordinator::synchronizeAuthorizedRole)
        communicationCoordinator.syncManagedCommunicationSession(role != null)
        // Only these three routes end an active call. LOADING, ROLE_SELECTION, PROFILE_EDIT and
        // REVIEW_STATUS leave the call alone.
        if (state.route in setOf(
                AdmissionRoute.LOGIN,
                AdmissionRoute.AGREEMENT,
                AdmissionRoute.RESTRICTED
            )
        ) {
            communicationCoordinator.stopCallForSessionLoss()
        }
        // Navigation is skipped when the target is already current. This keeps reruns from
        // rebuilding the same destination.
        val target = state.route.toNavigationRoute()
        if (controller.currentDestination?.route != target) {
            controller.navigate(target) {
                // Pops every destination above the graph root. The target becomes the only entry,
                // so Back cannot return to an earlier admission step.
                popUpTo(controller.graph.id) { inclusive = false }
                launchSingleTop = true
            }
        }
    }
    // Keyed on the admission route as well as the request. A launch that arrives while admission
    // is still loading or logging in waits, and it runs once a male or female boundary is reached.
    LaunchedEffect(launchedIncomingCall, state.route) {
        val request = launchedIncomingCall ?: return@LaunchedEffect
        val role = when (state.route) {
            AdmissionRoute.MALE_ENTRY_BOUNDARY -> "male"
            AdmissionRoute.FEMALE_ENTRY_BOUNDARY -> "female"
            else -> null
        } ?: return@LaunchedEffect
        communicationCoordinator.synchronizeAuthorizedRole(role)
        communicationCoordinator.openIncomingCallFromLaunch(
            request.callId,
            request.fromNotification
        )
        // Consumed only after the coordinator has opened the call, so a request that returned
        // early stays pending for the next rerun.
        IncomingCallLaunchRegistry.consume(request.callId)
    }
    // Brings the user to the boundary destination for the communication role whenever a call with
    // an id starts ringing. A role other than "male" or "female" does nothing.
    LaunchedEffect(communication.route, communication.incomingCall.callId) {
        if (
            communication.route == CommunicationRoute.INCOMING_CALL &&
                communication.incomingCall.callId != null
        ) {
            val incomingRoute = when (communication.role) {
                "male" -> Routes.MALE_BOUNDARY
                "female" -> Routes.FEMALE_BOUNDARY
                else -> null
            } ?: return@LaunchedEffect
            val currentRoute = controller.currentDestination?.route
            if (currentRoute != incomingRoute) {
                // The current route is remembered only while the app is in the foreground and only
                // when it is the global terms or privacy page.
                if (
                    AppVisibilityRegistry.foreground &&
                        (
                            currentRoute == Routes.GLOBAL_TERMS ||
                                currentRoute == Routes.GLOBAL_PRIVACY
                            )
                ) {
                    foregroundGlobalReturnRoute = currentRoute
                }
                // No popUpTo is used, so the terms or privacy page stays on the back stack beneath
                // the boundary.
                controller.navigate(incomingRoute) { launchSingleTop = true }
            }
        }
    }
    // Waits until a requested reject has actually moved communication off INCOMING_CALL. Example:
    // the user is on GLOBAL_TERMS, a call rings and GLOBAL_TERMS is saved, then the user rejects.
    // When the route changes, both values are cleared and GLOBAL_TERMS is navigated back to.
    LaunchedEffect(incomingRejectRequested, communication.route) {
        if (
            incomingRejectRequested &&
                communication.route != CommunicationRoute.INCOMING_CALL
        ) {
            incomingRejectRequested = false
            val returnRoute = foregroundGlobalReturnRoute
            foregroundGlobalReturnRoute = null
            if (returnRoute != null && controller.currentDestination?.route != returnRoute) {
                controller.navigate(returnRoute) { launchSingleTop = true }
            }
        }
    }
    // Once a voice or video call connects, the saved return page and any pending reject are
    // dropped. A later end of the call therefore never jumps back to terms or privacy.
    LaunchedEffect(communication.route) {
        if (communication.route in setOf(CommunicationRoute.VOICE_CALL, CommunicationRoute.VIDEO_CALL)) {
            foregroundGlobalReturnRoute = null
            incomingRejectRequested = false
        }
    }
    // Keyed on the flag, so login restarts when the flag becomes true. It does not restart again
    // while the flag stays true.
    LaunchedEffect(matching.sessionExpired) {
        if (matching.sessionExpired) {
            model.restartLogin()
        }
    }
    LaunchedEffect(communication.sessionExpired) {
        if (communication.sessionExpired) {
            model.restartLogin()
        }
    }
    // Any matching route other than FEMALE_HOME sends the male SwitchAccount action.
    LaunchedEffect(settings.sessionExpired) {
        if (settings.sessionExpired) {
            // Settings' logout is the app's account switch, so matching signs out too and drops
            // its photo caches and jobs.
            if (matching.route == MatchingRoute.FEMALE_HOME) {
                coordinator.onFemaleHomeAction(FemaleHomeScreenAction.SwitchAccount)
            } else {
                coordinator.onMaleHomeAction(MaleHomeScreenAction.SwitchAccount)
            }
            model.restartLogin()
        }
    }
    // The report and call session ids are keys too. A second report with the same result message
    // still reruns this effect.
    LaunchedEffect(
        settings.safety.resultMessage,
        settings.safety.reportId,
        settings.safety.callSessionId
    ) {
        if (settings.safety.resultMessage == "block_completed") {
            // A blank chat role opens nothing.
            communication.chat.role.takeIf { it.isNotBlank() }?.let(
                communicationCoordinator::openConversationList
            )
        }
        val reportId = settings.safety.reportId
        val callSessionId = settings.safety.callSessionId
        if (
            settings.safety.resultMessage == "report_submitted" &&
                reportId != null &&
                callSessionId != null
        ) {
            // The snapshot tag combines the report id with a prefix; reportId 42 gives
            // "report-42".
            communicationCoordinator.requestUserReportImmediateSnapshot(
                callSessionId,
                "report-$reportId"
            )
        }
    }

    // Starts on LOADING. The first effect then navigates to whatever the admission route maps to.
    NavHost(navController = controller, startDestination = Routes.LOADING) {
        composable(Routes.LOADING, content = AppNavigationSharedContent.loadingRoute)
        // Each admission destination passes its composable scope and back stack entry to a route
        // builder, together with the admission model and its State.
        composable(Routes.AGREEMENT) { AgreementRoute(model, stateDelegate)(this, it) }
        composable(Routes.LOGIN) { LoginRoute(controller, model, stateDelegate)(this, it) }
        composable(Routes.GLOBAL_TERMS) { GlobalTermsRoute(controller, stateDelegate)(this, it) }
        composable(Routes.GLOBAL_PRIVACY) { GlobalPrivacyRoute(controller, stateDelegate)(this, it) }
        composable(Routes.ROLE) { ProfileEditRouteDestination(model, stateDelegate).Content(this, it) }
        composable(Routes.PROFILE) { ProfileEditDestination(model, stateDelegate).Content(this, it) }
        composable(Routes.REVIEW) { ReviewStatusDestination(model, stateDelegate).Content(this, it) }
        // Settings stay behind a live call, except for a safety report on the current video call.
        composable(Routes.MALE_BOUNDARY) {
            // The male boundary receives every coordinator, their States, the reject flag and the
            // live-session check computed above.
            AppNavigationContent(
                coordinator, callScreenOwnsLiveSession, settingsCoordinator, communicationCoordinator, controller,
                incomingRejectState, model, settingsState, communicationState, matchingState,
            )(this, it)
        }
        composable(Routes.FEMALE_BOUNDARY) {
            FemaleRoleSurfaces(
                matchingState, communicationState, settingsState, coordinator, communicationCoordinator,
                settingsCoordinator, controller, callScreenOwnsLiveSession, incomingRejectState,
            )
        }
        composable(Routes.RESTRICTED) { RestrictedRoute(model, stateDelegate)(this, it) }
    }
}

/**
 * Closes settings and backs out of the conversation list before entering the matching side for the
 * role. Any role other than "male" or "female" performs only the first two steps.
 */
internal fun openHome(
    settingsCoordinator: SettingsCoordinator,
    communicationCoordinator: CommunicationCoordinator,
    coordinator: MatchingCoordinator,
    role: String,
) {
        settingsCoordinator.closeSettings()
        communicationCoordinator.onConversationListAction(
            ConversationListScreenAction.Back
        )
        when (role) {
            "male" -> {
                coordinator.enterMale()
            }
            "female" -> {
                coordinator.enterFemale()
            }
        }
    }

/** Enters the matching coordinator's male side when the male workspace is shown. */
internal fun matchingEffect(matchingCoordinator: MatchingCoordinator): suspend CoroutineScope.() -> Unit = {
    EnterMaleAction(matchingCoordinator)()
}

/**
 * The same Routes as the composable registrations above. The first effect compares them with
 * currentDestination.route.
 */
private fun AdmissionRoute.toNavigationRoute(): String = when (this) {
    // The when is exhaustive over AdmissionRoute, so adding a route without a mapping fails to
    // compile.
    AdmissionRoute.LOADING -> Routes.LOADING
    AdmissionRoute.AGREEMENT -> Routes.AGREEMENT
    AdmissionRoute.LOGIN -> Routes.LOGIN
    AdmissionRoute.ROLE_SELECTION -> Routes.ROLE
    AdmissionRoute.PROFILE_EDIT -> Routes.PROFILE
    AdmissionRoute.REVIEW_STATUS -> Routes.REVIEW
    AdmissionRoute.MALE_ENTRY_BOUNDARY -> Routes.MALE_BOUNDARY
    AdmissionRoute.FEMALE_ENTRY_BOUNDARY -> Routes.FEMALE_BOUNDARY
    AdmissionRoute.RESTRICTED -> Routes.RESTRICTED
}

@Composable
internal fun LoadingScreen() {
    // A spinner centred in a box that fills the screen.
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
}

@Composable
internal fun RestrictedScreen(reason: String?, onRestart: () -> Unit) {
    // The server-supplied reason is shown when present; otherwise a fixed explanation replaces it.
    // The button runs onRestart.
    AdmissionScaffold(
        "当前账号无法继续",
        reason ?: "账号状态由服务端限制。客户端不会绕过该结果。",
        false,
        null,
        null
    ) {
        Text("角色、匹配和在线能力均由服务端鉴权。")
        Button(
            onClick = onRestart,
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 8.dp),
            content = AppNavigationSharedContent.backToLoginLabel,
        )
    }
}

/**
 * Shows the screen for the communication route. Actions that belong to settings, such as safety,
 * wallet and ledger, go to the settings coordinator, and everything else goes to the communication
 * coordinator.
 */
@Composable
internal fun CommunicationSurface(
    state: CommunicationUiState,
    coordinator: CommunicationCoordinator,
    settingsCoordinator: SettingsCoordinator,
    onIncomingReject: () -> Unit,
    onBack: () -> Unit
) {
    when (state.route) {
        CommunicationRoute.CONVERSATIONS -> ConversationListScreen(
            state = state.conversations,
            onAction = coordinator::onConversationListAction,
            onBack = onBack,
            onSettings = {
                settingsCoordinator.openSettings(state.role)
            }
        )
        // A safety action is handled only when the other user is known. Evidence is the ids of
        // that user's messages: with messages from A, B and A and other user A, two ids are sent.
        // Without an other user, the action falls through to the coordinator.
        CommunicationRoute.CHAT -> ChatScreen(state.chat) { action ->
            if (action == ChatScreenAction.SafetyAction) {
                val otherUserId = state.chat.otherUserId
                if (otherUserId != null) {
                    settingsCoordinator.openSafety(
                        targetUserId = otherUserId,
                        targetDisplayName = state.chat.otherNickname,
                        conversationId = state.chat.conversationId,
                        evidenceMessageIds = state.chat.messages
                            .filter { it.senderId == otherUserId }
                            .map(ManagedChatMessage::messageId)
                    )
                    return@ChatScreen
                }
            }
            coordinator.onChatAction(action)
        }
        CommunicationRoute.CALL_CONFIRM -> CallConfirmScreen(state.callConfirm) { action ->
            if (action == CallConfirmScreenAction.Recharge) {
                settingsCoordinator.openWallet()
            } else {
                coordinator.onCallConfirmAction(action)
            }
        }
        // A reject first calls onIncomingReject and is then still forwarded to the coordinator,
        // because only Recharge is diverted.
        CommunicationRoute.INCOMING_CALL -> IncomingCallScreen(state.incomingCall) { action ->
            if (action == IncomingCallScreenAction.Reject) {
                onIncomingReject()
            }
            if (action == IncomingCallScreenAction.Recharge) {
                settingsCoordinator.openWallet()
            } else {
                coordinator.onIncomingCallAction(action)
            }
        }
        CommunicationRoute.VOICE_CALL ->
            VoiceCallScreen(state.voiceCall, coordinator::onVoiceCallAction)
        // A report opens safety with the call id as the session and no message evidence. This is
        // what makes the live-session check above true. If any of the three ids is missing, the
        // report goes to the coordinator instead.
        CommunicationRoute.VIDEO_CALL -> VideoCallScreen(state.videoCall) { action ->
            if (action == VideoCallScreenAction.Report) {
                val otherUserId = state.videoCall.otherUserId
                val callId = state.videoCall.callId
                val conversationId = state.videoCall.conversationId
                if (otherUserId != null && callId != null && conversationId != null) {
                    settingsCoordinator.openSafety(
                        targetUserId = otherUserId,
                        targetDisplayName = state.videoCall.otherNickname,
                        conversationId = conversationId,
                        evidenceMessageIds = emptyList(),
                        callSessionId = callId
                    )
                    return@VideoCallScreen
                }
            }
            coordinator.onVideoCallAction(action)
        }
        // Only OpenLedger is diverted to settings; other result actions stay with the
        // communication coordinator.
        CommunicationRoute.CALL_RESULT -> CallResultScreen(state.callResult) { action ->
            if (action == CallResultScreenAction.OpenLedger) {
                settingsCoordinator.openLedger()
            } else {
                coordinator.onCallResultAction(action)
            }
        }
    }
}

/**
 * Shows the screen for the settings route. On the main settings screen, Back, OpenConversations,
 * OpenTerms and OpenPrivacy go to the caller's callbacks, and every other action goes to the
 * coordinator.
 */
@Composable
internal fun SettingsSurface(
    state: SettingsCoordinatorUiState,
    coordinator: SettingsCoordinator,
    onOpenConversations: () -> Unit,
    onBack: () -> Unit,
    onOpenTerms: () -> Unit,
    onOpenPrivacy: () -> Unit
) {
    when (state.route) {
        SettingsRoute.WALLET -> WalletScreen(state.wallet, coordinator::onWalletAction)
        SettingsRoute.LEDGER -> LedgerScreen(state.ledger, coordinator::onLedgerAction)
        SettingsRoute.SETTINGS -> SettingsScreen(state.settings) { action ->
            when (action) {
                SettingsScreenAction.Back -> onBack()
                SettingsScreenAction.OpenConversations -> onOpenConversations()
                SettingsScreenAction.OpenTerms -> onOpenTerms()
                SettingsScreenAction.OpenPrivacy -> onOpenPrivacy()
                else -> coordinator.onSettingsAction(action)
            }
        }
        SettingsRoute.PROFILE_EDIT ->
            ProfileSettingsEditScreen(state.profileEdit, coordinator::onProfileEditAction)
        SettingsRoute.PROFILE_PHOTOS ->
            ProfileDisplayPhotosScreen(state.profilePhotos, coordinator::onProfilePhotosAction)
        SettingsRoute.BLOCKED_USERS ->
            BlockedUsersScreen(state.blockedUsers, coordinator::onBlockedUsersAction)
        SettingsRoute.SAFETY ->
            SafetyActionScreen(state.safety, coordinator::onSafetyAction)
        SettingsRoute.SUPPORT ->
            BillingSupportScreen(state.support, coordinator::onSupportAction)
    }
}
