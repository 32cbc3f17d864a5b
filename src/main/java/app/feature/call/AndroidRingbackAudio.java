/*
 * Plays a looping ringback tone from a static 8 kHz mono 16-bit AudioTrack. It either requests
 * transient audio focus itself or, when the supplier reports that a Telecom call owns the audio,
 * skips the focus request. open must succeed before resume, pause or volume have any effect. close
 * is final, can be repeated, releases the track and abandons any focus request. Focus changes from
 * the system are turned into session Focus values on the main looper.
 */
package app.feature.call;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.util.Log;

import java.util.Objects;
import java.util.function.BooleanSupplier;

public final class AndroidRingbackAudio implements OutgoingRingbackSession.Driver {
    private static final String TAG = "VeyaRingback";

    private final AudioManager manager;
    /**
     * Read at open to choose the focus mode, and read again on every resume while in Telecom mode;
     * the one-argument constructor supplies one that is always false.
     */
    private final BooleanSupplier ownsTelecomCall;
    private AudioFocusRequest request;
    private AudioTrack track;
    /**
     * When true, no focus request exists and playback depends on the supplier staying true.
     */
    private boolean telecomManaged;
    /**
     * Once set, every method returns false or does nothing, so a closed driver cannot be reopened.
     */
    private boolean closed;

    public AndroidRingbackAudio(Context context) {
        this(context, () -> false);
    }

    public AndroidRingbackAudio(Context context, BooleanSupplier ownsTelecomCall) {
        manager = context.getApplicationContext().getSystemService(AudioManager.class);
        this.ownsTelecomCall = Objects.requireNonNull(ownsTelecomCall);
    }

    private static void log(String message) {
        Log.i(TAG, message + " uid=" + Process.myUid() + " pid=" + Process.myPid());
    }

    @Override
    public boolean open(OutgoingRingbackSession.FocusListener listener) {
        // Refuses an open after close, a second open while a track exists, or a missing audio
        // service.
        if (closed || manager == null || track != null) return false;
        // The track and the focus request share these attributes.
        AudioAttributes attributes = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION_SIGNALLING)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build();
        telecomManaged = ownsTelecomCall.getAsBoolean();
        if (telecomManaged) log("FOCUS_OWNER=TELECOM");
        else {
            request = new AudioFocusRequest.Builder(
                    AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
                    .setAudioAttributes(attributes)
                    .setOnAudioFocusChangeListener(focus -> {
                        // Callbacks that arrive after close are dropped, and focus codes not
                        // listed below are ignored.
                        if (closed) return;
                        log("FOCUS=" + focus);
                        if (focus == AudioManager.AUDIOFOCUS_GAIN)
                            listener.changed(OutgoingRingbackSession.Focus.GAIN);
                        else if (focus == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK)
                            listener.changed(OutgoingRingbackSession.Focus.DUCK);
                        else if (focus == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT)
                            listener.changed(OutgoingRingbackSession.Focus.TRANSIENT_LOSS);
                        else if (focus == AudioManager.AUDIOFOCUS_LOSS)
                            listener.changed(OutgoingRingbackSession.Focus.LOSS);
                    }, new Handler(Looper.getMainLooper()))
                    .build();
            int result = manager.requestAudioFocus(request);
            log("FOCUS_REQUEST=" + result);
            // Any result other than granted fails without creating a track; the request stays
            // stored so close still abandons it.
            if (result != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) return false;
        }
        short[] samples = RingbackPcm.create();
        track = new AudioTrack.Builder()
                .setAudioAttributes(attributes)
                .setAudioFormat(new AudioFormat.Builder()
                        .setSampleRate(8_000)
                        .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                        .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                        .build())
                .setBufferSizeInBytes(samples.length * Short.BYTES)
                .setTransferMode(AudioTrack.MODE_STATIC)
                .build();
        // In static mode the samples must be written before the track counts as initialized. Then
        // the loop covers the whole buffer, and a count of -1 repeats it until paused or released.
        // On any failure the track stays assigned, so close still releases it.
        if (track.getState() != AudioTrack.STATE_UNINITIALIZED
                && track.write(samples, 0, samples.length) == samples.length
                && track.getState() == AudioTrack.STATE_INITIALIZED
                && track.setLoopPoints(0, samples.length, -1) == AudioTrack.SUCCESS) {
            return true;
        }
        log("PLAYER_INIT_FAILED");
        return false;
    }

    @Override
    public boolean resume() {
        if (closed || track == null) return false;
        // In Telecom mode, playback resumes only while the call still owns the audio; false makes
        // the session finish.
        if (telecomManaged && !ownsTelecomCall.getAsBoolean()) {
            log("SYSTEM_FOCUS_LEASE_LOST");
            return false;
        }
        track.play();
        // The play state is checked right after play, so a track that did not start is reported as
        // a failure.
        boolean playing = track.getPlayState() == AudioTrack.PLAYSTATE_PLAYING;
        log(playing ? "PLAYING" : "PLAY_FAILED");
        return playing;
    }

    @Override
    public void pause() {
        if (!closed && track != null) {
            track.pause();
            log("PAUSED");
        }
    }

    @Override
    public void volume(float gain) {
        if (!closed && track != null
                && track.setVolume(gain) != AudioTrack.SUCCESS) {
            // A volume failure is thrown rather than ignored, and the session catches it and
            // finishes.
            throw new IllegalStateException("Ringback volume failed");
        }
    }

    @Override
    public void close() {
        if (closed) return;
        closed = true;
        // Nested finally blocks ensure the track reference is cleared and focus abandoned even
        // when release or abandon throws.
        try {
            if (track != null) track.release();
        } finally {
            track = null;
            try {
                if (manager != null && request != null) manager.abandonAudioFocusRequest(request);
            } finally {
                request = null;
                log("RELEASED");
            }
        }
    }
}
