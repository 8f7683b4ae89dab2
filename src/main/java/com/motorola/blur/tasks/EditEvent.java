/*
 * Creates or edits one task row through a content provider and its tags. onCreate picks the mode
 * from the intent data. With a URI it reads one row through EVENT_PROJECTION and fills the
 * widgets; without one it starts a blank form. The picker, minus and reminder listeners keep
 * mStartTime, mEndTime and the flags mHasStart, mHasEnd and mHasReminder in step with the screen,
 * and getContentValuesFromUI turns that state back into column values for save. Save, Back,
 * Discard and Delete set mUserLeave before finishing, so onDestroy autosaves a titled task only
 * when the screen closes some other way.
 */
package com.motorola.blur.tasks;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ResourceCursorAdapter;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.motorola.blur.tasks.provider.Tasks;

import java.util.ArrayList;

public class EditEvent extends Activity {
    private static final String TAG = "EditEvent";

    private static final String[] ACCOUNTS_PROJECTION = new String[] {
            "_id",
            "account_name",
            "account_type",
    };

    /**
     * Column order here must match the EVENT_*_INDEX constants below, since the cursor is read by
     * position; inserting a column shifts every later index.
     */
    private static final String[] EVENT_PROJECTION = new String[] {
            "_id",
            "account_id",
            "account_name",
            "account_type",
            "title",
            "description",
            "starred",
            "utc_start",
            "utc_end",
            "priority",
            "is_completed",
            "percentage_complete",
            "reminder_status",
            "reminder_time"
    };

    /**
     * Passed to isDueDateLessThanStartDate to say which side was just changed, so only the other
     * side's set flag is checked.
     */
    final private static int SET_STARTTIME = 1;
    final private static int SET_ENDTIME = 2;

    private Spinner mAccountsSpinner;
    private Spinner mPrioritySpinner;
    private Spinner mCompleteSpinner;
    private Spinner mReminderSpinner;

    /**
     * Reminder offsets in minutes, one per reminder spinner position; a stored reminder is matched
     * back to a position by value, and a saved one is read by position.
     */
    private int[] mReminderValues;
    /**
     * Read from preferences at startup. Only values of 0 or more are applied by themselves when a
     * due date is first set; -1 becomes 0 when the user adds a reminder.
     */
    private int mDefaultReminderMins;
    private ContentValues mInitialValues;
    private LinearLayout mReminderContainer;
    private LinearLayout mAddReminderContainer;
    private RelativeLayout mSelectReminderContainer;
    private LinearLayout mExtraContainer;

    /**
     * Null while the task is new; save fills it after a successful insert, so later saves update
     * that row.
     */
    private Uri mUri;

    private final int EVENT_ID_INDEX = 0;
    private final int EVENT_ACCOUNT_ID_INDEX = 1;
    private final int EVENT_ACCOUNT_NAME_INDEX = 2;
    private final int EVENT_ACCOUNT_TYPE_INDEX = 3;
    private final int EVENT_TITLE_INDEX = 4;
    private final int EVENT_DESCRIPTION_INDEX = 5;
    private final int EVENT_STARRED_INDEX = 6;
    private final int EVENT_DTSTART_INDEX = 7;
    private final int EVENT_DTEND_INDEX = 8;
    private final int EVENT_PRIORITY_INDEX = 9;
    private final int EVENT_IS_COMPLETED_INDEX = 10;
    private final int EVENT_PER_COMPLETE_INDEX = 11;
    private final int EVENT_REMINDER_STATUS_INDEX = 12;
    private final int EVENT_REMINDER_TIME_INDEX = 13;



    private boolean mInExtraView = false;

    private boolean mIsEditTask = false;

    private Cursor mAccountsCursor = null;
    private Cursor mEventCursor = null;

    private TextView mAccountsLabel = null;

    private EditText mTitleView = null;
    private EditText mDescriptionView = null;
    private CheckBox mStarredView = null;

    private Button mStartPickDate = null;
    private Button mEndPickDate = null;
    private Button mStartPickTime = null;
    private Button mEndPickTime = null;

    private ImageButton mStartMinus = null;
    private ImageButton mEndMinus = null;

    private ImageButton mReminderMinus = null;
    private ImageButton mReminderPlus = null;

    private ImageView mTagButton = null;
    private TextView mTagNames = null;
    private RelativeLayout mTagContainer = null;

    private Button mSaveButton = null;
    private Button mDeleteButton = null;
    private Button mRevertButton = null;

    final private int DELETE_CONFIRM_DIALOG_ID = 0;

    final private int MENU_ADD_REMINDER = 0;
    final private int MENU_SHOW_EXTRA_OPTIONS = 1;
    final private int MENU_HIDE_EXTRA_OPTIONS = 2;

    private Time mStartTime = new Time();
    private Time mEndTime = new Time();


