/*
 * Registers a self-managed phone account with Android Telecom and places one outgoing call through
 * the transactional addCall API, but only on API 35 or later with the telecom feature present. The
 * result of addCall goes to the Observer: either registered, with a Control wrapping the returned
 * CallControl, or failed. One NativeEvents object is shared by the system callbacks and that
 * Control. It caches the available audio endpoints for speaker routing and forwards mute and
 * endpoint changes to the observer. It also records whether activate was called, so the system's
 * request to make the call active is accepted only after that.
 */
package app.feature.call;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.OutcomeReceiver;
import android.os.Process;
import android.telecom.CallAttributes;
import android.telecom.CallControl;
import android.telecom.CallControlCallback;
import android.telecom.CallEndpoint;
import android.telecom.CallEventCallback;
import android.telecom.CallException;
import android.telecom.DisconnectCause;
import android.telecom.PhoneAccount;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.function.Consumer;

public final class AndroidOutgoingCallDriver implements OutgoingSystemCallSession.Driver {
    private final Context context;
    private final boolean video;

    public AndroidOutgoingCallDriver(Context context, boolean video) {
        // The application context is kept so the driver never holds on to an activity or service
        // context that was passed in.
        this.context = context.getApplicationContext();
        this.video = video;
    }

    /**
     * The checks short-circuit in order, so the package manager and the service lookup only run on
     * API 35 and above; any failing check gives false.
     */
    public static boolean supported(Context context) {
        return Build.VERSION.SDK_INT >= 35
                && context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELECOM)
                && context.getSystemService(TelecomManager.class) != null;
    }

    @Override
    public void add(OutgoingSystemCallSession.Observer observer) {
        // Support is checked again here, so callers get an exception rather than a call into APIs
        // the device lacks.
        if (!supported(context)) throw new IllegalStateException("system calls unsupported");
        Api35.add(context, video, observer);
    }

    private static final class Api35 {
        static void add(Context context, boolean video, OutgoingSystemCallSession.Observer observer) {
            TelecomManager manager = context.getSystemService(TelecomManager.class);
            // The addCall outcome, the control callbacks and the event callbacks are all delivered
            // through this main-thread executor, and NativeControl uses it for its own requests
            // too.
            Executor executor = context.getMainExecutor();
            // The same handle is used both to register the account and in the call attributes, so
            // the call is placed under the account registered just before it; both parts of the
            // component name are the package name.
            PhoneAccountHandle handle = new PhoneAccountHandle(
                    new ComponentName(context.getPackageName(), context.getPackageName()),
                    "veya-domestic-outgoing",
                    Process.myUserHandle());
            Bundle extras = new Bundle();
            extras.putBoolean("veya_account", true);
            // The account is registered again on every add. The transactional and self-managed
            // capabilities are what addCall needs for an app-managed call, and the video flags
            // allow a video call type.
            manager.registerPhoneAccount(new PhoneAccount.Builder(handle, "Veya")
                    .setCapabilities(PhoneAccount.CAPABILITY_SUPPORTS_TRANSACTIONAL_OPERATIONS
                            | PhoneAccount.CAPABILITY_SELF_MANAGED
                            | PhoneAccount.CAPABILITY_SUPPORTS_VIDEO_CALLING
                            | PhoneAccount.CAPABILITY_VIDEO_CALLING)
                    .setExtras(extras)
                    .build());
            // The display name and address are fixed, and only the call type follows the video
            // flag. Call capabilities of 0 mean the call declares none, such as hold support.
            CallAttributes attributes = new CallAttributes.Builder(
                    handle,
                    CallAttributes.DIRECTION_OUTGOING,
                    "Veya",
                    Uri.parse("veya-call:outgoing"))
                    .setCallType(video
                            ? CallAttributes.VIDEO_CALL
                            : CallAttributes.AUDIO_CALL)
                    .setCallCapabilities(0)
                    .build();
            // One events object per call, shared by the callback below and by the control built in
            // onResult.
            NativeEvents events = new NativeEvents(observer);
            manager.addCall(
                    attributes,
                    executor,
                    new OutcomeReceiver<>() {
                        @Override
                        public void onResult(CallControl control) {
                            // A null control is treated the same as an error.
                            if (control == null) observer.failed();
                            else observer.registered(new NativeControl(control, executor, events));
                        }
                        @Override
                        public void onError(CallException error) {
                            observer.failed();
                        }
                    },
                    new CallControlCallback() {
                        @Override
                        public void onAnswer(int callType, Consumer<Boolean> completed) {
                            // This call is outgoing, so a request to answer it is always refused.
                            completed.accept(false);
                        }

                        @Override
                        public void onCallStreamingStarted(Consumer<Boolean> completed) {
                            completed.accept(false);
                        }

                        @Override
                        public void onSetActive(Consumer<Boolean> completed) {
                            // The system may ask to activate the call at any time. This is
                            // accepted only while the observer is still current and activate() has
                            // already set the flag. For example, a request that comes before
                            // activate() gets false.
                            completed.accept(observer.isCurrent() && events.activationRequested);
                        }

                        @Override
                        public void onSetInactive(Consumer<Boolean> completed) {
                            // Going inactive is refused, and the observer is told the call is
                            // over.
                            completed.accept(false);
                            observer.disconnected();
                        }

                        @Override
                        public void onDisconnect(DisconnectCause cause, Consumer<Boolean> completed) {
                            // The disconnect is confirmed before the observer is notified, so
                            // Telecom ends the call whatever the observer does next.
                            completed.accept(true);
                            observer.disconnected();
                        }
                    },
                    events);
        }

        private static final class NativeControl implements OutgoingSystemCallSession.Control {
            final CallControl control;
            final Executor executor;
            final NativeEvents events;

            NativeControl(CallControl control, Executor executor, NativeEvents events) {
                this.control = control;
                this.executor = executor;
                this.events = events;
            }

            @Override
            public void activate(OutgoingSystemCallSession.Completion completion) {
                // The flag must be set before setActive, because that request can lead to the
                // onSetActive callback, which checks it.
                events.activationRequested = true;
                control.setActive(executor, result(completion));
            }

            @Override
            public void mute(boolean muted, OutgoingSystemCallSession.Completion completion) {
                control.requestMuteState(muted, executor, result(completion));
            }

            @Override
            public void disconnect() {
                // A local disconnect is requested with a no-op completion, so its outcome is
                // dropped.
                control.disconnect(
                        new DisconnectCause(DisconnectCause.LOCAL),
                        executor,
                        result(ignored -> {}));
            }

            @Override
            public void speaker(boolean enabled, OutgoingSystemCallSession.Completion completion) {
                // Enabling picks the first speaker endpoint. Disabling takes the first Bluetooth
                // or wired-headset endpoint at once, and otherwise falls back to an earpiece, with
                // a later earpiece replacing an earlier one. For example, the list [earpiece,
                // bluetooth] with enabled=false picks bluetooth, while [speaker] alone picks
                // nothing.
                CallEndpoint target = null;
                for (CallEndpoint endpoint : events.endpoints) {
                    int type = endpoint.getEndpointType();
                    if ((enabled && type == CallEndpoint.TYPE_SPEAKER)
                            || (!enabled && (type == CallEndpoint.TYPE_BLUETOOTH
                            || type == CallEndpoint.TYPE_WIRED_HEADSET))) {
                        target = endpoint;
                        break;
                    }
                    if (!enabled && type == CallEndpoint.TYPE_EARPIECE) target = endpoint;
                }
                // When no endpoint matches, the request fails at once and Telecom is never asked.
                if (target == null) {
                    completion.complete(false);
                    return;
                }
                control.requestCallEndpointChange(target, executor, result(completion));
            }

            /**
             * Adapts a Telecom outcome to Completion: success gives true and a CallException gives
             * false.
             */
            private OutcomeReceiver<Void, CallException> result(OutgoingSystemCallSession.Completion completion) {
                return new OutcomeReceiver<>() {
                    @Override
                    public void onResult(Void ignored) {
                        completion.complete(true);
                    }

                    @Override
                    public void onError(CallException error) {
                        completion.complete(false);
                    }
                };
            }
        }

        private static final class NativeEvents implements CallEventCallback {
            final OutgoingSystemCallSession.Observer observer;
            /**
             * The list starts empty, so speaker() called before the first endpoint report finds no
             * target.
             */
            List<CallEndpoint> endpoints = new ArrayList<>();
            boolean activationRequested;

            NativeEvents(OutgoingSystemCallSession.Observer observer) {
                this.observer = observer;
            }

            @Override
            public void onAvailableCallEndpointsChanged(List<CallEndpoint> endpoints) {
                // A copy is stored so that later changes to the list passed in cannot change the
                // routing choice; null becomes an empty list.
                this.endpoints = endpoints == null ? new ArrayList<>() : new ArrayList<>(endpoints);
            }

            @Override
            public void onCallEndpointChanged(CallEndpoint endpoint) {
                // Any endpoint other than the speaker reports speaker off; a null endpoint is
                // ignored.
                if (endpoint != null) observer.speakerChanged(
                        endpoint.getEndpointType() == CallEndpoint.TYPE_SPEAKER);
            }

            @Override
            public void onMuteStateChanged(boolean muted) {
                observer.muted(muted);
            }

            /**
             * Streaming and custom events are not used by this call and are ignored.
             */
            @Override
            public void onCallStreamingFailed(int reason) {}

            @Override
            public void onEvent(String event, Bundle extras) {}
        }
    }
}
