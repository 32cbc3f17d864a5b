// Stand-in for the TRTC SDK's video view: a plain view the engine stand-in draws nothing into.
package com.tencent.rtmp.ui;

import android.content.Context;
import android.graphics.Color;
import android.view.View;

public class TXCloudVideoView extends View {
    public TXCloudVideoView(Context context) {
        super(context);
        setBackgroundColor(Color.DKGRAY);
    }
}
