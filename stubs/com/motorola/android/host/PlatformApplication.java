// Stand-in for the phone platform's host (Robolectric runs the app here): before any screen opens
// it adds the platform's own resource package (id 0x03, built from stubs/host) to the app's
// AssetManager, so the numeric platform ids in the code resolve, and sets the platform's clock
// (which Robolectric starts at the epoch) to the wall clock, as a phone's is.
package com.motorola.android.host;

import android.app.Application;
import android.os.SystemClock;

public class PlatformApplication extends Application {

    static final String HOST_RESOURCES = "target/host-resources.apk";

    @Override
    public void onCreate() {
        super.onCreate();
        getAssets().addAssetPath(new java.io.File(HOST_RESOURCES).getAbsolutePath());
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
    }
}
