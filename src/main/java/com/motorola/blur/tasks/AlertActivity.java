/*
 * Lists the alert rows in state 1, each with its own checkbox, plus a select-all checkbox, and
 * lets the user snooze or dismiss the checked rows. onCreate queries the alerts provider and
 * attaches an AlertAdapter, which keeps a checked flag for each event and calls back into
 * checkSelectAllEvent, uncheckSelectAllEvent and onListItemClick. Snoozing writes state 0 with a
 * later alarmTime, and dismissing writes state 2. Either write also reschedules the alarm and
 * drops the row out of the state=1 query. When every row was acted on, the notification is
 * cancelled and the activity finishes; otherwise the list is re-queried and the remaining
 * selections are carried over.
 */
package com.motorola.blur.tasks;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;

import com.motorola.blur.tasks.provider.Tasks;

import java.util.ArrayList;

public class AlertActivity extends Activity
{
    private final static String TAG = "AlertActivity";
    /**
     * Id passed to NotificationManager.cancel once every listed row has been snoozed or dismissed.
     */
    public static final int NOTIFICATION_ID = 54321;
    /**
     * Holds the listed alert rows. It is created in onCreate, requeried in onResume, deactivated
     * in onStop, replaced by updatAdapter and closed in onDestroy.
     */
    private Cursor mCursor;
    private ContentResolver mResolver;
    private AlertAdapter mAdapter;
    private CheckBox mAllEventCheckbox;
    private Button mSnoozeEventButton;
    private Button mDismissEventButton;
    private View mSelectAllView;
    private ListView mListView;
    /**
     * Columns read from the alerts provider; title and utc_end are also fetched by name in
     * AlertAdapter.bindView.
     */
    private static final String[] PROJECTION = new String[]
    { "_id", // 0
        "title", // 1
        "utc_start", // 2
        "utc_end", // 3
        "description", // 4
        "alarmTime", // 5
        "state", // 6
        "account_id", // 7
        "account_name", // 8
        "account_type", // 9
        "event_id" // 10
    };

    /**
     * Cursor column positions. INDEX_ROW_ID, INDEX_TITLE and INDEX_EVENT_ID line up with _id,
     * title and event_id in PROJECTION, and they are the ones this activity and AlertAdapter read.
     */
    public static final int INDEX_ROW_ID = 0;
    public static final int INDEX_TITLE = 1;
    public static final int INDEX_EVENT_LOCATION = 2;
    public static final int INDEX_ALL_DAY = 3;
    public static final int INDEX_BEGIN = 4;
    public static final int INDEX_END = 5;
    public static final int INDEX_HAS_ALARM = 6;
    public static final int INDEX_COLOR = 7;
    public static final int INDEX_RRULE = 8;
    public static final int INDEX_STATE = 9;
    public static final int INDEX_EVENT_ID = 10;
    public static final int INDEX_ALARM_TIME = 11;
    public static final int INDEX_SYNC_TYPE = 12;
    public static final int INDEX_TRANSPARENCY = 13;

    /**
     * Selection used by every query here, so rows moved to state 0 or 2 vanish on the next query.
     */
    private static String where = "state=1";
    private boolean status = false;
    private boolean[] cucrrenStatus;
    private String CHECKBOX_STATUS = "checkbot status";
    /**
     * Snooze length in milliseconds: 5 × 60 × 1000 = 300000, which is added to the current time.
     */
    public static final long SNOOZE_DELAY = 5 * 60 * 1000;

    @Override
    public void onConfigurationChanged( Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);

