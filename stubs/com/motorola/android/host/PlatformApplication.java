// Stand-in for the phone platform's host (Robolectric runs the app here): before any screen opens
// it adds the platform's own resource package (id 0x03, built from stubs/host) to the app's
// AssetManager, so the numeric platform ids in the code resolve.
package com.motorola.android.host;

import android.app.Application;

public class PlatformApplication extends Application {

    static final String HOST_RESOURCES = "target/host-resources.apk";

    @Override
    public void onCreate() {
        super.onCreate();
        getAssets().addAssetPath(new java.io.File(HOST_RESOURCES).getAbsolutePath());
    }
}
