/*
 * Runs the settings screen for one task home-screen widget and stores its name, task filter and
 * tag filter as a serialized WidgetDataHolder blob in the tasks provider's widgets table, keyed by
 * widget_id. The intent either carries extras, in which case the id comes from EXTRA_APPWIDGET_ID
 * and defaults are used, or a data URI whose last segment is the id of a widget whose stored
 * settings are read back. onCreate fills the fields and the tag lists first, then pushes them into
 * the preference views. Edits update the fields, and the Done button writes them to the table. The
 * static helpers query, insert, update, delete and clear rows without needing an activity
 * instance.
 */
package com.motorola.blur.tasks;

import android.appwidget.AppWidgetManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;

import com.motorola.android.widget.ActionBar;
import com.motorola.blur.home.widget.ChipWidgetProvider;
import com.motorola.blur.tasks.provider.Tasks;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class TaskWidgetPreferenceActivity extends PreferenceActivity implements
        Preference.OnPreferenceChangeListener {

    static final String TAG = "TaskWidgetPreferenceActivity";

    public static final String KEY_WIDGET_NAME = "preferences_widget_name";

    public static final String KEY_SHOW_TASK = "preferences_show_task";

    public static final String KEY_SHOW_TAGS = "preferences_show_tags";

    public static final String KEY_SHOW_COMPLETED = "preferences_show_completed";
    
    /**
     * Column positions in WIDGETS_PROJECTION; they must stay in step with its order.
     */
    public static final int WIDGETS_ID_INDEX = 0;

    public static final int WIDGETS_WIDGETID_INDEX = 1;

    public static final int WIDGETS_DATA_INDEX = 2;

    private static final String[] WIDGETS_PROJECTION = new String[] {
            "_id", "widget_id", "data"
    };

    private EditTextPreference mPrefWidgetName = null;

    private CheckBoxPreference mPrefIsShowCompleted = null;

    private ListPreference mPrefShowTaskFilter = null;

    private ListPreference mPrefShowTagsFilter = null;

    private String mWidgetName = null;

    private boolean mIsShowCompleted = true;

    /**
     * "0" is the default task filter value, used again by loadDefaultSettings.
     */
    private String mTaskFilter = "0";

    /**
     * "-1" is the id that getTagInfo pairs with the "all tags" entry, so it means no tag
     * filtering.
     */
    private String mTagsFilter = "-1";

    /**
     * Stays invalid until initConfigrationData reads the id from the intent.
     */
    private int mAppWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;

    /**
     * Parallel to mTagIds: the display name at index i belongs to the tag id at index i, and index
     * 0 is "all tags" with id "-1".
     */
    private ArrayList<String> mTags = new ArrayList<String>();

    private ArrayList<String> mTagIds = new ArrayList<String>();

    private ActionBar mActionBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate");
        addPreferencesFromResource(R.xml.widget_settings);
        setContentView(R.layout.widget_preference_settings);
        // Must run before the tag arrays are built below, because it fills mTags and mTagIds
        // through getTagInfo.
        initConfigrationData(savedInstanceState);

        mPrefWidgetName = (EditTextPreference)findPreference(KEY_WIDGET_NAME);
        mPrefShowTaskFilter = (ListPreference)findPreference(KEY_SHOW_TASK);
        mPrefShowTagsFilter = (ListPreference)findPreference(KEY_SHOW_TAGS);
        mPrefWidgetName.setOnPreferenceChangeListener(this);
        mPrefShowTaskFilter.setOnPreferenceChangeListener(this);
        mPrefShowTagsFilter.setOnPreferenceChangeListener(this);
        // Starts as cancelled so that leaving by Back or by a failed save reports no configuration
        // to the widget host; only a successful Done sets RESULT_OK.
        setResult(RESULT_CANCELED);
        // Done button
        Button doneButton = (Button)findViewById(R.id.settings_done);
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "Done Button pressed");
                // False means nothing was written: the query cursor was null or more than one row
                // matched this widget id. The activity then closes with the cancelled result.
                boolean isSucess = refreshDatabase();
                if (!isSucess) {
                    finish();
                    return;
                }

                Intent resultValue = new Intent();
                resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);

                // save store data
                JSONObject settings = new JSONObject();
                try {
                    // The stored display name is the fixed resource string, not the name the user
                    // typed, which is saved only in the widgets table.
                    settings.put("displayName", getResources().getString(
                            R.string.task_widget_name));
                    ChipWidgetProvider.putSettings(TaskWidgetPreferenceActivity.this, mAppWidgetId,
                            settings);
                    if (settings != null) {
                        String displayName;
                        displayName = settings.getString("displayName");
                        Log.d("taskemptyactivity", "displayName:" + displayName);
                    }
                } catch (JSONException e) {
                }
                setResult(RESULT_OK, resultValue);
                finish();
            }
        });

        String[] tagnames = new String[mTags.size()];
        tagnames = mTags.toArray(tagnames);
        String[] tagIds = new String[mTagIds.size()];
        tagIds = mTagIds.toArray(tagIds);

        if (mPrefShowTagsFilter != null) {
            mPrefShowTagsFilter.setEntries(tagnames);
            mPrefShowTagsFilter.setEntryValues(tagIds);
        } else {
            Log.e(TAG, "Can't find mPrefShowTagsFilter");
        }
        updateChildPreferences();
    }

    @Override
    public void onResume() {
        Log.d(TAG, "onResume()");
        super.onResume();

    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy()");
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean _handled = false;
        //Close if back button pressed
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            _handled = true;
        } else {
            _handled = super.onKeyDown(keyCode, event);
        }
        return _handled;
    }

    private void initConfigrationData(Bundle savedInstanceState) {
        Log.d(TAG, "initConfigrationData");
        //Get data from intent or widget-list if available
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        // Extras mean the widget is being configured for the first time, so defaults are used and
        // no stored row is read.
        if (extras != null) {
            mAppWidgetId = extras.getInt(
                    AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
            loadDefaultSettings();
        } else {
            Uri uri = intent.getData();
            if (uri == null) {
                finish();
                return;
            }
            // The widget id is the last URI segment; for example, a URI ending in "/42" gives id
            // 42. A non-numeric segment throws NumberFormatException.
            mAppWidgetId = Integer.parseInt(uri.getLastPathSegment());
            WidgetDataHolder widgetdata = queryWidgetData(this, mAppWidgetId);
            if (widgetdata != null) {
                mWidgetName = widgetdata.mWidgetName;
                mTaskFilter = widgetdata.mTaskFilter;
                mTagsFilter = widgetdata.mTagsFilter;
                Log.d(TAG, mWidgetName + "//" + mTaskFilter + "/" + mTagsFilter);
            } else {
                // is not valid
                deleteWidgetData(this, mAppWidgetId);
                loadDefaultSettings();
            }
        }
        Log.d(TAG, "mAppWidgetId = " + mAppWidgetId);

        getTagInfo();
        // A stored tag filter is kept only if that tag still exists. For example, if the saved id
        // "7" is no longer returned by getTagInfo, the filter falls back to "-1".
        if (!mTagIds.contains(mTagsFilter)) {
            mTagsFilter = "-1";
        }
    }

    private void loadDefaultSettings() {
        // The default widget name is the app name in upper case.
        mWidgetName = getString(R.string.app_name).toUpperCase();
        mTaskFilter = "0";
        mTagsFilter = "-1";

    }

    /**
     * Holds data for a specific task widget.
     */
    static class WidgetDataHolder implements java.io.Serializable {
        /**
         * Fixed so stored blobs still deserialize. A class change that breaks compatibility makes
         * readObject throw InvalidClassException, an IOException, and queryWidgetData then returns
         * null.
         */
        private static final long serialVersionUID = 3L;

        public long _id = 0;

        public String mWidgetName = null;

        public String mTaskFilter = null;

        public String mTagsFilter = null;
    }

    /**
     * Reads the settings only when exactly one row matches the id. Zero or several rows, a null
     * data column, or a read or class-lookup error all give null. The cursor is closed in every
     * case.
     */
    public static WidgetDataHolder queryWidgetData(Context context, int appWidgetId) {
        Serializable widgetData = null;

        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(Tasks.Widgets.CONTENT_URI,
                    WIDGETS_PROJECTION, "widget_id =" + appWidgetId, null, null);
            if ((cursor != null) && (cursor.getCount() == 1)) {
                // Moves from before the first row onto the single matching row.
                cursor.moveToNext();

                byte[] data = cursor.getBlob(WIDGETS_DATA_INDEX);
                if (data != null) {
                    ByteArrayInputStream bais = new ByteArrayInputStream(data);
                    ObjectInputStream ois = new ObjectInputStream(bais);
                    widgetData = (Serializable)ois.readObject();
                }
            }
        } catch (java.io.IOException ioe) {
            Log.e(TAG, "Restoreing widgetData encountered problem", ioe);
        } catch (ClassNotFoundException nnfe) {
            Log.e(TAG, "Restoreing widgetData encountered problem", nnfe);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return (WidgetDataHolder)widgetData;
    }

    /**
     * Returns the number of rows removed, 0 if none matched.
     */
    public static int deleteWidgetData(Context context, int appWidgetId) {
        ContentResolver resolver = context.getContentResolver();
        int result = resolver.delete(Tasks.Widgets.CONTENT_URI, "widget_id="
                + appWidgetId, null);
        Log.d(TAG, "Deleted " + appWidgetId + " item from widgets table, result = " + result);
        return result;
    }

    /**
     * Rewrites only the data column of rows matching the id and returns how many rows changed.
     */
    public static int updateWidgetData(Context context, int appWidgetId, WidgetDataHolder data) {
        int result = 0;
        ContentValues values = new ContentValues();
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            ObjectOutputStream oos = new ObjectOutputStream(bos);
            oos.writeObject(data);
            values.put("data", bos.toByteArray());
        } catch (IOException e) {
            Log.e(TAG, "Saving data error");
        }
        ContentResolver resolver = context.getContentResolver();
        result = resolver.update(Tasks.Widgets.CONTENT_URI, values, "widget_id="
                + appWidgetId, null);
        Log.d(TAG, "update " + appWidgetId + " item from widgets table, result = " + result);
        return result;
    }

    /**
     * Creates a new row holding both the widget id and the serialized settings, and returns the
     * provider's URI for it.
     */
    public static Uri insertWidgetData(Context context, int appWidgetId, WidgetDataHolder data) {
        Uri result = null;

        ContentValues values = new ContentValues();
        values.put("widget_id", appWidgetId);
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            ObjectOutputStream oos = new ObjectOutputStream(bos);
            oos.writeObject(data);
            values.put("data", bos.toByteArray());
        } catch (IOException e) {
            Log.e(TAG, "Saving data error");
        }

        result = context.getContentResolver().insert(Tasks.Widgets.CONTENT_URI, values);
        Log.d(TAG, "Insert to widget table with " + result);

        return result;
    }

    /**
     * Counts the matching rows first: 0 inserts, 1 updates, and more than one returns false
     * without writing. A null cursor also returns false. The cursor is closed at once because only
     * its count is needed. True does not depend on what the insert or update returned.
     */
    public static boolean insertOrUpdateWidgetData(Context context, int appWidgetId,
            WidgetDataHolder data) {
        boolean result = false;
        ContentResolver contentResolver = context.getContentResolver();
        Cursor cursor = contentResolver.query(Tasks.Widgets.CONTENT_URI, WIDGETS_PROJECTION,
                "widget_id =" + appWidgetId, null, null);
        if (cursor == null) {
            return result;
        }

        int count = cursor.getCount();
        cursor.close();

        if (count == 0) {
            insertWidgetData(context, appWidgetId, data);
        } else if (count == 1) {
            updateWidgetData(context, appWidgetId, data);
        } else {
            return false;
        }
        result = true;
        return result;
    }

    /**
     * Removes every widget row because the selection is null. A SQLiteException is logged and
     * ignored.
     */
    public static void clearWidgetData(Context context) {
        try {
            context.getContentResolver().delete(Tasks.Widgets.CONTENT_URI, null, null);
        } catch (SQLiteException e) {
            Log.e(TAG, "Could not delete clear TaskWidgetData", e);
            return;
        }
    }

    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
        // Copies the clicked preference's current value into its field. Returning false leaves the
        // normal click handling, such as opening the dialog, to the framework.
        if (preference == mPrefWidgetName) {
            mWidgetName = mPrefWidgetName.getText();
            Log.d(TAG, "mWidgetName changed to " + mWidgetName);
        } else if (preference == mPrefShowTaskFilter) {
            mTaskFilter = mPrefShowTaskFilter.getValue();
            Log.d(TAG, "mTaskFilter changed to " + mTaskFilter);
        } else if (preference == mPrefShowTagsFilter) {
            mTagsFilter = mPrefShowTagsFilter.getValue();
            Log.d(TAG, "mTagFilter changed to " + mTagsFilter);
        }

        return false;
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object objValue) {
        // Returning true accepts the new value. Each branch updates the field and refreshes the
        // summary so the screen shows the choice at once.
        String key = preference.getKey();
        Log.d(TAG, key + "Changed");
        if (key.equals(KEY_WIDGET_NAME)) {
            mWidgetName = String.valueOf(objValue);
            mPrefWidgetName.setSummary(mWidgetName);
        }
        if (key.equals(KEY_SHOW_TASK)) {
            mTaskFilter = String.valueOf(objValue);
            // The value is set before getEntry so the summary shows the label of the new choice,
            // not the old one.
            mPrefShowTaskFilter.setValue(mTaskFilter);
            mPrefShowTaskFilter.setSummary(mPrefShowTaskFilter.getEntry());
        }

        if (key.equals(KEY_SHOW_TAGS)) {
            mTagsFilter = String.valueOf(objValue);
            // For example, choosing tag id "3" stores "3" and shows that tag's name as the
            // summary.
            mPrefShowTagsFilter.setValue(mTagsFilter);
            mPrefShowTagsFilter.setSummary(mPrefShowTagsFilter.getEntry());
        }

        return true;
    }

    /**
     * Pushes the fields into the views. If a value matches no entry, ListPreference.getEntry
     * returns null and the summary is cleared. initConfigrationData prevents this for the tag
     * filter by resetting unknown tags to "-1".
     */
    private void updateChildPreferences() {
        Log.d(TAG, "begin updataechildpreference, mWidgetName = " + mWidgetName + " /mTaskFilter"
                + mTaskFilter + "/mTagsFilter" + mTagsFilter);
        // widget name
        if (mPrefWidgetName != null) {
            mPrefWidgetName.setText(mWidgetName);
            mPrefWidgetName.setSummary(mWidgetName);
        }

        // show task
        if (mPrefShowTaskFilter != null) {
            mPrefShowTaskFilter.setValue(mTaskFilter);
            mPrefShowTaskFilter.setSummary(mPrefShowTaskFilter.getEntry());
        }

        // show Tags
        if (mPrefShowTagsFilter != null) {
            mPrefShowTagsFilter.setValue(mTagsFilter);
            mPrefShowTagsFilter.setSummary(mPrefShowTagsFilter.getEntry());
        }
    }

    private boolean refreshDatabase() {
        Log.d(TAG, "refreshDatabase");
        WidgetDataHolder widgetData = new WidgetDataHolder();
        widgetData.mWidgetName = mWidgetName;
        widgetData.mTaskFilter = mTaskFilter;
        widgetData.mTagsFilter = mTagsFilter;
        // The update broadcast names the widget by id and is sent before insertOrUpdateWidgetData
        // writes the row.
        Intent intent = new Intent("com.android.motorola.tasks.APPWIDGET_UPDATE");
        intent.putExtra("TaskAppWidgetId", mAppWidgetId);
        sendBroadcast(intent);
        return insertOrUpdateWidgetData(this, mAppWidgetId, widgetData);
    }

    private void getTagInfo() {

        // Ascending is_untagged puts ordinary tags before the untagged row, and ties are ordered
        // by name.
        String sort = "is_untagged, name";
        String[] tagProjection = {
                "_id", "name", "is_untagged"
        };

        mTags.clear();
        // The "all tags" pair is added first so it is always the first entry, with id "-1".
        mTags.add(getString(R.string.all_tags));
        mTagIds.add("-1");
        // Only tags of the local account are listed.
        Cursor cursor = getContentResolver().query(
                Tasks.Tags.CONTENT_URI,
                tagProjection,
                "account_id =" + Tasks.Accounts.LOCAL_ACCOUNT_ID,
                null,
                sort);
        if (cursor != null && cursor.getCount() > 0) {
            while (cursor.moveToNext()) {
                int id = cursor.getInt(0);
                String name = cursor.getString(1);
                int untagged = cursor.getInt(2);
                // The untagged row is shown with the localized label rather than its stored name.
                // For example, rows (3,"Work",0) and (9,any name,1) give names [all tags, Work,
                // untagged] and ids ["-1","3","9"].
                if (untagged == 1) {
                    mTags.add(getString(R.string.untagged));
                } else {
                    mTags.add(name);
                }
                // Ids are stored as strings because ListPreference entry values and mTagsFilter
                // are compared as strings.
                mTagIds.add(id + "");
            }
        }
        if (cursor != null) {
            cursor.close();
        }
    }
}
