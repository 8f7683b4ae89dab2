/*
 * Shows task events from a content provider in a list, narrowed by a tag spinner and a grid of
 * filter choices. onCreate loads the tags and an unfiltered cursor, and each spinner or grid
 * selection stores its position in mSelectTagId or mSelectGridId before calling rebuildcursor.
 * rebuildcursor turns those two positions into a where clause and sort column, queries again, and
 * swaps the new cursor into TaskListAdapter. The adapter fills each row by fixed column index and
 * runs a separate association query per row to list its tag names. The options menu can wipe and
 * refill the provider with generated tags and events, or open the event editor, and clicking a row
 * opens that event by id.
 */
package com.motorola.blur.tasks;

import android.app.ListActivity;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CursorAdapter;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.motorola.blur.tasks.provider.Tasks;

import java.util.ArrayList;
import java.util.Random;

/**
 * Sample activity for implementing Tasks Provider features. It shows a few
 * different ways of querying the provider service to display the data.
 */
public class SampleTaskListActivity extends ListActivity {
    /**
     * Column order here must match the EVENT_*_INDEX constants below, because bindView reads
     * columns by position and not by name.
     */
    private static final String[] EVENT_PROJECTION = new String[] {
        "_id", // 0
        "title", // 1
        "utc_end", // 2
        "starred", // 3
        "is_completed", // 4
        "priority", // 5
    };

    /**
     * A cell's position in this array is the value rebuildcursor switches on, so reordering labels
     * changes which filter each cell applies; 5 is the starting "By date" choice.
     */
    private final String[] gridString= {
            "starred","complete","due today","overdue","priority","By date"
            };
    private final int MENU_INSERT_DATA = 0;
    private final int MENU_PERFORM_TEST = 1;
    private final int MENU_NEW_EVENT = 2;
    private final int EVENT_ID_INDEX = 0;
    private final int EVENT_TITLE_INDEX = 1;
    private final int EVENT_DTEND_INDEX = 2;
    private final int EVENT_STARRED_INDEX = 3;
    private final int EVENT_COMPLETE_INDEX = 4;
    private final int EVENT_PRIORITY_INDEX =5;
    /**
     * Raw SQL fragments passed as the selection argument of the provider query.
     */
    private final String FILTER_BY_STARRED =
        "starred = 1";
    private final String FILTER_BY_COMPLETE =
        "is_completed = 1";

    private final String SORT_BY_PRIORITY = "priority";
    private final String SORT_BY_DATE = "utc_end";
    private Spinner mTagSpinner = null;
    /**
     * Index into mTags, which matches the spinner position; 0 is the "all tags" entry that
     * getTagInfo always adds first and means no tag filter.
     */
    private int mSelectTagId = 0;
    /**
     * Index into gridString; starts at 5, the plain sort by end time.
     */
    private int mSelectGridId = 5;
    private TaskListAdapter mAdapter;
    private Cursor mCursor;
    private ArrayList<TagInfo> mTags = new ArrayList<TagInfo>();

    /**
     * One spinner entry; ArrayAdapter shows the value from toString, and id is what rebuildcursor
     * puts into the tag_id condition.
     */
    private class TagInfo {
        String name;
        int id;
        boolean is_untagged;
        @Override
        public String toString() {
            return name;
        }
        /**
         * For an untagged row the stored name is ignored and the label is always "Untagged".
         */
        TagInfo(int tagId,String tagName,boolean untagged) {
            if(untagged) {
                name = "Untagged";
            }else {
                name = tagName;
            }
            id = tagId;
            is_untagged = untagged;
        }
    }

    public class TagItemSelectedListener implements AdapterView.OnItemSelectedListener
    {
        /** Called when an item is selected in the spinner */
        @Override
        public void onItemSelected(AdapterView<?> parent,
            View view, int pos, long id) {
          // An item was selected. The position integer describes which
          // item was selected. In the demo it is only possible to select
          // one tag.
          Toast.makeText(parent.getContext(), "The planet is " +
              parent.getItemAtPosition(pos).toString(), Toast.LENGTH_LONG).show();
          // Choosing a tag resets the grid choice to 5, so any earlier starred, complete or
          // overdue filter is dropped.
          mSelectTagId = pos;
          mSelectGridId = 5;
          rebuildcursor();
        }

        @Override
        public void onNothingSelected(AdapterView<?> arg0) {
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.sample_main);

        mTagSpinner = ((Spinner)findViewById(R.id.tag_spinner));
        // Get tag information
        getTagInfo();
        // Spinner positions follow mTags order, which is why mSelectTagId can be used directly as
        // an mTags index.
        ArrayAdapter<TagInfo> tagAdapter = new ArrayAdapter<TagInfo>(this, android.R.layout.simple_spinner_item , mTags);
        tagAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        mTagSpinner.setAdapter(tagAdapter);

