// Stand-in for the home screen's settings contract (no registry serves it). No home screen runs
// here, so nothing answers for this table and queries on it return null.
package com.motorola.blur.provider;

import android.net.Uri;

public final class LauncherSettings {

    public static final class Favorites {
        public static final Uri CONTENT_URI_NO_NOTIFICATION =
                Uri.parse("content://com.motorola.blur.home.settings/favorites?notify=false");
    }
}