    /**
     * The Time fields always hold some value, even when no date is chosen; these flags decide
     * whether a date is shown and saved. Without them the value goes out as VALUE_NO_DATE.
     */
    private boolean mHasStart = false;
    private boolean mHasEnd = false;
    private boolean mHasReminder = false;
    private boolean mIsExtraView = false;

    /**
     * Percentage read at load, so completed_date is stamped only when a save moves the task to
     * complete, not when it was complete already.
     */
    private int mOriginalPercentage = 0;

    /**
     * Set before every deliberate finish so onDestroy does not save a second time or save after
     * Discard or Delete.
     */
    private boolean mUserLeave = false;


    /**
     * Tags shown and later written for this task; replaced on load and by the tag dialog.
     */
    private ArrayList<TagInformation> mTagInfo = new ArrayList<TagInformation>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.edit_event);

        mDefaultReminderMins = getDefaultReminderOffsetMins();
        final Intent intent = getIntent();
        // For a path such as events/42, segment 1 is "42", which is read below as the event id for
        // the tag lookup.
        mUri = intent.getData();
        if (mUri != null)
            mIsEditTask = true;

        mTitleView = (EditText) findViewById(R.id.title);
        mTitleView.addTextChangedListener(new TitleEmptyListener());

        mStarredView = (CheckBox) findViewById(R.id.starred);

        mReminderValues = getResources().getIntArray(R.array.reminder_minutes_values);
        Log.d(TAG, "length:" + mReminderValues.length);
        // Reads position 4, so the reminder array resource needs at least five entries or this
        // throws at startup.
        Log.d(TAG, "value:" + mReminderValues[4]);

        mStartPickDate = (Button) findViewById(R.id.start_date);
        mStartPickTime = (Button) findViewById(R.id.start_time);
        mEndPickDate = (Button) findViewById(R.id.end_date);
        mEndPickTime = (Button) findViewById(R.id.end_time);


        mStartMinus = (ImageButton) findViewById(R.id.start_minus);
        mEndMinus = (ImageButton) findViewById(R.id.end_minus);

        mDescriptionView = (EditText) findViewById(R.id.description);

        mPrioritySpinner = (Spinner) findViewById(R.id.priority_spinner);
        mCompleteSpinner = (Spinner) findViewById(R.id.complete_spinner);
        mReminderSpinner = (Spinner) findViewById(R.id.reminder_spinner);

        mReminderContainer = (LinearLayout) findViewById(R.id.reminder_container);
        mAddReminderContainer = (LinearLayout) findViewById(R.id.add_reminder_container);
        mSelectReminderContainer = (RelativeLayout) findViewById(R.id.select_reminder_container);

        mReminderMinus = (ImageButton) findViewById(R.id.reminder_remove);
        mReminderPlus = (ImageButton) findViewById(R.id.reminder_add);

        mExtraContainer = (LinearLayout) findViewById(R.id.extra_container);

        mSaveButton = (Button) findViewById(R.id.save);
        mRevertButton = (Button) findViewById(R.id.discard);
        mDeleteButton = (Button) findViewById(R.id.delete);

        mTagButton = (ImageView) findViewById(R.id.TagButton);
        mTagNames = (TextView) findViewById(R.id.tag_names);
        mTagContainer = (RelativeLayout) findViewById(R.id.tag_container);

        if (mUri != null) {
            setTitle(R.string.event_edit_title);

            Log.d(TAG, "uri:" + mUri);

            mEventCursor = getContentResolver().query(mUri, EVENT_PROJECTION, null, null, null);
            // A missing row or failed query ends the screen before any listener is attached;
            // returning here skips the rest of onCreate.
            if (mEventCursor == null || mEventCursor.getCount() == 0) {
                finish();
                return;
            }
            mEventCursor.moveToFirst();

            initFromEventCursor(mEventCursor);

            getTagArrayList(Integer.parseInt((mUri.getPathSegments().get(1))));
            setTagInfoView(mTagInfo);
        }
        else {
            mStartTime.setToNow();
            mEndTime.setToNow();

            // Position 1 is stored as priority 3 by getContentValuesFromUI.
            mPrioritySpinner.setSelection(1);

            setReminderStatus(false, -1);

            mDeleteButton.setVisibility(View.GONE);
            // A new task starts with no title, so Save stays off until TitleEmptyListener sees
            // text.
            mSaveButton.setEnabled(false);
            mTagInfo.clear();
        }



        // Each listener holds the same Time object as the field, so any seeding it does before
        // opening a picker changes mStartTime or mEndTime directly.
        mStartPickDate.setOnClickListener(new DateClickListener(mStartTime));
        mEndPickDate.setOnClickListener(new DateClickListener(mEndTime));
        mStartPickTime.setOnClickListener(new TimeClickListener(mStartTime));
        mEndPickTime.setOnClickListener(new TimeClickListener(mEndTime));

        mStartMinus.setOnClickListener(new DateMinusClickListner());
        mEndMinus.setOnClickListener(new DateMinusClickListner());

        mReminderMinus.setOnClickListener(new ReminderPlusMinusClickListner());
        mReminderPlus.setOnClickListener(new ReminderPlusMinusClickListner());
        mDeleteButton.setOnClickListener(new OptionButtonClickListener());
        mRevertButton.setOnClickListener(new OptionButtonClickListener());
        mSaveButton.setOnClickListener(new OptionButtonClickListener());
        mTagContainer.setOnClickListener(new TagButtonListener());

        findViewById(R.id.extra_switch).setOnClickListener(new MoreButtonListenner());
    }

    /**
     * Rounds the current time up to the next quarter hour by adding 15 minus minute mod 15
     * minutes: 10:07 becomes 10:15, and 10:00 becomes 10:15 rather than staying put. Seconds are
     * left as they are.
     */
    private Time getDatePickerPopTime() {
        Time timeToSet = new Time();
        timeToSet.setToNow();
        int rem = timeToSet.minute % 15;
        int diff = 15 - rem;
        long timeLong = timeToSet.toMillis(true);
        timeLong += (1000 * 60 * diff);
        timeToSet.set(timeLong);
        return timeToSet;
    }

    /**
     * Compares in whole minutes, so times in the same minute count as equal and are allowed. Start
     * is checked only when a due date is set, and end only when a start is set; an unset side
     * never blocks a change.
     */
    private boolean isDueDateLessThanStartDate(int type) {
        long startTimeMins = (mStartTime.toMillis(true) / (1000 * 60));
        long endTimeMins = (mEndTime.toMillis(true) / (1000 * 60));

        if (type == SET_STARTTIME) {
            if (mHasEnd && endTimeMins < startTimeMins) {
                return true;
            }
            else {
                return false;
            }
        }
        else if (type == SET_ENDTIME) {
            if (mHasStart && endTimeMins < startTimeMins) {
                return true;
            }
            else {
                return false;
            }
        }
        else {
            return false;
        }
    }

    private void getTagArrayList(int eventId) {
        mTagInfo = TagInformation.getTagsByEventId(this, eventId);
    }

    private void setDate(TextView view, long millis) {
        int flags = DateUtils.FORMAT_SHOW_DATE |
                DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_SHOW_YEAR |
                DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_ABBREV_WEEKDAY;
        view.setText(DateUtils.formatDateTime(this, millis, flags));
    }

    private void setTime(TextView view, long millis) {
        int flags = DateUtils.FORMAT_SHOW_TIME;
        if (DateFormat.is24HourFormat(this)) {
            flags |= DateUtils.FORMAT_24HOUR;
        }
        view.setText(DateUtils.formatDateTime(this, millis, flags));
    }


    @Override
    protected Dialog onCreateDialog(int id) {
        AlertDialog d = null;
        switch (id) {
            case DELETE_CONFIRM_DIALOG_ID: {
                AlertDialog.Builder builder = new AlertDialog.Builder(this)
                        .setTitle(R.string.delete_label)
                        .setMessage(R.string.delete_task_msg)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setPositiveButton(R.string.delete_label, mDeleteDialogListener)
                        .setNegativeButton(android.R.string.cancel, null);
                d = builder.create();
                break;
            }
            default:
                break;
        }


        return d;
    }

    /**
     * Trims first, so a title of only spaces counts as empty here even though TitleEmptyListener
     * enables Save for it; Save then shows the no_title toast instead of saving.
     */
    private boolean checkTitleIsEmpty() {
        String title = mTitleView.getText().toString().trim();
        if (title.length() == 0) {
            return true;
        }
        else {
            return false;
        }
    }
    /**
     * Inserts when there is no URI, else updates. dtstamp and account_id are written only on
     * insert. Tags are saved only when the insert returns a URI.
     */
    private void save(boolean showToast) {
        final ContentValues values = getContentValuesFromUI();

        if (mUri == null) {

            values.put("dtstamp", System.currentTimeMillis());
            Uri uri = getContentResolver().insert(Tasks.Events.CONTENT_URI, values);
            Log.d(TAG, "saved:" + uri);
            if (uri != null) {
                // Tags need the id from the returned URI, so they are written only after the row
                // exists.
                saveTagInfo(uri, true);
                // Kept, also in the intent that a recreated screen reads, so a later save updates
                // this task instead of inserting a second one.
                mUri = uri;
                getIntent().setData(uri);
            }
        } else {
            getContentResolver().update(mUri, values, null, null);
            saveTagInfo(mUri, false);
        }

        if (showToast) {
            Toast.makeText(this, getResources().getString(R.string.task_saved),
                    Toast.LENGTH_SHORT).show();
        }
    }

    private void saveTagInfo(Uri uri, boolean newEvent) {
        // Takes the id from path segment 1 of the task URI, the same way onCreate does; a
        // non-numeric segment throws NumberFormatException.
        int eventId = Integer.parseInt(uri.getPathSegments().get(1));
        // A new task with no tags gets an untagged association; an existing task with an empty
        // list goes straight to saveTagInfomation.
        if (newEvent) {
            if (mTagInfo.isEmpty()) {
                TagInformation.addUntaggedAssociation(this, eventId);
            }
            else {
                TagInformation.saveTagInfomation(this, eventId, mTagInfo);
            }
        }
        else {
            TagInformation.saveTagInfomation(this, eventId, mTagInfo);
        }

    }

    /**
     * Joins names with a comma and space and no trailing separator: tags Home and Work show as
     * "Home, Work". An empty list shows the no_tag label.
     */
    private void setTagInfoView(ArrayList<TagInformation> tagList) {
        String tagNameString = "";
        if (tagList.isEmpty()) {
            mTagNames.setText(R.string.no_tag_label);
        } else {
            for (int i=0; i<tagList.size(); i++) {
                if (i == (tagList.size()-1)) {
                    tagNameString += tagList.get(i).getName();
                } else {
                    tagNameString += (tagList.get(i).getName() + ", ");
                }
            }
            mTagNames.setText(tagNameString);

        }
    }


    private ContentValues getContentValuesFromUI()
    {
        final ContentValues values = new ContentValues();
        String title = mTitleView.getText().toString().trim();
        values.put("title", title);

        if (mStarredView.isChecked()) {
            values.put("starred", 1);
        }
        else {
            values.put("starred", 0);
        }
        if (mHasStart) {
            values.put("utc_start", mStartTime.toMillis(true));
        } else {
            values.put("utc_start", Tasks.Events.VALUE_NO_DATE);
        }


        if (mHasEnd) {
            values.put("utc_end", mEndTime.toMillis(true));
        } else {
            values.put("utc_end", Tasks.Events.VALUE_NO_DATE);
        }

        // Maps spinner positions to stored priorities: 0 is 1, 2 is 5, and anything else,
        // including position 1, is 3. setPriority does the reverse mapping.
        int priority = mPrioritySpinner.getSelectedItemPosition();
        if (priority == 0) {
            values.put("priority", 1);
        } else if (priority == 2) {
            values.put("priority", 5);
        } else {
            values.put("priority", 3);
        }

        // The spinner position is used as the stored percentage value. Position 10 marks the task
        // complete; if it was loaded at, say, 4 and saved at 10, completed_date is stamped now.
        int percentage = mCompleteSpinner.getSelectedItemPosition();
        if (percentage == 10) {
            values.put("percentage_complete", 10);
            values.put("is_completed", 1);
            if (percentage != mOriginalPercentage) {
                values.put("completed_date", System.currentTimeMillis());
            }
        }
        else {
            values.put("percentage_complete", percentage);
            values.put("is_completed", 0);
        }

        String descrip = mDescriptionView.getText().toString().trim();
        if (descrip != null) {
            values.put("description", descrip);
        }

        Log.d(TAG, "mHasEnd:" + mHasEnd + "mHasReminder" + mHasReminder);

        // A reminder is saved only with a due date. Clearing the due date hides the reminder row
        // but leaves mHasReminder as it was, and this check is what drops it.
        if (mHasEnd && mHasReminder) {
            Log.d(TAG, "savedPos:" + mReminderSpinner.getSelectedItemPosition());
            int reminderMins = mReminderValues[mReminderSpinner.getSelectedItemPosition()];
            // Counts back from the due time: due at 10:00 with a 15 minute offset gives
            // reminder_time 09:45. The long literal keeps the multiplication from overflowing int.
            long reminderTime = mEndTime.toMillis(true) - (reminderMins * 60000L);

            Log.d(TAG, "savedMins:" + reminderMins);
            Log.d(TAG, "savedreminder:" + reminderTime);

            values.put("reminder_status", 0);
            values.put("reminder_time", reminderTime);
        } else {
            // Status 3 with time 0 is what initFromEventCursor reads back as no reminder.
            values.put("reminder_status", 3);
            values.put("reminder_time", 0);
        }

        // Only a new task is given the phone's account; an edit keeps the task's own.
        if (mUri == null) {
            values.put("account_id", Tasks.Accounts.LOCAL_ACCOUNT_ID);
        }
        return values;
    }

    private void delete() {
        if (mUri != null) {
            getContentResolver().delete(mUri, null, null);
            Log.d("evetn edit", "after delete event begin to schedule the alra");
        }
        return;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closed before the autosave; save reads only the widgets and fields, not this cursor.
        if (mEventCursor != null) {
            mEventCursor.close();
        }

        // Reached when the screen goes away without Save, Back, Discard or Delete; a titled task
        // is then saved quietly, with no toast.
        if (mUserLeave == false) {
            if (!this.checkTitleIsEmpty()) {
                save(false);
                Log.d(TAG, "save when destroy");
            }
        }
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        updateDescriptionMaxLine();
    }

    /**
     * The line limit comes from a resource, so after a configuration change it is read again and
     * may differ from the previous one.
     */
    private void updateDescriptionMaxLine() {
        int maxlines = getResources().getInteger(R.integer.edit_event_description_maxline);
        mDescriptionView.setMaxLines(maxlines);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = true;
        switch (item.getItemId()) {
            case MENU_ADD_REMINDER:
                int menuReminderMins = mDefaultReminderMins;
                if (menuReminderMins == -1)
                    menuReminderMins = 0;
                setReminderStatus(true, menuReminderMins);
                break;
            case MENU_SHOW_EXTRA_OPTIONS:
                mExtraContainer.setVisibility(View.VISIBLE);
                mIsExtraView = true;
                break;
            case MENU_HIDE_EXTRA_OPTIONS:
                mExtraContainer.setVisibility(View.GONE);
                mIsExtraView = false;
                break;
            default:
                ret = super.onOptionsItemSelected(item);
                break;
        }

        return ret;
    }

    private Cursor getAccountsCursor() {
        return getContentResolver().query(Tasks.Accounts.CONTENT_URI, ACCOUNTS_PROJECTION, null, null, null);
    }

    private class AccountsAdapter extends ResourceCursorAdapter{
        protected LayoutInflater mInflater;
        public AccountsAdapter(Context context, Cursor cursor) {
            super(context, android.R.layout.simple_spinner_item, cursor);
            setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            String name = cursor.getString(1);
            TextView accountView = (TextView) view.findViewById(android.R.id.text1);

            if (!TextUtils.isEmpty(name)) {
                accountView.setText(name);
            }
        }

        @Override
        public void onContentChanged() {
            super.onContentChanged();
            mAccountsCursor = getCursor();
        }
    }
    private void initAccountsSpinner(Cursor accountsCursor) {
        mAccountsSpinner.setAdapter(new AccountsAdapter(this, accountsCursor));
        mAccountsSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }

        });
    }

    /**
     * Loads widgets and flags from the row at the cursor's current position, which onCreate has
     * moved to the first row. mIsExtraView becomes true when the row has a start date, a priority
     * other than 3 or a non-zero percentage, so that the extra section opens when it holds saved
     * data.
     */
    private void initFromEventCursor(Cursor cursor) {
        mInitialValues = new ContentValues();

        mIsExtraView = false;

        String title = cursor.getString(EVENT_TITLE_INDEX);
        if (title != null) {
            mTitleView.setText(title);
        }

        int starred = cursor.getInt(EVENT_STARRED_INDEX);
        if (starred > 0) {
            mStarredView.setChecked(true);
        }

        long dtstart = cursor.getLong(EVENT_DTSTART_INDEX);
        // Both VALUE_NO_DATE and 0 mean no date: the Time is set to now for the pickers, and the
        // flag stays false so nothing is saved for it.
        if (dtstart == Tasks.Events.VALUE_NO_DATE || dtstart == 0) {
            mStartTime.setToNow();
        }
        else {
            mStartTime.set(dtstart);
            setDate(mStartPickDate, dtstart);
            setTime(mStartPickTime, dtstart);
            mHasStart = true;
            switchDateMinusButton(mStartMinus, true);
            mIsExtraView = true;
        }
        long dtend = cursor.getLong(EVENT_DTEND_INDEX);
        if (dtend == Tasks.Events.VALUE_NO_DATE || dtend == 0) {
            mEndTime.setToNow();
        }
        else {
            mEndTime.set(dtend);
            setDate(mEndPickDate, dtend);
            setTime(mEndPickTime, dtend);
            mHasEnd = true;
            switchDateMinusButton(mEndMinus, true);

            // This also resets the reminder row to none; the reminder block near the end of this
            // method then sets the stored reminder.
            showReminderContainer(true);

        }

        String description = cursor.getString(EVENT_DESCRIPTION_INDEX);
        if (!TextUtils.isEmpty(description)) {
            mDescriptionView.setText(description);
        }

        int priority = cursor.getInt(EVENT_PRIORITY_INDEX);
        if (priority != 3) {
            mIsExtraView = true;
        }
        setPriority(priority);


        int complete_percentage = cursor.getInt(EVENT_PER_COMPLETE_INDEX);
        if (complete_percentage != 0) {
            mIsExtraView = true;
        }
        mOriginalPercentage = complete_percentage;
        setPercentage(complete_percentage);

        if (mHasEnd == false) {
            switchExtraView(mIsExtraView);
            setReminderStatus(false, -1);
        }
        else {
            int reminderType = cursor.getInt(EVENT_REMINDER_STATUS_INDEX);
            // status 3: no pending reminder
            if (reminderType == 3) {

                setReminderStatus(false, -1);


            } else {
                long reminderTime = cursor.getLong(EVENT_REMINDER_TIME_INDEX);
                // Turns the stored reminder back into an offset: due 10:00 and reminder 09:45 give
                // 15 minutes. If no spinner value equals the offset, setReminderStatus leaves the
                // spinner where it was.
                int reminderMins = (int) ((dtend - reminderTime) / (60*1000));
                setReminderStatus(true, reminderMins);
            }

            switchExtraView(mIsExtraView);
        }
    }

    /**
     * Uses INVISIBLE rather than GONE, so the layout keeps the button's space when it is hidden.
     */
    private void switchDateMinusButton(View button, boolean insight) {
        if (insight == false) {
            button.setVisibility(View.INVISIBLE);
        } else {
            button.setVisibility(View.VISIBLE);
        }
    }

    private DialogInterface.OnClickListener mDeleteDialogListener = new DialogInterface.OnClickListener() {
        // Runs only when the delete dialog is confirmed. delete does nothing without a URI, but
        // the delete button is hidden for new tasks anyway.
        public void onClick(DialogInterface dialog, int button) {
            delete();
            mUserLeave = true;
            finish();
        }
    };

    @Override
    public void onBackPressed() {
        // Back saves a titled task with a toast and discards an untitled one; either way
        // mUserLeave stops onDestroy from saving again.
        if (!checkTitleIsEmpty()) {
            save(true);
            mUserLeave = true;
            finish();
        }
        else {
            mUserLeave = true;
            finish();
        }

    }

    private void setPriority(int priority) {
        if (priority == 1) {
            mPrioritySpinner.setSelection(0);
        }
        else if (priority == 5) {
            mPrioritySpinner.setSelection(2);
        }
        else {
            mPrioritySpinner.setSelection(1);
        }
    }

    /**
     * Positions run 0 to 10. A stored percentage above 10 leaves the spinner where it was, so the
     * next save writes whatever position it shows.
     */
    private void setPercentage(int percentage) {
        if (percentage <= 10) {
            mCompleteSpinner.setSelection(percentage);
        }
    }

    /**
     * Showing the row resets it to the add-reminder state; callers that want a reminder call
     * setReminderStatus afterwards.
     */
    private void showReminderContainer(boolean show) {
        if (show == true) {
            mReminderContainer.setVisibility(View.VISIBLE);
            setReminderStatus(false, -1);
        }
        else {
            mReminderContainer.setVisibility(View.GONE);
        }
    }



    private void switchExtraView(boolean show) {
        ImageView moreButton = (ImageView) findViewById(R.id.moreButton);
        // drawables from a shared resource package, not in this package's R
        if (show == true) {
            mExtraContainer.setVisibility(View.VISIBLE);
            moreButton.setImageResource(50462892);
        }
        else {
            mExtraContainer.setVisibility(View.GONE);
            moreButton.setImageResource(50462893);
        }
    }

    /**
     * Swaps between the add-reminder row and the spinner row and sets mHasReminder, which
     * getContentValuesFromUI reads. The spinner is moved only on an exact match with
     * mReminderValues; with no match it keeps its previous position.
     */
    private void setReminderStatus(boolean hasReminder, int reminderMins) {
        if (hasReminder) {
            mAddReminderContainer.setVisibility(View.GONE);
            mSelectReminderContainer.setVisibility(View.VISIBLE);
            Log.d(TAG, "Set Reminder hasReminder:" + hasReminder + "offMins:" + reminderMins);
            for (int i=0; i<mReminderValues.length; i++) {
                if (reminderMins == mReminderValues[i]) {
                    mReminderSpinner.setSelection(i);
                    break;
                }
            }

            mHasReminder = true;
        } else {
            mAddReminderContainer.setVisibility(View.VISIBLE);
            mSelectReminderContainer.setVisibility(View.GONE);

            mHasReminder = false;
        }
    }

    /**
     * The preference is kept as a string; a non-numeric value makes parseInt throw during
     * onCreate.
     */
    private int getDefaultReminderOffsetMins() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        String offset = prefs.getString("preferences_default_reminder", "15");
        int offsetMins = Integer.parseInt(offset);
        Log.d(TAG, "offsetMins:" + offsetMins);
        return offsetMins;
    }

    private class TimeListener implements TimePickerDialog.OnTimeSetListener {
        private final View mView;

        public TimeListener(View view) {
            mView = view;
        }
        @Override
        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {

            // The same listener type serves both buttons; the clicked view decides whether start
            // or due time is changed.
            if (mView.equals(mStartPickTime)) {
                // The old value is copied before the change so it can be put back if the new time
                // breaks the start-before-due order.
                Time oldStartTime = new Time(mStartTime);
                long millisStartTime = convert(hourOfDay, minute, mStartTime);
                mStartTime.set(millisStartTime);

                if (isDueDateLessThanStartDate(SET_STARTTIME)) {
                    Toast.makeText(EditEvent.this, EditEvent.this.getResources().getString(R.string.invaild_task), Toast.LENGTH_LONG).show();
                    mStartTime.set(oldStartTime);
                }
                else {
                    setDate(mStartPickDate, millisStartTime);
                    setTime(mStartPickTime, millisStartTime);
                    if (!mHasStart) {
                        mHasStart = true;
                        switchDateMinusButton(mStartMinus, true);
                    }
                }
            }
            else {
                Time oldEndTime = new Time(mEndTime);
                long millisDueTime = convert(hourOfDay, minute, mEndTime);
                mEndTime.set(millisDueTime);
                if (isDueDateLessThanStartDate(SET_ENDTIME)) {
                    Toast.makeText(EditEvent.this, EditEvent.this.getResources().getString(R.string.invaild_task), Toast.LENGTH_LONG).show();
                    mEndTime.set(oldEndTime);
                }
                else {
                    setDate(mEndPickDate, millisDueTime);
                    setTime(mEndPickTime, millisDueTime);
                    // First time a due date is set: the reminder row appears and, for a default of
                    // 0 or more, is filled with that default.
                    if (!mHasEnd) {
                        mHasEnd = true;
                        switchDateMinusButton(mEndMinus, true);
                        showReminderContainer(true);
                        if (mDefaultReminderMins >= 0) {
                            setReminderStatus(true, mDefaultReminderMins);
                        }
                    }
                }
            }

        }

        /**
         * Keeps the date of the given Time and replaces the time of day with seconds zeroed; the
         * argument itself is copied, not changed.
         */
        private long convert(int hourOfDay, int minute, Time startTime) {
            Time start = new Time(startTime);
            start.hour = hourOfDay;
            start.minute = minute;
            start.second = 0;
            long millis = start.normalize(true);

            return millis;
        }
    }

    private class DateListener implements DatePickerDialog.OnDateSetListener {
        View mView;

        public DateListener(View view) {
            mView = view;
        }

        @Override
        public void onDateSet(DatePicker view, int year, int month, int monthDay) {

            if (mView.equals(mStartPickDate)) {
                Time oldStartTime = new Time(mStartTime);
                long millisStartTime = convert(year, month, monthDay, mStartTime);
                mStartTime.set(millisStartTime);
                if (isDueDateLessThanStartDate(SET_STARTTIME)) {
                    Toast.makeText(EditEvent.this, EditEvent.this.getResources().getString(R.string.invaild_task), Toast.LENGTH_LONG).show();
                    mStartTime.set(oldStartTime);
                }
                else {
                    setDate(mStartPickDate, millisStartTime);
                    setTime(mStartPickTime, millisStartTime);
                    if (!mHasStart) {
                        mHasStart = true;
                        switchDateMinusButton(mStartMinus, true);
                    }
                }
            }
            else {
                Time oldEndTime = new Time(mEndTime);
                long millisDueTime = convert(year, month, monthDay, mEndTime);
                mEndTime.set(millisDueTime);
                if (isDueDateLessThanStartDate(SET_ENDTIME) ) {
                    Toast.makeText(EditEvent.this, EditEvent.this.getResources().getString(R.string.invaild_task), Toast.LENGTH_LONG).show();
                    mEndTime.set(oldEndTime);
                }
                else {
                    setDate(mEndPickDate, millisDueTime);
                    setTime(mEndPickTime, millisDueTime);
                    if (!mHasEnd) {
                        mHasEnd = true;
                        switchDateMinusButton(mEndMinus, true);
                        showReminderContainer(true);
                        if (mDefaultReminderMins >= 0) {
                            setReminderStatus(true, mDefaultReminderMins);
                        }
                    }
                }
            }
        }

        /**
         * Keeps the time of day and replaces the date; month is zero-based in both DatePicker and
         * Time, so it is passed through unchanged. normalize makes the fields consistent and
         * returns the millis.
         */
        private long convert(int year, int month, int monthDay, Time time) {
            Time due = new Time(time);
            due.year = year;
            due.month = month;
            due.monthDay = monthDay;
            long millis = due.normalize(true);

            return millis;
        }
    }

    private class DateClickListener implements View.OnClickListener{
        private Time mTime;

        public DateClickListener(Time time) {
            mTime = time;
        }

        @Override
        public void onClick(View v) {
            // An unset date is seeded before the dialog opens: from the other side if that is set,
            // else from the next quarter hour. The seed stays in the shared Time even if the
            // dialog is cancelled, but the has flag stays false, so it is not saved.
            if (v.equals(mStartPickDate) && mHasStart == false) {
                if (mHasEnd == false) {
                    mTime.set(getDatePickerPopTime());
                }
                else {
                    mTime.set(mEndTime);
                }
            }

            if (v.equals(mEndPickDate) && mHasEnd == false) {
                if (mHasStart == false) {
                    mTime.set(getDatePickerPopTime());
                }
                else {
                    mTime.set(mStartTime);
                }

            }

            DatePickerDialog dialog = new DatePickerDialog(
                    EditEvent.this, new DateListener(v), mTime.year,
                    mTime.month, mTime.monthDay);

            dialog.show();
        }

    }

    private class TimeClickListener implements View.OnClickListener {
        private Time mTime;
        public TimeClickListener(Time time) {
            mTime = time;
        }
        @Override
        public void onClick(View v) {
            // Seeds an unset time the same way as DateClickListener, so the dialog opens at a
            // sensible hour and minute.
            if (v.equals(mStartPickTime) && mHasStart == false) {
                if (mHasEnd == false) {
                    mTime.set(getDatePickerPopTime());
                }
                else {
                    mTime.set(mEndTime);
                }
            }

            if (v.equals(mEndPickTime) && mHasEnd == false) {
                if (mHasStart == false) {
                    mTime.set(getDatePickerPopTime());
                }
                else {
                    mTime.set(mStartTime);
                }
            }

            TimePickerDialog dialog = new TimePickerDialog(EditEvent.this,
                    new TimeListener(v), mTime.hour, mTime.minute,
                    DateFormat.is24HourFormat(EditEvent.this));

            dialog.show();
        }

    }

    private class OptionButtonClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            // Save refuses an empty trimmed title with a toast and keeps the screen open; a
            // successful save finishes with mUserLeave set.
            if (mSaveButton.equals(view)) {
                if (checkTitleIsEmpty()) {
                    Toast.makeText(EditEvent.this, getResources().getString(R.string.no_title), Toast.LENGTH_SHORT).show();
                }
                else {
                    save(true);
                    mUserLeave = true;
                    finish();
                }
            }
            else if (mRevertButton.equals(view)) {
                // Discard finishes without saving; mUserLeave keeps onDestroy from saving the
                // edits.
                mUserLeave = true;
                finish();
            }
            else if (mDeleteButton.equals(view)) {
                showDialog(DELETE_CONFIRM_DIALOG_ID);
            }
        }

    }

    private class DateMinusClickListner implements View.OnClickListener{

        @Override
        public void onClick(View v) {
            // Clearing a side resets its Time to now and its flag to false, so
            // getContentValuesFromUI writes VALUE_NO_DATE for it.
            if (mStartMinus.equals(v)) {
                switchDateMinusButton(mStartMinus, false);
                mStartPickDate.setText(R.string.none_label);
                mStartPickTime.setText(R.string.none_label);;
                mHasStart = false;
                mStartTime.setToNow();
            }
            else {
                switchDateMinusButton(mEndMinus,  false);
                mEndPickDate.setText(R.string.none_label);
                mEndPickTime.setText(R.string.none_label);
                mHasEnd = false;
                mEndTime.setToNow();

                // Hiding the row does not clear mHasReminder; the save check on mHasEnd keeps a
                // hidden reminder from being written.
                showReminderContainer(false);

            }
        }

    }

    private class ReminderPlusMinusClickListner implements View.OnClickListener{

        @Override
        public void onClick(View v) {
            Log.d(TAG, "View:" + v + " minus" + String.valueOf(mReminderMinus));
            Log.d(TAG, "View:" + v + " plus" + String.valueOf(mReminderPlus));
            if (mReminderMinus.equals(v)) {
                Log.d(TAG, "equal minus ");
                setReminderStatus(false, -1);
            }
            else if (mReminderPlus.equals(v)) {
                Log.d(TAG, "equal plus ");
                int reminderMins = mDefaultReminderMins;
                if (reminderMins == -1)
                    reminderMins = 0;
                // A default of -1 is turned into 0 here, so pressing plus always gives the spinner
                // a value to match.
                setReminderStatus(true, reminderMins);
            }
        }
    }

    private class SelectTagDoneListener implements TagSelectionDialog.OnSelectTagDoneListener{
        /**
         * Replaces the contents of mTagInfo in place rather than the reference, then refreshes the
         * label; the list is written only on the next save.
         */
        public void OnSelectTagDoneListener(ArrayList<TagInformation> returnarray) {
            mTagInfo.clear();
            for (int i=0; i<returnarray.size(); i++) {
                mTagInfo.add(returnarray.get(i));
                Log.d(TAG, returnarray.get(i).getName());
            }
            setTagInfoView(mTagInfo);
        }
    }

    private class TagButtonListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            TagSelectionDialog selectTag = new TagSelectionDialog(EditEvent.this, mTagInfo, new SelectTagDoneListener());
            selectTag.show();
        }
    }

    private class TitleEmptyListener implements TextWatcher{

        @Override
        public void afterTextChanged(Editable s) {
            // Checks the raw text without trimming, so spaces alone enable Save; save-time checks
            // trim and still reject such a title.
            if (TextUtils.isEmpty(s)) {
                EditEvent.this.mSaveButton.setEnabled(false);
            }
            else {
                EditEvent.this.mSaveButton.setEnabled(true);
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                int count) {

        }

    }

    private class MoreButtonListenner implements View.OnClickListener{

        @Override
        public void onClick(View v) {
            // Flips the extra section; when it opens, the scroll view is asked to bring the
            // priority spinner into view.
            mIsExtraView = !mIsExtraView;
            switchExtraView(mIsExtraView);

            if (mIsExtraView == true) {
                ScrollView scrollView = (ScrollView) findViewById(R.id.scroll_view);
                scrollView.requestChildFocus(mPrioritySpinner, mPrioritySpinner);
            }
        }

    }

    }
