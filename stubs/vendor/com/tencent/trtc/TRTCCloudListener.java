// Stand-in for the TRTC SDK's listener: the callbacks the app overrides, all no-ops by default.
package com.tencent.trtc;

import android.graphics.Bitmap;
import android.os.Bundle;

public abstract class TRTCCloudListener {
    public interface TRTCSnapshotListener {
        void onSnapshotComplete(Bitmap bmp);
    }

    public void onEnterRoom(long result) {}

    public void onExitRoom(int reason) {}

    public void onError(int errCode, String errMsg, Bundle extraInfo) {}

    public void onConnectionLost() {}

    public void onTryToReconnect() {}

    public void onConnectionRecovery() {}

    public void onUserVideoAvailable(String userId, boolean available) {}
}
