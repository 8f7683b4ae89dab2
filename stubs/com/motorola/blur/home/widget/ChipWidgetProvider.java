// Stand-in for the home screen's widget helper (no registry serves it): per-widget URIs and the
// settings that the home screen keeps for each widget.
package com.motorola.blur.home.widget;

import android.content.Context;
import android.net.Uri;

import org.json.JSONObject;

public class ChipWidgetProvider {

    private static final String SETTINGS = "chip_widget_settings";

    /** widget://PACKAGE/ID: the last path segment is the widget id. */
    public static Uri getWidgetUri(String packageName, int appWidgetId) {
        return new Uri.Builder().scheme("widget").authority(packageName)
                .appendPath(Integer.toString(appWidgetId)).build();
    }

    public static void putSettings(Context context, int appWidgetId, JSONObject settings) {
        context.getSharedPreferences(SETTINGS, Context.MODE_PRIVATE).edit()
                .putString(Integer.toString(appWidgetId), settings.toString()).apply();
    }
}
