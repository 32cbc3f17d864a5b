// Stand-in for the TRTC SDK's engine, whose media runs in native code and the vendor's cloud: it
// keeps the state the app sets (room entered, local audio, mute, preview, bound views) and answers
// its listeners the way a joined room does, on the listener handler.
package com.tencent.trtc;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import com.tencent.liteav.device.TXDeviceManager;
import com.tencent.rtmp.ui.TXCloudVideoView;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps in fields what the app sets, and posts only onEnterRoom, onExitRoom and snapshot results
 * to the listener handler; unlike the TRTC SDK, it captures, sends and receives no audio or video,
 * raises no other listener callback, and entering a room always succeeds, never reporting a
 * negative error code.
 */
public class TRTCCloud {
    private static TRTCCloud instance;

    private final List<TRTCCloudListener> listeners = new ArrayList<>();
    private final TXDeviceManager deviceManager = new TXDeviceManager();
    private final Map<String, TXCloudVideoView> remoteViews = new HashMap<>();
    private Handler handler = new Handler(Looper.getMainLooper());
    private TRTCCloudDef.TRTCVideoEncParam encoderParam;
    private TRTCCloudDef.TRTCParams room;
    private long enteredAt;
    private boolean localAudio;
    private boolean localAudioMuted;
    private TXCloudVideoView localView;

    public static synchronized TRTCCloud sharedInstance(Context context) {
        if (instance == null) instance = new TRTCCloud();
        return instance;
    }

    public static synchronized void destroySharedInstance() {
        instance = null;
    }

    public void setListenerHandler(Handler handler) {
        this.handler = handler;
    }

    public void addListener(TRTCCloudListener listener) {
        listeners.add(listener);
    }

    public void removeListener(TRTCCloudListener listener) {
        listeners.remove(listener);
    }

    public void setVideoEncoderParam(TRTCCloudDef.TRTCVideoEncParam param) {
        encoderParam = param;
    }

    public void startLocalAudio(int quality) {
        localAudio = true;
    }

    public void stopLocalAudio() {
        localAudio = false;
    }

    public void muteLocalAudio(boolean mute) {
        localAudioMuted = mute;
    }

    /** Enters the room; the listeners hear onEnterRoom with the time it took, as a joined room answers. */
    public void enterRoom(TRTCCloudDef.TRTCParams params, int scene) {
        room = params;
        enteredAt = System.currentTimeMillis();
        handler.post(() -> {
            long elapsed = Math.max(1L, System.currentTimeMillis() - enteredAt);
            for (TRTCCloudListener listener : new ArrayList<>(listeners)) listener.onEnterRoom(elapsed);
        });
    }

    public void exitRoom() {
        boolean wasInRoom = room != null;
        room = null;
        localAudio = false;
        localView = null;
        remoteViews.clear();
        if (wasInRoom) {
            handler.post(() -> {
                for (TRTCCloudListener listener : new ArrayList<>(listeners)) listener.onExitRoom(0);
            });
        }
    }

    public void startLocalPreview(boolean frontCamera, TXCloudVideoView view) {
        deviceManager.switchCamera(frontCamera);
        localView = view;
    }

    public void stopLocalPreview() {
        localView = null;
    }

    public void updateLocalView(TXCloudVideoView view) {
        localView = view;
    }

    public void startRemoteView(String userId, int streamType, TXCloudVideoView view) {
        remoteViews.put(userId, view);
    }

    public void stopRemoteView(String userId, int streamType) {
        remoteViews.remove(userId);
    }

    public void updateRemoteView(String userId, int streamType, TXCloudVideoView view) {
        remoteViews.put(userId, view);
    }

    /** Captures the local preview (userId null or empty) or a bound remote view as a bitmap of that view. */
    public void snapshotVideo(String userId, int streamType, int sourceType, TRTCCloudListener.TRTCSnapshotListener listener) {
        TXCloudVideoView view = userId == null || userId.isEmpty() ? localView : remoteViews.get(userId);
        handler.post(() -> {
            if (room == null || view == null) {
                listener.onSnapshotComplete(null);
                return;
            }
            int width = view.getWidth() > 0 ? view.getWidth() : 360;
            int height = view.getHeight() > 0 ? view.getHeight() : 640;
            // Gives a blank bitmap the size of the view (360 by 640 before layout), where the SDK
            // returns a captured video frame.
            listener.onSnapshotComplete(Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888));
        });
    }

    public TXDeviceManager getDeviceManager() {
        return deviceManager;
    }

    public boolean isInRoom() {
        return room != null;
    }

    public boolean isLocalAudioMuted() {
        return localAudioMuted;
    }
}
