/*
 * Shows a dialog offering to open the system notification settings when the ongoing-call
 * notification could not be posted, then reports back once the user returns. Tapping the confirm
 * button records the dialog's token and launches the settings screen. Either the activity result
 * or an ON_PAUSE followed by ON_RESUME completes the flow through finishSettings. The saved token
 * and flag are shared between the dialog, the launcher callback and the lifecycle observer.
 */
package app.feature.call

import android.app.NotificationManager
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner

@Composable
fun CallNotificationGuidance(
    state: CallNotificationGuidanceUiState?,
    onSkip: (String) -> Unit,
    onSettingsOpening: (String) -> Boolean,
    onSettingsReturned: (String) -> Unit
) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    val notificationManager = remember(context) {
        context.getSystemService(NotificationManager::class.java)
    }
    // A non-null token means a settings trip is in progress. rememberSaveable keeps it across
    // configuration changes so the return can still be reported.
    var pendingToken by rememberSaveable { mutableStateOf<String?>(null) }
    // This is set only on ON_PAUSE while a token is pending, so an ON_RESUME that is not preceded
    // by leaving the app does not end the flow early.
    var settingsLeftApp by rememberSaveable { mutableStateOf(false) }
    // The observer is registered only once, so it reads the latest callback through this state
    // instead of capturing the first lambda.
    val onSettingsReturnedState = rememberUpdatedState(onSettingsReturned)
    // State is cleared before the callback runs. The launcher result and ON_RESUME can both fire
    // for one trip, and the second of them then finds a null token, so onSettingsReturned runs at
    // most once per launch.
    val finishSettings: () -> Unit = {
        val token = pendingToken
        pendingToken = null
        settingsLeftApp = false
        if (token != null) onSettingsReturnedState.value(token)
    }
    val settingsLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { finishSettings() }
    DisposableEffect(
        lifecycleOwner,
        notificationManager
    ) {
        // Settings opened from the dialog pause the app; finish the flow once it resumes.
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_PAUSE && pendingToken != null) settingsLeftApp = true
            // On every resume, whether or not a settings trip is pending, the call notification is
            // refreshed if access is now AVAILABLE.
            if (event == Lifecycle.Event.ON_RESUME) {
                if (
                    readCallNotificationAccess(notificationManager!!) ==
                    CallNotificationAccess.AVAILABLE
                ) {
                    CallForegroundService.refreshNotificationIfAllowed()
                }
                if (settingsLeftApp && pendingToken != null) finishSettings()
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }

    // Returning here happens after the launcher and observer are registered, so a trip still
    // completes even if the dialog has since been hidden.
    val displayedState = state ?: return
    if (!displayedState.visible) return
    AlertDialog(
        onDismissRequest = { onSkip(displayedState.token) },
        title = { Text("开启通话通知") },
        text = { Text("Pigeon还未成功创建进行中的通话通知，你可以继续通话，但锁屏和后台状态可能不够及时。") },
        confirmButton = {
            TextButton(
                onClick = {
                    if (!onSettingsOpening(displayedState.token)) return@TextButton
                    pendingToken = displayedState.token
                    settingsLeftApp = false
                    val access = readCallNotificationAccess(notificationManager!!)
                    val intent = if (
                        access == CallNotificationAccess.CALL_CHANNEL_BLOCKED
                    ) {
                        // When only the call channel is blocked, the screen opened is that
                        // channel's page, identified by the app package and the "active_calls"
                        // channel id. In every other case the app-level notification page is
                        // opened.
                        Intent("android.settings.CHANNEL_NOTIFICATION_SETTINGS")
                            .putExtra(
                                "android.provider.extra.APP_PACKAGE",
                                context.packageName
                            )
                            .putExtra(
                                "android.provider.extra.CHANNEL_ID",
                                "active_calls"
                            )
                    } else {
                        Intent("android.settings.APP_NOTIFICATION_SETTINGS").putExtra(
                            "android.provider.extra.APP_PACKAGE",
                            context.packageName
                        )
                    }
                    try {
                        settingsLauncher.launch(intent)
                    } catch (_: ActivityNotFoundException) {
                        // If no activity handles the specific notification page, the app details
                        // screen is tried next.
                        try {
                            settingsLauncher.launch(
                                Intent(
                                    "android.settings.APPLICATION_DETAILS_SETTINGS",
                                    Uri.parse("package:${context.packageName}")
                                )
                            )
                        } catch (_: ActivityNotFoundException) {
                            // If no settings screen can be opened at all, a toast is shown and the
                            // flow finishes at once, so the caller is still told the trip ended.
                            Toast.makeText(context, "暂时无法打开设置，将继续通话。", Toast.LENGTH_SHORT)
                                .show()
                            finishSettings()
                        } catch (_: SecurityException) {
                            finishSettings()
                        }
                    } catch (_: SecurityException) {
                        // A SecurityException on the first launch also ends the flow immediately,
                        // without a toast.
                        finishSettings()
                    }
                }
            ) { Text("前往设置") }
        },
        dismissButton = {
            TextButton(onClick = { onSkip(displayedState.token) }) { Text("继续通话") }
        }
    )
}