        mTagSpinner.setOnItemSelectedListener(new TagItemSelectedListener());
        ListAdapter gridadaper = new ArrayAdapter<String>(this, R.layout.sample_grid_item, gridString);
        GridView gridview = (GridView) findViewById(R.id.gridview);
        gridview.setAdapter(gridadaper);
        gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                mSelectGridId = position;
                rebuildcursor();
            }
        });

        // This mCursor object is the result of querying for Events. A more efficient
        // implementation would not perform the query in the UI thread, as this can
        // cause the UI to become unresponsive. This sample does the query on the
        // UI thread to make the sample code simpler.
      mCursor = getContentResolver().query(Tasks.Events.CONTENT_URI, EVENT_PROJECTION, null, null, null);

      // Ties the cursor to the activity lifecycle; rebuildcursor must stop managing this cursor
      // before closing it.
      startManagingCursor(mCursor);

      mAdapter = new TaskListAdapter(this,  mCursor);
      setListAdapter(mAdapter);
    }

    @Override
    protected void onResume() {
        super.onResume();
      // Runs after onCreate too, so the unfiltered cursor from onCreate is replaced right away;
      // returning from the editor or detail screen also requeries with the current filters.
      rebuildcursor();
    }

    /**
     * Rebuilds mTags from scratch: a fixed "all tags" entry with id 0, then every tag row for
     * account 99 in provider order.
     */
    private void getTagInfo(){
        String[] projection = new String[] {
                "_id",
                "name",
                "is_untagged"
        };
        mTags.clear();
        mTags.add(new TagInfo(0,"all tags",false));
        Cursor cursor = getContentResolver().query(Tasks.Tags.CONTENT_URI, projection, "account_id =99", null, null);
        while(cursor.moveToNext()){
            int id = cursor.getInt(0);
            String name = cursor.getString(1);
            int is_untagged = cursor.getInt(2);
            // The provider stores is_untagged as an integer, and only the value 1 counts as
            // untagged.
            mTags.add(new TagInfo(id,name,(is_untagged == 1)?true:false));
         }
        cursor.close();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case MENU_INSERT_DATA:
                Toast.makeText(this,"it will take some time.", Toast.LENGTH_SHORT).show();
                initdatabase();
                // requery reruns the cursor's own query, so the current tag and grid filters stay
                // in force after the refill.
                mCursor.requery();
                break;
            case MENU_PERFORM_TEST:
                performTest();
                break;
            case MENU_NEW_EVENT:
                Intent intent = new Intent(Intent.ACTION_EDIT);
                intent.setClassName(this, EditEvent.class.getName());
                startActivity(intent);
                break;
        }
        // Returns true for every item, including ids none of the cases match.
        return true;
    }

    /**
     * Builds the where clause and sort column from mSelectGridId, then adds a tag condition when
     * mSelectTagId is not 0.
     */
    private void rebuildcursor(){
        long dtEnd = System.currentTimeMillis();
        String where = null;
        String sorTask = SORT_BY_DATE;

        switch(mSelectGridId)
        {
           case 0:
               where = FILTER_BY_STARRED;
               break;
           case 1:
               where = FILTER_BY_COMPLETE;
               sorTask = SORT_BY_PRIORITY;
               break;
           // Due today means the next 24 hours, not the calendar day: with now = 1,000,000 this
           // keeps utc_end between 1,000,000 and 87,400,000, both ends excluded.
           case 2:
               where = "utc_end" + "<" + Long.toString(dtEnd + DateUtils.DAY_IN_MILLIS)
               + " AND " + "utc_end" + ">" + Long.toString(dtEnd);
               break;
           // Overdue is any end time before now, with completed tasks included. An end of 0 means
           // no date.
           case 3:
               where = "utc_end" + "<" + Long.toString(dtEnd) + " AND " + "utc_end" + "!=0";
               break;
           case 4:
               where = null;
               sorTask = SORT_BY_PRIORITY;
               break;
           // Passes the bare column name as the whole condition and keeps the default sort by end
           // time.
           case 5:
               where = "utc_end";
               break;
           // Reached only for positions outside 0 to 5, and leaves the rows unfiltered and
           // unsorted.
           default:
               where = null;
               sorTask = null;
               break;
        }

        // The activity stops managing the cursor closed here and manages its replacement, which it
        // closes on destroy.
        stopManagingCursor(mCursor);
        // Position 0 queries every event; any other tag queries the tagged URI, where the tag id
        // is put in front of the grid filter.
        if(mSelectTagId == 0){
            mCursor.close();
            mCursor = null;
            mCursor = getContentResolver().query(Tasks.Events.CONTENT_URI, EVENT_PROJECTION, where, null, sorTask);
        } else {
            mCursor.close();
            mCursor = null;
            TagInfo selectTagInfo = mTags.get(mSelectTagId);
            String appendwhere;
            // Example: tag id 7 with the starred cell gives "tag_id=7 AND starred = 1", and with
            // the priority cell, whose where is null, gives just "tag_id=7".
            if(TextUtils.isEmpty(where)) {
                appendwhere="tag_id"+"="+selectTagInfo.id;
            }else {
                appendwhere = "tag_id"+"="+selectTagInfo.id+" AND "+where;
            }
            Log.i("SampleTaskListActivity","sort:"+sorTask+"where :"+appendwhere);
            mCursor = getContentResolver().query(Tasks.Events.TAGGED_CONTENT_URI, EVENT_PROJECTION, appendwhere, null, sorTask);
        }
        startManagingCursor(mCursor);
        // The old cursor is already closed above, so the adapter switches to the fresh one before
        // it next binds rows.
        mAdapter.changeCursor(mCursor);
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setClassName(this, EventInfoActivity.class.getName());
        // id is the row's _id column, which CursorAdapter supplies, so the detail screen gets the
        // event's content URI.
        Uri data = ContentUris.withAppendedId(Tasks.Events.CONTENT_URI, id);
        intent.setData(data);
        startActivity(intent);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // MENU_PERFORM_TEST is not added here, so only the insert and create choices appear.
        boolean retValue = super.onCreateOptionsMenu(menu);
        menu.add(0, MENU_INSERT_DATA, 0, "init database");
        menu.add(0, MENU_NEW_EVENT, 0, "create task");
        return retValue;
    }

    /**
     * Deletes every event and association and every tag whose is_untagged is 0, then inserts 10
     * tags and 100 events on the UI thread, one provider call at a time.
     */
    private void initdatabase() {
        Random rnd = new Random();

        int TAG_DATA_NUM = 10;
        Long[] tag_id = new Long[TAG_DATA_NUM];
        int i;
        ContentValues TableData = new ContentValues();
        getContentResolver().delete(Tasks.Events.CONTENT_URI, null, null);
        getContentResolver().delete(Tasks.Associations.CONTENT_URI, null, null);
        getContentResolver().delete(Tasks.Tags.CONTENT_URI, "is_untagged = 0", null);
        for(i = 0; i< TAG_DATA_NUM; i++){
            TableData.clear();
            TableData.put("account_id", Tasks.Accounts.LOCAL_ACCOUNT_ID);
            TableData.put("name", "mytag"+i);
            TableData.put("is_untagged", 0);
            Uri uri= getContentResolver().insert(Tasks.Tags.CONTENT_URI, TableData);
            // The new row id is read from the second path segment, so the insert URI is expected
            // to have the form table/id.
            String path = uri.getPathSegments().get(1);
            tag_id[i] = Long.valueOf(path);
        }
        // Reloads mTags so spinner positions map to the newly inserted tag ids.
        getTagInfo();
        long oneday = DateUtils.DAY_IN_MILLIS;
        long now = System.currentTimeMillis();
        for(i = 0; i< 100; i++){
            TableData.clear();
            TableData.put("title", "okdme"+rnd.nextInt());
            TableData.put("description", "djoepjn"+rnd.nextInt());
            TableData.put("utc_start", rnd.nextInt());
            // Three time bands: i 0 to 50 ends i*2 hours ahead (i=10 gives 20 hours, due today); i
            // 51 to 80 ends i*2 days in the past (i=60 gives 120 days ago, overdue); i 81 to 99
            // ends i*2 days ahead.
            if(i<=50){
                TableData.put("utc_start",now+i*2*60000L);
                TableData.put("utc_end", now+i*2*3600000L);
            }else if(i>80) {
                TableData.put("utc_start",now+2*oneday);
                TableData.put("utc_end",now+i*2*oneday);
            }else {
                TableData.put("utc_start",now-i*oneday);
                TableData.put("utc_end",now-i*2*oneday);
            }
            TableData.put("starred", rnd.nextBoolean());
            // Java's remainder keeps the dividend's sign, so priority ranges from -2 to 2;
            // bindView shows only 0 as normal.
            TableData.put("priority", rnd.nextInt()%3);
            TableData.put("is_completed", rnd.nextBoolean());
            TableData.put("account_id", Tasks.Accounts.LOCAL_ACCOUNT_ID);
            Uri uri= getContentResolver().insert(Tasks.Events.CONTENT_URI, TableData);
            String path = uri.getPathSegments().get(1);
            Long event_id = Long.valueOf(path);
            // i%10 picks the tags: 0 links the literal tag id 1, 3 links the first four new tags,
            // and any other value links one new tag, e.g. i=27 gets tag_id[7].
            if(i%10==0)//this event belongs to only one tag
            {
                TableData.clear();
                TableData.put("event_id", event_id );
                TableData.put("tag_id", 1);
                uri = getContentResolver().insert(Tasks.Associations.CONTENT_URI, TableData);
            } else if(i%10 == 3)//event belongs to four tags
            {
                for(int j = 0;j<4;j++) {
                    TableData.clear();
                              TableData.put("event_id", event_id );
                              TableData.put("tag_id", tag_id[j]);
                              uri = getContentResolver().insert(Tasks.Associations.CONTENT_URI, TableData);
                }
            } else {
                TableData.clear();
                           TableData.put("event_id", event_id );
                           TableData.put("tag_id", tag_id[i%10]);
                           uri = getContentResolver().insert(Tasks.Associations.CONTENT_URI, TableData);
            }
        }
    }

    private void performTest(){
    }
    /**
     * Binds event rows from a cursor with EVENT_PROJECTION columns; both queries in this activity
     * use that projection.
     */
    public class TaskListAdapter extends CursorAdapter {

        public TaskListAdapter(Context context, Cursor c) {
            super(context, c);
            // Stored for newView, which inflates every row from it.
            mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
        final int id = cursor.getInt(EVENT_ID_INDEX);
        final String title = cursor.getString(EVENT_TITLE_INDEX);
        final long due_date = cursor.getLong(EVENT_DTEND_INDEX);
        final int complete = cursor.getInt(EVENT_COMPLETE_INDEX);
        final int starred = cursor.getInt(EVENT_STARRED_INDEX);
        final int priority = cursor.getInt(EVENT_PRIORITY_INDEX);

        TextView txtView = (TextView) view.findViewById(R.id.title);
        txtView.setText("id:" + id +" title:"+ title);

        txtView = (TextView) view.findViewById(R.id.due_date);
        Log.e("TaskListActivity", "id:"+id);
        Log.e("TaskListActivity", "due:"+due_date);
        // An end time of 0 means no due date, so the field is cleared.
        if(due_date!= 0){
            txtView.setText("Due on:" + convertDateToString(context,due_date));
        } else {
            // recycled views may still show an earlier task's due date
            txtView.setText("");
        }

        txtView = (TextView) view.findViewById(R.id.starred);
        txtView.setText((starred==0)?" ":"starred");

        txtView = (TextView) view.findViewById(R.id.is_complete);
        txtView.setText((complete==0)?" ":"completed");

        txtView = (TextView) view.findViewById(R.id.priority);
        // Any non-zero priority, negatives included, shows as high.
        txtView.setText((priority==0)?"normal":"high");

        txtView = (TextView) view.findViewById(R.id.tags);
        // One extra provider query for each row bound, including rebinding after scrolling.
        txtView.setText(getTagStringsByEventID(id));
        }

        //get tag string to display from query of association table.
        private String getTagStringsByEventID(int id){
            // Returns "tag error info" when the event has no association rows, "untagged" as soon
            // as an untagged row is met (replacing any names gathered so far), and otherwise names
            // joined with a trailing separator, such as "mytag0, mytag1, ".
            String[] projection = new String[] {
                    "tag_name",
                    "is_untagged"
            };

           String where = "event_id" + " = " + id;
           String text = "";
           String segment = "";
           int is_untagged;
           Cursor c = getContentResolver().query(Tasks.Associations.CONTENT_URI, projection, where, null, null);
           if(c.getCount() == 0){
               Log.i("SampleTaskListActivity","error");
               text = "tag error info";
            } else {
                while(c.moveToNext()){
                    is_untagged = c.getInt(1);
                    if(is_untagged == 1) {
                        text = "untagged";
                        break;
                    }
                    segment = c.getString(0);
                    text = text + segment +", ";
                }
            }
            c.close();
            return text;
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            // Rows are inflated without attaching to the parent so the list can add them itself.
            View v = mInflater.inflate(R.layout.sample_list_item, parent, false);
            return v;
        }

        /**
         * Converts the due date of a task into string format which
         * will be displayed in the UI.
         *
         * @param context the context of the app
         * @param due_date the due date of the task
         */
        private String convertDateToString(Context context, long due_date){
            String stringDate = "";
            // Shows both date and time, formatted for the device's locale and time zone.
            int formatFlags = DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE;
            stringDate = DateUtils.formatDateTime(context, due_date, formatFlags);
            return stringDate;
        }

        protected LayoutInflater mInflater;
    }

}