        Log.d("Alert activity", "invoke onConfiguration changed");
    }

    /**
     * Writes state 2 to the alert row at the Alerts URI for this id, taking it out of the list,
     * then asks TaskAlarmAdapter to reschedule with ALERT_OFF.
     */
    private void dismissAlarm( long id)
    {

        ContentValues values = new ContentValues();
        values.put("state", 2);

        Uri url = ContentUris.withAppendedId(Tasks.Alerts.CONTENT_URI, id);
        getContentResolver().update(url, values, null, null);
        TaskAlarmAdapter.scheduleAlarm(this, TaskNotificationService.ALERT_OFF);
    }

    /**
     * Handles a tap on a row's event-info area, which AlertAdapter.bindView wires up. It opens
     * EventInfoActivity for that row's event and finishes this activity. Unless the
     * alarm_in_persistent_mode preference is true, the tapped alert is dismissed first and its
     * selection entry is dropped. Nothing happens when the view is not in the list.
     */
    public void onListItemClick(View parent)
    {
        // Dismiss the old alarm

        Cursor cursor = getItemForView(parent);
        Log.d(TAG, "go to onEventInfoClick");
        if (cursor != null)
        {
            long eventId;
            // The event id serves both as the Events URI id and as the selection key in the
            // adapter.
            eventId = cursor.getInt(INDEX_EVENT_ID);

            Uri eventUri = ContentUris.withAppendedId(Tasks.Events.CONTENT_URI, eventId);
            Intent i = new Intent(Intent.ACTION_VIEW, eventUri);
            i.setClass(this, EventInfoActivity.class);

            if (! PreferenceManager.getDefaultSharedPreferences( AlertActivity.this )
                .getBoolean( "alarm_in_persistent_mode", false ) ) {
                // getItemForView has positioned this cursor on the tapped row, so the row id read
                // here belongs to it.
                dismissAlarm(cursor.getLong(INDEX_ROW_ID));
                mAdapter.RemoveEventSelectionEntry(eventId);
            }
            startActivity(i);
            finish();
        }
    }

    //////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    ////Implementation of select events///////////////////////////////////////////////////////////////////////////////////////
    //////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

    private final View.OnClickListener mAllEventCheckListener = new View.OnClickListener()
    {
        // The CheckBox has already toggled itself on this click, so its new state is simply pushed
        // to every row.
        public void onClick(View v)
        {
            Log.d(TAG, "mAllEventCheckListener, set all event checkbox as "
                    + mAllEventCheckbox.isChecked());
            setAllEventsSelection(mAllEventCheckbox.isChecked());
        }
    };

    /**
     * AlertAdapter calls this when the last unchecked row becomes checked. setChecked fires no
     * click listener, so the rows are not re-selected in a loop.
     */
    public void checkSelectAllEvent()
    {
        if (!mAllEventCheckbox.isChecked())
        {
            Log.d(TAG, "check checkbox select_all_event");
            mAllEventCheckbox.setChecked(true);
        }
    }

    public void uncheckSelectAllEvent()
    {
        if (mAllEventCheckbox.isChecked())
        {
            Log.d(TAG, "uncheck checkbox select_all_event");
            mAllEventCheckbox.setChecked(false);
        }
    }


    /*
     * Listener for click event of select all checkbox event.
     */
    private final View.OnClickListener mSelectAllEventListener = new View.OnClickListener()
    {
        // Clicking the surrounding view does not toggle the checkbox, so it is flipped here before
        // the new state is applied to every row.
        public void onClick(View v)
        {
            mAllEventCheckbox.setChecked(!mAllEventCheckbox.isChecked());
            Log.d(TAG, "mSelectAllEventListener, set all event checkbox as "
                    + mAllEventCheckbox.isChecked());
            setAllEventsSelection(mAllEventCheckbox.isChecked());
        }
    };

    /*
     * Listener for click event of snooze button.
     */
    private final View.OnClickListener mSnoozeEventListener = new View.OnClickListener()
    {
        // Walks every row in list order. Each checked row gets state 0 and a new alarmTime, and
        // its selection entry is removed. Any unchecked row, including one with no selection
        // entry, clears all_event_selected. Example: with 3 rows and row 2 unchecked, rows 1 and 3
        // are snoozed and the re-query shows just row 2.
        public void onClick(View v)
        {
            boolean all_event_selected;
            int eventCount;

            // One timestamp is computed for the whole batch, so every snoozed row gets the same
            // alarmTime.
            long snoozeAlarmInst = System.currentTimeMillis() + SNOOZE_DELAY;
            eventCount = (mCursor != null) ? mCursor.getCount() : 0;
            Log.d(TAG, "mSnoozeEventListener, eventCount = " + eventCount);
            all_event_selected = true;

            Cursor item;
            Long eventItem;
            boolean checked;
            int alertID;
            int idColumn;

            for (int i = 0; i < eventCount; i++)
            {
                // CursorAdapter.getItem moves the adapter's cursor to row i and returns it.
                item = (Cursor) mListView.getAdapter().getItem(i);
                eventItem = item.getLong(INDEX_EVENT_ID);
                checked = mAdapter.checkEventSelection(eventItem);

                if ((checked) && (item != null))
                {
                    Log.d(TAG, "mSnoozeEventListener, checkbox[" + i + "] is checked");
                    idColumn = item.getColumnIndex("_id");
                    alertID = item.getInt(idColumn);
                    setNextReminderValue(alertID, snoozeAlarmInst);// snooze five minutes
                    mAdapter.RemoveEventSelectionEntry(eventItem.longValue());
                }
                else
                {
                    Log.d(TAG, "mSnoozeEventListener, checkbox[" + i + "] is not checked");
                    all_event_selected = false;
                }
            }
            // Every row was snoozed, so nothing is left to show.
            if (all_event_selected)
            {
                Log.d(TAG, "begin to cancel notifiy");
                NotificationManager nm =
                        (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                nm.cancel(NOTIFICATION_ID);

                finish();
            }
            else
            {
                // Re-queries so that the snoozed rows drop out while the remaining rows keep their
                // checkbox states.
                updatAdapter();
            }
        }
    };

    /*
     * Listener for click event of dismiss button.
     */
    private final View.OnClickListener mDismissEventListener = new View.OnClickListener()
    {
        // Same walk as the snooze listener, but checked rows are dismissed with state 2 instead of
        // deferred. When all rows were checked, the notification is cancelled and the activity
        // finishes.
        public void onClick(View v)
        {
            boolean all_event_selected;
            int eventCount;

            eventCount = (mCursor != null) ? mCursor.getCount() : 0;
            Log.d(TAG, "mDismissEventListener, eventCount = " + eventCount);
            all_event_selected = true;

            Cursor item;
            Long eventItem;
            boolean checked;
            for (int i = 0; i < eventCount; i++)
            {
                item = (Cursor) mListView.getAdapter().getItem(i);
                eventItem = item.getLong(INDEX_EVENT_ID);
                checked = mAdapter.checkEventSelection(eventItem);
                if ((checked) && (item != null))
                {
                    Log.d(TAG, "mDismissEventListener, checkbox[" + i + "] is checked");
                    // mAdapter was built on mCursor, so getItem(i) has just moved mCursor to row
                    // i.
                    dismissAlarm(mCursor.getLong(INDEX_ROW_ID));
                    mAdapter.RemoveEventSelectionEntry(eventItem.longValue());
                }
                else
                {
                    Log.d(TAG, "mDismissEventListener, checkbox[" + i + "] is not checked");
                    all_event_selected = false;
                }
            }
            if (all_event_selected)
            {

                NotificationManager nm =
                        (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                nm.cancel(NOTIFICATION_ID);

                finish();
            }
            updatAdapter();
        }
    };

    /**
     * Maps a view inside a list row to that row's cursor. It returns null when the list reports a
     * negative position, meaning the view is not in it.
     */
    public Cursor getItemForView(View view)
    {
        int index = mListView.getPositionForView(view);

        if (index < 0) { return null; }
        return (Cursor) mListView.getAdapter().getItem(index);
    }

    /**
     * Wires up the checkboxes and buttons, queries the state-1 alerts ordered by alarmTime,
     * attaches an AlertAdapter and marks every row checked. Snooze and dismiss start disabled;
     * onResume, which follows, enables them once the cursor exists.
     */
    @Override
    protected void onCreate(Bundle icicle)
    {
        super.onCreate(icicle);
        setContentView(R.layout.alert_activity);
        setTitle(R.string.alert_title);
        status = false;

        // set window to full screen
        Window window = getWindow();
        // Stretches the window to fill the screen in both directions.
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        layoutParams.width = WindowManager.LayoutParams.FILL_PARENT;
        layoutParams.height = WindowManager.LayoutParams.FILL_PARENT;
        window.setAttributes(layoutParams);

        // initialize all-event checkbox button
        mAllEventCheckbox = (CheckBox) findViewById(R.id.all_event_checkbox);
        mAllEventCheckbox.setOnClickListener(mAllEventCheckListener);

        // initialize select-all-event button
        View mSelectAllEventView = findViewById(R.id.select_all_event);
        mSelectAllEventView.setOnClickListener(mSelectAllEventListener);

        // initialize select-all-event view
        mSelectAllView = findViewById(R.id.select_all_view);

        // initialize snooze button
        mSnoozeEventButton = (Button) findViewById(R.id.snooze_event);
        mSnoozeEventButton.setOnClickListener(mSnoozeEventListener);

        // initialize dismiss button
        mDismissEventButton = (Button) findViewById(R.id.dismiss_event);
        mDismissEventButton.setOnClickListener(mDismissEventListener);
        // initialize cursor
        if (mCursor == null)
        {
            mCursor = this.getContentResolver().query(Tasks.Alerts.CONTENT_URI, PROJECTION, where, null,
                    "alarmTime  ASC");
        }

        mAdapter = new AlertAdapter(this, R.layout.alert_item, mCursor);

        mListView = (ListView) findViewById(R.id.alert_container);

        mListView.setItemsCanFocus(true);

        mListView.setAdapter(mAdapter);

        // Every alert starts selected, so a single press of snooze or dismiss acts on all of them.
        setAllEventsSelection(true);

        mSnoozeEventButton.setEnabled(false);
        mDismissEventButton.setEnabled(false);

    }

    /**
     * On the usual path mCursor already exists from onCreate. It is then requeried after any
     * deactivate in onStop, the buttons are enabled, and the select-all row is shown only when
     * more than one alert is listed. With no cursor yet, a fresh query is made and the buttons
     * stay as they were.
     */
    @Override
    protected void onResume()
    {
        super.onResume();
        if (mCursor == null)
        {
            mCursor = this.getContentResolver().query(Tasks.Alerts.CONTENT_URI, PROJECTION, where, null,
                    "state  ASC");
        }
        else
        {
            mCursor.requery();
            mSnoozeEventButton.setEnabled(true);
            mDismissEventButton.setEnabled(true);
            // A select-all row is hidden for zero or one alerts.
            if (mCursor.getCount() <= 1)
            {
                mSelectAllView.setVisibility(View.GONE);
            }
            else
            {
                mSelectAllView.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        if (mCursor != null)
        {
            // Releases cursor data while the activity is hidden; onResume requeries it.
            mCursor.deactivate();
        }
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        if (mCursor != null)
        {
            mCursor.close();
        }
    }

    /**
     * Sets each listed row's flag, keyed by event id, then notifies the adapter so that bindView
     * redraws the checkboxes from the flags. Does nothing without a cursor.
     */
    private void setAllEventsSelection(boolean setting)
    {
        Cursor item;
        Long eventItem;
        int eventCount;

        if (mCursor != null)
        {
            eventCount = mCursor.getCount();
            for (int i = 0; i < eventCount; i++)
            {
                item = (Cursor) mListView.getAdapter().getItem(i);
                eventItem = item.getLong(INDEX_EVENT_ID);

                mAdapter.setEventSelection(eventItem.longValue(), setting);
            }
            mAdapter.notifyDataSetChanged();
        }

    }

    /**
     * Writes the new alarmTime and state 0 to the Alerts row whose id is appended to the URI; the
     * snooze listener passes the row's _id here. It then refreshes the list and reschedules with
     * ALERT_OFF.
     */
    public void setNextReminderValue(int eventId, Long nextRemTime)
    {
        ContentValues values = new ContentValues();

        values.put("alarmTime", nextRemTime);
        values.put("state", 0);
        Uri url = ContentUris.withAppendedId(Tasks.Alerts.CONTENT_URI, eventId);
        getContentResolver().update(url, values, null, null);
        mAdapter.notifyDataSetChanged();
        TaskAlarmAdapter.scheduleAlarm(this, TaskNotificationService.ALERT_OFF);
    }

    /**
     * Swaps in a fresh state-1 query. When that succeeds, it builds a new AlertAdapter that copies
     * the old adapter's flags, so the remaining rows keep their checkbox states, and hides the
     * select-all row for one row or fewer.
     */
    private void updatAdapter()
    {
        if (mCursor != null)
        {
            // The old cursor is closed first; the new one then replaces it in mCursor and in the
            // rebuilt adapter.
            mCursor.close();
        }

        mCursor = getContentResolver().query(Tasks.Alerts.CONTENT_URI, PROJECTION, where, null,
                "alarmTime  ASC");

        if (mCursor != null)
        {
            ArrayList<AlertAdapter.EventSelection> mCurrentSelection = mAdapter.getEventSelctionInfo();
            if (mCurrentSelection != null)
            {
                mAdapter = new AlertAdapter(this, R.layout.alert_item, mCursor, mCurrentSelection);
                mListView.setAdapter(mAdapter);
            }

            if (mCursor.getCount() <= 1)
            {
                mSelectAllView.setVisibility(View.GONE);
            }
            else
            {
                mSelectAllView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * True when the cursor holds no rows; mCursor must be non-null.
     */
    public boolean isEmpty()
    {
        if (mCursor.getCount() == 0)
            return true;
        else
            return false;
    }

}
