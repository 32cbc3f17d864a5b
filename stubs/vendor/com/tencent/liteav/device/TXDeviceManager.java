// Stand-in for the TRTC SDK's device manager: keeps the audio route and camera the app selects.
package com.tencent.liteav.device;

public class TXDeviceManager {
    public enum TXAudioRoute { TXAudioRouteSpeakerphone, TXAudioRouteEarpiece }

    private TXAudioRoute audioRoute = TXAudioRoute.TXAudioRouteEarpiece;
    private boolean frontCamera = true;

    public void setAudioRoute(TXAudioRoute route) {
        audioRoute = route;
    }

    public TXAudioRoute getAudioRoute() {
        return audioRoute;
    }

    public boolean isFrontCamera() {
        return frontCamera;
    }

    public void switchCamera(boolean front) {
        frontCamera = front;
    }
}
