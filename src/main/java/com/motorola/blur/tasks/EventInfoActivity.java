/*
 * Shows one task row from the tasks content provider, found by the launch intent's data URI, and
 * lets the user complete it, star it, retag it, edit it, share it or delete it. onCreate wires the
 * views, and onResume re-queries the row through UpdateDetailView, which fills them in
 * initFromEventCursor. Completion, star and tag changes are written back through the content
 * resolver as soon as they are clicked. With the "from other app" extra, the row is an imported
 * copy: completion and tags become read-only, tag names come from an intent string array, and Save
 * or Update either keeps the copy as a new task or merges it into the task with the same uid.
 * Sharing builds an .ics file and a text body from the views as they are currently displayed.
 */
package com.motorola.blur.tasks;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.motorola.android.widget.ActionBar;
import com.motorola.blur.tasks.provider.Tasks;

import java.util.ArrayList;

public class EventInfoActivity extends Activity {
    /**
     * Holds the cursor from the latest query of mUri; UpdateDetailView closes it before each
     * re-query and onDestroy closes it at the end.
     */
    private Cursor mEventCursor = null;
    
    /**
     * The column order here must match the *_INDEX constants below, since every read goes by
     * position; a new column has to be appended or the indexes renumbered.
     */
    private static final String[] EVENT_PROJECTION = new String[] {
        "_id",                 //0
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
        "reminder_time",
        "uid"
    };
    
    /**
     * Positions into EVENT_PROJECTION, e.g. EVENT_UID_INDEX 14 reads the fifteenth entry, "uid".
     */
    private final int EVENT_ID_INDEX               = 0;
    private final int EVENT_ACCOUNT_ID_INDEX       = 1;
    private final int EVENT_ACCOUNT_NAME_INDEX     = 2;
    private final int EVENT_ACCOUNT_TYPE_INDEX     = 3;
    private final int EVENT_TITLE_INDEX            = 4;
    private final int EVENT_DESCRIPTION_INDEX      = 5;
    private final int EVENT_STARRED_INDEX          = 6;
    private final int EVENT_DTSTART_INDEX          = 7;
    private final int EVENT_DTEND_INDEX            = 8;
    private final int EVENT_PRIORITY_INDEX         = 9;
    private final int EVENT_IS_COMPLETED_INDEX     = 10;
    private final int EVENT_PER_COMPLETE_INDEX     = 11;
    private final int EVENT_REMINDER_STATUS_INDEX  = 12;
    private final int EVENT_REMINDER_TIME_INDEX    = 13;
    private final int EVENT_UID_INDEX              = 14;
    
    /**
     * Task URI from the launch intent; several methods parse its path segment at index 1 as the
     * numeric event id, e.g. segments ["events", "42"] give 42.
     */
    private Uri mUri;
    /**
     * Parallel to mReminderValues: the label at index i names the minute value at index i, and
     * getReminderLabel depends on both arrays having the same order.
     */
    private String[] mReminderLabels;
    private int[] mReminderValues;
    
    private TextView mTitleView = null;
    private ImageView mPriorityImage = null;
    private CheckBox mCompletedCheckBox = null;
    private TextView mDescription = null;
    private TextView mTimeView = null;
    private LinearLayout mTimeContainer = null;
    private RelativeLayout mOverdueContainer = null;
    private LinearLayout mReminderContainer = null;
    private TextView mRemiderValue = null;
    private TextView mTagNames = null;
    private ImageView mTagButton = null;
    private RelativeLayout mTagContainer = null;
    private InteractiveTitleBar mTitleBar;
    
    private final int MENU_VIEW_TASKS = 0;
    private final int MENU_DELETE_TASK = 1;
    private final String INTENT_KEY_FROM_OTHER_APP = "key_view_from_other_app";
    private final String INTENT_KEY_EXTRA_TAGS = "key_extra_tags_string_array";  //ics extra tag array
    private final int DELETE_CONFIRM_DIALOG_ID = 0;
    /**
     * Priority cached from the cursor so that the completion click can redraw the priority line
     * without querying again.
     */
    private int mPriority = 0;
    /**
     * Set in initFromEventCursor from the due time; the completion click reuses it to choose the
     * title style and the overdue flag.
     */
    private boolean mIsOverdue = false;
    /**
     * Loaded from the provider in normal mode only; it stays null for an import, whose tags live
     * in mIcsImportTags.
     */
    private ArrayList<TagInformation> mTagInfo = null;
    private ActionBar mActionBar = null;
    private Button mSaveButton = null;
    private Button mCancelButton = null;
    private boolean mIcsImport;
    /**
     * Tag names delivered with the import; null or empty means the task is stored as untagged.
     */
    private String[] mIcsImportTags;
    /**
     * Cleared once the imported copy has become a kept task, so that onDestroy leaves it in place.
     */
    private boolean mDeleteIcsWhenDestroy = true;
    /**
     * ICS_SAVE or ICS_UPDATE, chosen once in onCreate; it fixes both the button label and what the
     * button does.
     */
    private int mIcsAction = 1;
    private String TAG = "EventInfoActivity";
    private static final int ICS_SAVE = 1; //New Event
    private static final int ICS_UPDATE = 2; //Update Event
    
    
    /**
     * Opens EditEvent on the same URI; when the user comes back, onResume queries again, so the
     * edits show up here.
     */
    private class EditButtonListener implements View.OnClickListener {
        public void onClick(View v) {      
            Intent intent = new Intent(Intent.ACTION_EDIT);
            intent.setClassName(EventInfoActivity.this, EditEvent.class.getName());
            intent.setData(mUri);
            EventInfoActivity.this.startActivity(intent);
        }    
    }
    
    

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The window feature has to be requested before setContentView, so this step comes first.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.view_event);
        Intent launchIntent = getIntent();
        mUri = launchIntent.getData();
        // Without a URI nothing can be shown; returning here skips all the view setup, and
        // onDestroy deletes nothing because mIcsImport is still false.
        if (mUri == null) {
            Log.e(TAG, "uri null error");
            finish();
            return;
        }
        mIcsImport = launchIntent.getBooleanExtra(INTENT_KEY_FROM_OTHER_APP, false);         
        mActionBar = (ActionBar)findViewById(R.id.action_bar);
        mSaveButton = (Button)findViewById(R.id.savebutton);
        mCancelButton = (Button)findViewById(R.id.cancelbutton);  
                
        if (mIcsImport) {
            mIcsImportTags = launchIntent.getStringArrayExtra(INTENT_KEY_EXTRA_TAGS);
            // This must run before initIcsImportView, which reads mIcsAction to label the button
            // and choose its action.
            mIcsAction = determineIcsAction();
            initIcsImportView();
        } else {
            initTitlebar();
        }

        Resources res = getResources();
        // Loaded before onResume, which needs both arrays to turn a reminder offset into a label.
        mReminderValues = res.getIntArray(R.array.reminder_minutes_values);
        mReminderLabels = res.getStringArray(R.array.reminder_minutes_labels);
            
        mTitleView = (TextView)findViewById(R.id.title);
        mPriorityImage = (ImageView)findViewById(R.id.priority_image);
        mCompletedCheckBox = (CheckBox)findViewById(R.id.completed);
        // Order on click: restyle the title, write the completion, then redraw the overdue flag
        // and the priority line. Passing 10 or 0 mirrors what saveCompletedInfo stores, e.g.
        // priority 1 checked gives percentage 10, which is outside 1..9, so only the high-priority
        // text stays.
        mCompletedCheckBox.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                boolean selected = mCompletedCheckBox.isChecked();         
                Log.d(TAG, "complete:" + selected + 
                        "overdue:" + mIsOverdue);
                setTitleStyle(selected, mIsOverdue);
                saveCompletedInfo();
                setOverDueFlag(selected, mIsOverdue);
                setPriorityPercentage(mPriority, selected? 10 : 0); 
            }           
        }); 

        mDescription = (TextView)findViewById(R.id.description);
        mTimeView = (TextView)findViewById(R.id.start_end_time);
        mTimeContainer = (LinearLayout)findViewById(R.id.time_container);
        mOverdueContainer = (RelativeLayout)findViewById(R.id.overdue_container);
        mReminderContainer = (LinearLayout)findViewById(R.id.reminder_container);
        mRemiderValue = (TextView)findViewById(R.id.reminder_value);
        mTagNames = (TextView)findViewById(R.id.tag_names);
        mTagButton = (ImageView)findViewById(R.id.tag_button);
        mTagContainer = (RelativeLayout)findViewById(R.id.tag_container);
        // Opens the tag picker on the current mTagInfo; the choice comes back through
        // SelectTagDoneListener, which saves it.
        mTagContainer.setOnClickListener(new View.OnClickListener() {
        
            @Override
            public void onClick(View arg0) {
                TagSelectionDialog dialog = new TagSelectionDialog(EventInfoActivity.this, mTagInfo, 
                        new SelectTagDoneListener());
                dialog.show();
            };
        });
        // An import is read-only until it is saved, so completion and tag clicks are turned off.
        if (mIcsImport) {
            mCompletedCheckBox.setClickable(false);
            mTagContainer.setClickable(false);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Queries on every resume, so changes made in EditEvent or elsewhere appear when the user
        // returns.
        UpdateDetailView();     
    }
    
    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mEventCursor != null) {
            mEventCursor.close();
        }
        // Removes the imported copy unless it was kept as a new task, by Save or by an Update that
        // found no match. After any other Update, the data already lives in the matching task.
        if (mIcsImport && mDeleteIcsWhenDestroy){
            //Delete the ics event copied in Tasks
            if (mUri != null) {
                getContentResolver().delete(mUri, null, null);
            }            
        }
        
    }
    
    //need to recognize the home key action
    @Override
    protected void onUserLeaveHint() {
        // Finishing when the user leaves this screen runs onDestroy, which removes the unsaved
        // imported copy instead of leaving it behind.
        if (mIcsImport){
            finish();
        }
    }
    
    /**
     * Replaces the cursor with a fresh query of mUri and fills the views from its first row. An
     * empty or null result, such as a row deleted elsewhere, closes this screen.
     */
    private void UpdateDetailView() {
        if (mEventCursor != null) 
            mEventCursor.close();
        mEventCursor = getContentResolver().query(mUri, EVENT_PROJECTION, null, null, null);
        if ( mEventCursor != null && mEventCursor.getCount() != 0) {
            mEventCursor.moveToFirst();
            initFromEventCursor(mEventCursor);
            // The event id comes from the URI, not from the cursor's _id column.
            int eventid = Integer.parseInt(mUri.getPathSegments().get(1));
            if (!mIcsImport) {               
                // Tags are read by event id from the provider; in import mode nothing is stored
                // yet, so the intent's tag names are shown instead.
                mTagInfo = TagInformation.getTagsByEventId(this, eventid);
                setTagInfo(mTagInfo);
            } else {
                setIcsTagInfo();
            }
            } else {
            if (mEventCursor != null)
                mEventCursor.close();
            Log.d(TAG, "cursor is null");
            finish();
        }
    }
    
    /**
     * Shows the action bar with a Save or Update button. Cancel only finishes, which leaves
     * onDestroy to delete the imported copy.
     */
    private void initIcsImportView() {
        mTitleBar = (InteractiveTitleBar)findViewById(R.id.interactive_titlebar);
        mTitleBar.setTitle(R.string.task_details);
         
        if (mIcsAction == ICS_SAVE) {
            mSaveButton.setText(R.string.save_label);
        } else if (mIcsAction == ICS_UPDATE) {
            mSaveButton.setText(R.string.update_label);
        }
        mActionBar.setVisibility(View.VISIBLE);
        mSaveButton.setOnClickListener(new View.OnClickListener() {          
            @Override
            public void onClick(View v) {
                //Add the ics event copied in Tasks to Task list
                if (mIcsAction == ICS_SAVE) {
                    saveIcsImport();
                    // The copy is now a real task, so onDestroy must not delete it.
                    mDeleteIcsWhenDestroy = false; 
                } else if (mIcsAction == ICS_UPDATE) {
                    // mDeleteIcsWhenDestroy stays true here unless this method falls back to
                    // saving, because the data has been copied into the matching task.
                    UpdateEventFromIcsImport();               
                }

                finish();
            }           
        });
        mCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
          
        });
    }
    
    /**
     * The imported row already exists in the provider; saving only attaches its tags, and keeping
     * the row is what makes it a task.
     */
    private void saveIcsImport() {
        int eventID = Integer.parseInt(mUri.getPathSegments().get(1));
        SaveIcsTag(eventID); 
    }
    
    /**
     * Copies the imported row into the other task that has the same uid. It then replaces that
     * task's tags with the imported ones. The imported row itself is deleted later in onDestroy.
     * When no match is found it falls back to saveIcsImport, and the imported row is kept.
     */
    private void UpdateEventFromIcsImport() {
        ContentResolver resolver = getContentResolver();
        // The imported row is read again for its uid and for the fields to copy.
        Cursor icsCursor = resolver.query(mUri, EVENT_PROJECTION, null, null, null);
        String uid = "";
        if (icsCursor != null) {
            icsCursor.moveToNext();
            uid = icsCursor.getString(EVENT_UID_INDEX);            
        } 
        if (TextUtils.isEmpty(uid)) {
            Log.e(TAG, "UpdateIcsImport UID error ");
            if (icsCursor != null) {
                icsCursor.close();
            }
            return;
        }
        Log.d(TAG, "ics uid:" + uid);      
        int icsID = Integer.parseInt(mUri.getPathSegments().get(1));
        // The imported row has the same uid, so it is excluded by id, e.g. icsID 42 gives "uid = ?
        // AND events._id != 42".
        String where = "uid = ? AND events._id != " + icsID;
        String[] selectionargs = new String[] {uid};    
        Cursor cursor = resolver.query(Tasks.Events.CONTENT_URI, new String[]{"_id"}, where, selectionargs, null);
        if (cursor == null || cursor.getCount() == 0) {
            Log.e(TAG, "Update ics Event,no same task found");
            if (cursor != null) {
                cursor.close();
            }
            saveIcsImport();
            // saved as a new task, so onDestroy keeps it
            mDeleteIcsWhenDestroy = false;
            if (icsCursor != null) {
                icsCursor.close();
            }
            return;
        }
        // If several tasks share the uid, only the first row returned is updated.
        cursor.moveToFirst();
        int desID = cursor.getInt(0);
        cursor.close();
        
        //find the same uid task, update it and delete the ics Event        
        ContentValues values = new ContentValues();
        // Title and description are copied only when non-empty, so the target keeps its own text
        // otherwise; the numeric fields below always overwrite.
        String title = icsCursor.getString(EVENT_TITLE_INDEX);
        if (!TextUtils.isEmpty(title)) {
            values.put("title", title);
        }
        String desc = icsCursor.getString(EVENT_DESCRIPTION_INDEX);
        if (!TextUtils.isEmpty(desc)) {
            values.put("description", desc);
        }
        values.put("priority", Integer.valueOf(icsCursor.getInt(EVENT_PRIORITY_INDEX)));
        values.put("utc_start", Long.valueOf(icsCursor.getLong(EVENT_DTSTART_INDEX)));
        values.put("utc_end", Long.valueOf(icsCursor.getLong(EVENT_DTEND_INDEX)));
        values.put("is_completed", Integer.valueOf(icsCursor.getInt(EVENT_IS_COMPLETED_INDEX)));
        values.put("percentage_complete", Integer.valueOf(icsCursor.getInt(EVENT_PER_COMPLETE_INDEX)));
                
        Uri desUri = ContentUris.withAppendedId(Tasks.Events.CONTENT_URI, desID);
        Log.d(TAG, "copy data to des uri:" + desUri);
        getContentResolver().update(desUri, values, null, null);
        
        icsCursor.close();       
        
        //Add tag association
        String where1 = "event_id=" + desID;
        // All existing tag links of the target are removed first, so after SaveIcsTag it holds
        // exactly the imported tags, or the untagged link.
        getContentResolver().delete(Tasks.Associations.CONTENT_URI, where1, null);
        SaveIcsTag(desID);
    }
    
    /**
     * Links the event to each imported tag name under the local account, creating any tag that
     * does not exist yet. For example, {"Work", "Home"} with Work already stored as id 3 inserts
     * the link (eventid, 3), then inserts a Home tag and links its new id. With no names, only the
     * untagged link is added.
     */
    private void SaveIcsTag(int eventid) {
        ContentValues values = new ContentValues();
        if (mIcsImportTags == null || mIcsImportTags.length == 0) {
            TagInformation.addUntaggedAssociation(this, eventid);
            return;
        }
        for (int i = 0; i< mIcsImportTags.length; i++) {
            //Add the ics tag to local list if not exist and add tag association
            String tag = mIcsImportTags[i];
            int tagId = TagInformation.getTagIdByTagName(this, Tasks.Accounts.LOCAL_ACCOUNT_ID, tag);
            if (tagId > 0) {
                // One ContentValues is reused, so it is cleared before each insert to keep keys
                // from the tag insert out of the link insert.
                values.clear();
                values.put("event_id", eventid);
                values.put("tag_id", tagId);
                getContentResolver().insert(Tasks.Associations.CONTENT_URI,
                values);
            } else {
                values.clear();
                values.put("account_id", Tasks.Accounts.LOCAL_ACCOUNT_ID);
                values.put("name", tag);
                values.put("is_untagged", 0);
                Uri tagUri = getContentResolver().insert(Tasks.Tags.CONTENT_URI, values);
                if (tagUri != null) {
                    // The new tag id is parsed from the returned URI's path segment at index 1.
                    int id =  Integer.parseInt(tagUri.getPathSegments().get(1));
                    values.clear();
                    values.put("event_id", eventid);
                    values.put("tag_id", id);
                    getContentResolver().insert(Tasks.Associations.CONTENT_URI,
                    values);
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // An import shows no menu items; returning true with an empty menu displays nothing.
        if (mIcsImport) {
            return true;
        }
        menu.add(0, MENU_VIEW_TASKS, 0, R.string.menu_view_tasks).setIcon(R.drawable.ic_menu_all_tasks);
        menu.add(0, MENU_DELETE_TASK, 0, R.string.menu_delete_task).setIcon(android.R.drawable.ic_menu_delete);
        return super.onCreateOptionsMenu(menu);  
        
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case MENU_VIEW_TASKS:
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setClassName(this, TaskListActivity.class.getName());
            intent.putExtra("START_QUERY_MODE", 0);
            startActivity(intent);
            return true;
        case MENU_DELETE_TASK:
            // showDialog builds the dialog through onCreateDialog the first time and reuses it
            // after that.
            showDialog(DELETE_CONFIRM_DIALOG_ID);
            return true;
    }
    return super.onOptionsItemSelected(item);
    }
    
    
    /**
     * Only the delete confirmation is built; any other id returns null.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
        
        case DELETE_CONFIRM_DIALOG_ID:
            AlertDialog.Builder alertbuilder = new AlertDialog.Builder(this)
            .setTitle(R.string.delete_label)
            .setMessage(R.string.delete_task_msg)
            .setIcon(android.R.drawable.ic_dialog_alert)
            .setPositiveButton(R.string.delete_label, mDeleteDialogListener)
            .setNegativeButton(android.R.string.cancel, null);
            dialog = alertbuilder.create();
            break;
        default:
            dialog = null;
            break;
        }
        return dialog;
    }

    /**
     * The positive button deletes the row and closes the screen; the negative button has no
     * listener and only dismisses.
     */
    private final DialogInterface.OnClickListener mDeleteDialogListener = new DialogInterface.OnClickListener(){

        @Override
        public void onClick(DialogInterface arg0, int arg1) {
            delete();
            finish();
            
        }
        
    };

    /**
     * Normal-mode title bar: button 1 edits, button 2 shares, and the checkbox sets the star,
     * which is written by saveStarInfo and read back by initFromEventCursor.
     */
    private void initTitlebar() {  
        mTitleBar = (InteractiveTitleBar)findViewById(R.id.interactive_titlebar);
        mTitleBar.setTitle(R.string.task_details);
        mTitleBar.addButton1(R.drawable.ic_action_edit, new EditButtonListener());
        mTitleBar.addButton2(R.drawable.ic_action_share, new View.OnClickListener(){
            @Override
            public void onClick(View v){
                ShareEvent(Integer.parseInt(mUri.getPathSegments().get(1)));
            }
        });         
        mTitleBar.addCheckBox(new View.OnClickListener() {
            public void onClick(View v) {
                saveStarInfo();
            }
        });
    }      
    
    /**
     * The file name is the share prefix plus the displayed title plus ".ics", cleaned for the file
     * system. If TaskToICalendar returns no file, only a log line is written. Otherwise a
     * text/calendar send intent carrying the file, a subject and the body goes through a chooser,
     * and a toast appears if no app can take it.
     */
    private void ShareEvent(int eventId ) {
        String fileName = getResources().getString(R.string.share_task_prefix) + mTitleView.getText() + ".ics";
        fileName = convertToValidFileName(fileName);
        Uri fileUri = TaskToICalendar.CreateIcsFileFromTaskId(this, eventId, fileName);
        if (fileUri == null) {
            Log.e(TAG, "unable to create file");
        } else {
            Intent intent = new Intent(Intent.ACTION_SEND, fileUri);
                       
            intent.putExtra(Intent.EXTRA_STREAM, fileUri);
            intent.setType("text/calendar");  
                 
            String subject = (String)mTitleView.getText();
            Log.d(TAG, subject);   
            intent.putExtra(Intent.EXTRA_SUBJECT, 
                    getResources().getString(R.string.forward_short)+ " " + subject);
            intent.putExtra(Intent.EXTRA_TEXT, prepareBody());
            try {
                Intent share = Intent.createChooser(intent, getResources().getString(R.string.share_label));
                startActivity(share);
            } catch (ActivityNotFoundException ex) {
                Toast.makeText(this, getString(R.string.no_app_to_share), Toast.LENGTH_SHORT).show();
            }
        }        
    }
    
    /**
     * Replaces characters that file systems reject and keeps all others, e.g. "Task: a/b?" becomes
     * "Task- a-b_". An empty name comes back empty.
     */
    private String convertToValidFileName(String filename) {
        String valid = "";
        for (int i = 0; i < filename.length(); i++) {
            char c = filename.charAt(i);
            switch (c) {
                case '/':           
                case ':':
                case '\\':
                    c='-';
                    break;
                case '\"':
                    c ='\'';
                    break;
                case '*':
                case '?':
                case '<':
                case '>':
                case '|':
                    c='_';
                    break;
            }
            valid += String.valueOf(c);
        }
        return valid;
    }
    
    /**
     * The body is built from the displayed views, so it reflects the last initFromEventCursor:
     * three blank lines, the label, the subject line, then the time and description only when they
     * are non-empty.
     */
    private String prepareBody() {
        StringBuffer bodyText = new StringBuffer();
        Resources res = getResources();
        bodyText.append("\n\n\n");
        bodyText.append(res.getString(R.string.original_appoinment_label));
        bodyText.append("\n\n");
        bodyText.append(res.getString(R.string.subject_label));
        bodyText.append(" ");
        bodyText.append(mTitleView.getText());       
        bodyText.append("\n"); 
        String time = (String)mTimeView.getText();
        if (!TextUtils.isEmpty(time)) { 
            bodyText.append(time);
            bodyText.append("\n");
        }
       
        String des = (String)mDescription.getText();
        if (!TextUtils.isEmpty(des)) {
            bodyText.append("\n");
            bodyText.append(des);
        }
        Log.d(TAG, bodyText.toString());
        return bodyText.toString();
    }

    
    
    /**
     * Removes the row at mUri and confirms with a toast; the caller finishes the screen.
     */
    private void delete() {
        if (mUri != null) {
            getContentResolver().delete(mUri, null, null);
            Toast.makeText(this, getResources().getString(R.string.task_deleted), Toast.LENGTH_SHORT).show();           
        }     
    }
    
    private void save() {
        ContentValues values = new ContentValues();
        values.put("starred", mTitleBar.getCheckboxChecked() ? 1 : 0);
        getContentResolver().update(mUri, values, null, null);
        
        int eventid = Integer.parseInt(mUri.getPathSegments().get(1));
        if (mTagInfo != null) {
            TagInformation.saveTagInfomation(this, eventid, mTagInfo);
        }
    }
    
    /**
     * Writes only the starred column, as 1 or 0 from the title bar checkbox.
     */
    private void saveStarInfo() {
        ContentValues values = new ContentValues();
        values.put("starred", mTitleBar.getCheckboxChecked() ? 1 : 0);
        getContentResolver().update(mUri, values, null, null);
    }
    
    /**
     * Checked stores is_completed 1, percentage 10 and the current time as completed_date.
     * Unchecked stores 0 and 0 and leaves completed_date as it is.
     */
    private void saveCompletedInfo() {
        ContentValues values = new ContentValues();
        if (mCompletedCheckBox.isChecked()) { 
            values.put("is_completed", 1);
            values.put("percentage_complete", 10);
            long now = System.currentTimeMillis();
            values.put("completed_date", now);
        } else {
            values.put("is_completed", 0);
            values.put("percentage_complete", 0);
        }
        getContentResolver().update(mUri, values, null, null);
    }
    
    /**
     * Expects the cursor to be on the row already; it fills every section and hides any section
     * that has no data.
     */
    private void initFromEventCursor(Cursor cursor) {
        String string = cursor.getString(EVENT_TITLE_INDEX);
        mTitleView.setText(string);
       
        int bool = cursor.getInt(EVENT_STARRED_INDEX);

        if ( bool > 0 ) {
            mTitleBar.setCheckboxChecked(true);
        } else {
            mTitleBar.setCheckboxChecked(false);
        }
        
        int setPriority, setPercentage;
        // Kept in mPriority for later redraws by the completion checkbox.
        setPriority = mPriority = cursor.getInt(EVENT_PRIORITY_INDEX);
        setPercentage = cursor.getInt(EVENT_PER_COMPLETE_INDEX);
        setPriorityPercentage(setPriority, setPercentage);
        
        int isCompleted = cursor.getInt(EVENT_IS_COMPLETED_INDEX);
        // The checkbox is checked only when the stored value is exactly 1.
        if (isCompleted == 1) {
            mCompletedCheckBox.setChecked(true);
        } else {
            mCompletedCheckBox.setChecked(false);
        }
        
        long start_time = cursor.getLong(EVENT_DTSTART_INDEX);
        long due_time = cursor.getLong(EVENT_DTEND_INDEX);   
        setTime(start_time, due_time);
        
        // The overdue state is computed once per load, and the flag stays hidden while the task is
        // completed.
        mIsOverdue = isOverdue(due_time);
        setOverDueFlag(isCompleted == 1, mIsOverdue);
        
        string = cursor.getString(EVENT_DESCRIPTION_INDEX);
        if (TextUtils.isEmpty(string)) {
            // cleared too, since sharing reads this view's text
            mDescription.setText(string);
            findViewById(R.id.description_container).setVisibility(View.GONE);
        } else {
            mDescription.setText(string);
            findViewById(R.id.description_container).setVisibility(View.VISIBLE);
        }
        
        int status = cursor.getInt(EVENT_REMINDER_STATUS_INDEX);
        // Any status other than 3 shows the reminder as minutes before the due time.
        if (status == 3) {
            mReminderContainer.setVisibility(View.GONE);
        } else {
            long reminder_time = cursor.getLong(EVENT_REMINDER_TIME_INDEX);
            // The offset is due minus reminder, in whole minutes, e.g. due 10:00 and reminder 9:45
            // give 900000 ms / 60000 = 15, which is then looked up as a label.
            int offset = (int) ((due_time - reminder_time) / (60 * 1000));
            mRemiderValue.setText(getReminderLabel(offset));
            mReminderContainer.setVisibility(View.VISIBLE);
        }
        
        setTitleStyle(isCompleted > 0, mIsOverdue);     

        
    }
    
    /**
     * The overdue row is shown only for a task that is both not completed and past due.
     */
    private void setOverDueFlag(boolean completed, boolean isOverdue) {
        if (!completed && isOverdue) {
            mOverdueContainer.setVisibility(View.VISIBLE);
        } else {
            mOverdueContainer.setVisibility(View.GONE);
        }
    }
    
    /**
     * Finds the first index whose minute value equals offset and returns the label at that index,
     * e.g. values {0, 5, 15} and offset 15 give label 2. If no value matches, the literal "error"
     * is returned.
     */
    private String getReminderLabel(int offset) {
        int i = 0;
        for (i = 0; i < mReminderValues.length; i++) {
            if (mReminderValues[i] == offset) {
                break;
            }
        }
        if (i < mReminderValues.length) {
            return mReminderLabels[i];
        } else { 
            return "error";
        }
    }
    
    /**
     * Priority 1 shows the high icon and text, 5 shows the low ones, and any other value hides the
     * icon. A percentage from 1 to 9 is shown in tens, e.g. priority 5 with 4 gives the low text,
     * "; 40%" and the complete string. The whole container is hidden when both the text and the
     * icon are hidden.
     */
    private void setPriorityPercentage(int Priority, int Percentage) { 
        TextView percentageView = (TextView)findViewById(R.id.priority_percentage_data);
        Resources res = getResources();
        String text = "";
        if (Priority == 1) {
            mPriorityImage.setImageResource(50463178);
            text = res.getString(R.string.priority_high);
            mPriorityImage.setVisibility(View.VISIBLE);
        } else if (Priority == 5) {
            mPriorityImage.setImageResource(50463179);
            text = res.getString(R.string.priority_low);
            mPriorityImage.setVisibility(View.VISIBLE);
        } else {
            mPriorityImage.setVisibility(View.GONE);
        }
        if (Percentage < 10 && Percentage > 0) {
            if (TextUtils.isEmpty(text)) {
                text = Percentage * 10 + "%" + res.getString(R.string.complete);
            } else {
                text += "; " + Percentage * 10 + "%" + res.getString(R.string.complete);
            }
        }
        
        if (!TextUtils.isEmpty(text)) { 
            percentageView.setText(text);
            percentageView.setVisibility(View.VISIBLE);
        } else {
            percentageView.setVisibility(View.GONE);
        }
        
        View container = findViewById(R.id.priority_percentage);
        if (percentageView.getVisibility() == View.GONE && mPriorityImage.getVisibility() == View.GONE) {
            container.setVisibility(View.GONE);
        } else {
            container.setVisibility(View.VISIBLE);
        }      
        
    }
    
    /**
     * Uses the same uid match as UpdateEventFromIcsImport: no uid or no other row with that uid
     * means Save, and a match means Update.
     */
    private int determineIcsAction() {
        ContentResolver resolver = getContentResolver();
        Cursor cursor = resolver.query(mUri, new String[]{"uid"}, null, null, null);        
        String uid = "";
        if (cursor != null) {
            cursor.moveToNext();
            uid = cursor.getString(0);
            cursor.close();
        } 
        if (TextUtils.isEmpty(uid)) {
            return ICS_SAVE;
        }
        Log.d(TAG, "ics uid:" + uid);      
        int icsID = Integer.parseInt(mUri.getPathSegments().get(1));
        String where = "uid = ? AND events._id != " + icsID;
        String[] selectionargs = new String[] {uid};    
        cursor = resolver.query(Tasks.Events.CONTENT_URI, new String[]{"_id"}, where, selectionargs, null);
        if (cursor == null || cursor.getCount() == 0) {
            Log.d(TAG, "no same task found");
            if (cursor != null) {
                cursor.close();
            }
            return ICS_SAVE;
        }
        cursor.close();
        return ICS_UPDATE;
        
    }

    /**
     * Hides the time row when both times are VALUE_NO_DATE. Otherwise each time that is set
     * becomes a line with the start or end label, the date and the clock time, and the two lines
     * are joined by a newline when both exist.
     */
    private void setTime(long Start, long Due) {
        String FullStartText = null;
        String FullDueText = null;
        Resources res = getResources();
        int dateFlag = DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_WEEKDAY
        | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_ABBREV_WEEKDAY | DateUtils.FORMAT_ABBREV_MONTH;
        int timeFlag = DateUtils.FORMAT_SHOW_TIME;
        if (Start == Tasks.Events.VALUE_NO_DATE && Due == Tasks.Events.VALUE_NO_DATE) {
                mTimeContainer.setVisibility(View.GONE);
        } else{
            if (Start != Tasks.Events.VALUE_NO_DATE) {          
                FullStartText = res.getString(R.string.start) + DateUtils.formatDateTime(this, Start, dateFlag) + 
                " " + DateUtils.formatDateTime(this, Start, timeFlag);                   
            } 
            if (Due != Tasks.Events.VALUE_NO_DATE) {
                FullDueText = res.getString(R.string.end) + DateUtils.formatDateTime(this, Due, dateFlag) + 
                " " + DateUtils.formatDateTime(this, Due, timeFlag);                  
            }
            String text;
            if (Start != Tasks.Events.VALUE_NO_DATE && Due != Tasks.Events.VALUE_NO_DATE) {
                text = FullStartText + "\n" + FullDueText;            
            } else if (Start != Tasks.Events.VALUE_NO_DATE){
                text = FullStartText;
            } else {
                text = FullDueText;
            }
            mTimeView.setText(text);
            mTimeContainer.setVisibility(View.VISIBLE);       
        }     
    }
    
    /**
     * An empty list shows the no-tag text and the plain label. Otherwise the names are joined with
     * ", " and the count is added to the label, e.g. [Work, Home] gives "Work, Home" and the label
     * plus "(2)".
     */
    private void setTagInfo(ArrayList<TagInformation> tagArray) {
        TextView label = (TextView)findViewById(R.id.tag_label);
        String labelText = getString(R.string.tags_label);
        String text = "";
        if (tagArray.isEmpty()){
            mTagNames.setText(R.string.no_tag_label);
            label.setText(labelText);
        } else {
            for (int i = 0; i < tagArray.size(); i++) {
                if (i == tagArray.size() - 1) {
                    text += tagArray.get(i).getName();
                } else {
                    text += tagArray.get(i).getName() + ", ";
                }
            }
            mTagNames.setText(text);         
            labelText += "(" + tagArray.size() + ")";
            label.setText(labelText);
        }
    }
    
    /**
     * Same display as setTagInfo, but taken from the intent's tag names, because an import has no
     * stored tags yet.
     */
    private void setIcsTagInfo() {
        TextView label = (TextView)findViewById(R.id.tag_label);
        String labepText = getString(R.string.tags_label);
        String text = "";
        if (mIcsImportTags == null || mIcsImportTags.length == 0) {
            mTagNames.setText(R.string.no_tag_label);
            label.setText(labepText);
        } else {   
            for (int i = 0; i < mIcsImportTags.length; i++) {
                if (i == mIcsImportTags.length - 1) {
                    text += mIcsImportTags[i];
                } else {
                    text += mIcsImportTags[i]+ ", ";
                }
            }
            mTagNames.setText(text);         
            labepText += "(" + mIcsImportTags.length + ")";
            label.setText(labepText);
        }
    }
    
    /**
     * Compares whole day numbers after shifting both times by the same offset, so a due time
     * earlier today is not overdue. For example, due day 19000 with today 19001 gives true, while
     * any due time on the same day gives false.
     */
    private boolean isOverdue(long time) {
        if (time == Tasks.Events.VALUE_NO_DATE) return false;
        long due = (time + Tasks.Events.OFFSET_TIME_IN_MILLSECONDS)/(24*60*60*1000);
        long now = (System.currentTimeMillis() + Tasks.Events.OFFSET_TIME_IN_MILLSECONDS)/(24*60*60*1000);
        return due < now ? true : false;
    }
    
    /**
     * Completed takes precedence over overdue: it sets the completed style with strike-through.
     * Overdue and normal both clear the strike-through, and each branch sets the same text again
     * after changing the appearance.
     */
    private void setTitleStyle(boolean isCompleted, boolean isOverdue) {
        String text = (String)mTitleView.getText();
        if (isCompleted) {
            mTitleView.setTextAppearance(this, R.style.TextAppearance_ViewEvent_TitleCompleted);    
            mTitleView.setText(text);
            mTitleView.getPaint().setStrikeThruText(true);
        } else if (isOverdue) {
            mTitleView.setTextAppearance(this, R.style.TextAppearance_ViewEvent_TitleOverdue);
            mTitleView.setText(text);
            mTitleView.getPaint().setStrikeThruText(false);
        } else {
            mTitleView.setTextAppearance(this, R.style.TextAppearance_ViewEvent_TitleNormal);
            mTitleView.setText(text);
            mTitleView.getPaint().setStrikeThruText(false);
        }
    }
    
    /**
     * Replaces the contents of mTagInfo with the selection in place, redraws the tag row and saves
     * the links for this event straight away.
     */
    private class SelectTagDoneListener implements TagSelectionDialog.OnSelectTagDoneListener {    
        @Override
        public void OnSelectTagDoneListener(ArrayList<TagInformation> selectedTag) {
            mTagInfo.clear();
            for (int i = 0; i < selectedTag.size(); i++) {
                mTagInfo.add(selectedTag.get(i));
                Log.d(TAG, selectedTag.get(i).getName());
            }
            setTagInfo(mTagInfo);
            
            int eventid = Integer.parseInt(mUri.getPathSegments().get(1));
            if (mTagInfo != null) {
                TagInformation.saveTagInfomation(EventInfoActivity.this, eventid, mTagInfo);
            }
        }
    }
}
