/*
 * Shows tasks from the Tasks provider, filtered by a query mode and optionally by one tag, and
 * runs the query again whenever the mode, the completed toggle or the tag changes. onCreate reads
 * the starting mode and tag from the intent. The two title bar buttons open filter dialogs, which
 * call back into setMode, setComplete and setTagInfo. Each of those goes through rebuild, which
 * refreshes the title and runs updateListAdapter, and onResume runs the query as well. The
 * activity holds one open cursor at a time, closing the old one before each query and the last one
 * in onDestroy.
 */
package com.motorola.blur.tasks;

import android.app.ListActivity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.ListView;

import com.motorola.blur.tasks.provider.Tasks;

import java.util.ArrayList;

/**
 * Task list in one query mode (the filter ids of TaskListFilterDialog), optionally narrowed to one
 * tag. TaskListAdapter builds its sections from the count extras that the query asks for.
 */
public class TaskListActivity extends ListActivity implements TaskListMode, OnTaskListUpdate {
     /**
      * Tag id meaning no tag filter; setTagInfo also falls back to it when the id names no stored
      * tag.
      */
     private static final int ALLTAGS_ID = -1;

     private InteractiveTitleBar mTitleBar = null;
     private TaskListAdapter mListAdapter = null;
     /**
      * Cursor currently handed to the adapter, kept so it can be closed when it is replaced or on
      * destroy.
      */
     private Cursor mEventCursor = null;

     /**
      * Query mode: 1 overdue, 2 due today, 3 starred, 4 by priority, 6 by tag; any other value,
      * including 0, lists all tasks.
      */
     private int mMode = 0;
     private boolean mShowCompleted = false;
     private int mTagId = ALLTAGS_ID;
     private String mTagName = null;

     @Override
     public void onCreate(Bundle icicle) {
          super.onCreate(icicle);
          setContentView(R.layout.task_list_main);

          Intent intent = getIntent();
          mMode = intent.getIntExtra("START_QUERY_MODE", 0);
          // mTitleBar is still null here, so setTagInfo only stores the tag; the title is set
          // below and the query runs in onResume.
          setTagInfo(intent.getIntExtra("START_TAG_ID", ALLTAGS_ID), null);

          mTitleBar = (InteractiveTitleBar)findViewById(R.id.interactive_titlebar);
          mTitleBar.addButton1(R.drawable.ic_control_title_filter, new View.OnClickListener() {
               public void onClick(View v) {
                    new TaskListFilterDialog(TaskListActivity.this, mShowCompleted, mMode).show();
               }
          });
          mTitleBar.addButton2(R.drawable.ic_control_title_tag, new View.OnClickListener() {
               public void onClick(View v) {
                    new TaskListTagFilterDialog(TaskListActivity.this, mTagName).show();
               }
          });
          updateTitle();
     }

     @Override
     public void onResume() {
          super.onResume();
          // Querying on every resume keeps the list current after the user returns from viewing or
          // editing a task.
          updateListAdapter();
     }

     @Override
     protected void onListItemClick(ListView l, View v, int position, long id) {
          Intent intent = new Intent();
          intent.setClass(this, EventInfoActivity.class);
          // The clicked row id becomes the last path segment of the events URI, which is the data
          // EventInfoActivity opens.
          intent.setData(Tasks.Events.CONTENT_URI.buildUpon().appendEncodedPath(id + "").build());
          startActivity(intent);
     }

     public int getMode() {
          return mMode;
     }

     public void setMode(int mode) {
          mMode = mode;
          rebuild();
     }

     public void setComplete(boolean complete) {
          mShowCompleted = complete;
          rebuild();
     }

     /**
      * A tag id of -1 is all tags. A name of null is looked up from the tag id.
      */
     public void setTagInfo(int tagId, String tagName) {
          // A null lookup, for an unknown id or -1, makes the filter all tags with the all-tags
          // string as name; an explicit tagName wins over the stored name.
          TagInformation tag = TagInformation.getTagInfoByTagId(this, tagId);
          mTagId = (tag == null) ? ALLTAGS_ID : tagId;
          mTagName = (tag == null) ? getString(R.string.all_tags)
                    : (tagName != null ? tagName : tag.getName());
          // Guards the call made from onCreate before the title bar exists.
          if (mTitleBar != null) {
               rebuild();
          }
     }

     private void rebuild() {
          updateTitle();
          updateListAdapter();
     }

     private void updateTitle() {
          int titleId;
          switch (mMode) {
               case 1: titleId = R.string.overdue_tasks; break;
               case 2: titleId = R.string.tasks_due_today; break;
               case 3: titleId = R.string.starred_tasks; break;
               case 4: titleId = R.string.tasks_by_priority; break;
               case 6: titleId = R.string.tasks_by_tag; break;
               default: titleId = R.string.all_tasks; break;
          }
          mTitleBar.setTitle(titleId);
          // With a tag filter the title button shows the mode title, then ": " and the tag name,
          // e.g. the by-priority title followed by ": Work".
          if (mTagId != ALLTAGS_ID) {
               mTitleBar.getTitleButton().setText(getString(titleId) + ": " + mTagName);
          }
     }

     /**
      * The mode conditions and the day formula are those of TaskWidgetProvider.buildCursor.
      */
     private void updateListAdapter() {
          // The offset shifts UTC millis to local time before integer division by a day. The day
          // expression applies the same shift to each row's utc_end, so both sides compare as
          // whole local days.
          long nowday = (System.currentTimeMillis() + Tasks.Events.OFFSET_TIME_IN_MILLSECONDS) / DateUtils.DAY_IN_MILLIS;
          String day = "(utc_end+" + Tasks.Events.OFFSET_TIME_IN_MILLSECONDS + ")/" + DateUtils.DAY_IN_MILLIS;
          ArrayList<String> args = new ArrayList<String>();
          String where = null;
          // Dividing by 60000 compares due times to the minute, so tasks due in the same minute
          // are ordered by priority.
          String sort = "utc_end / 60000,priority";
          String countParam = null;
          switch (mMode) {
               case 1: // overdue tasks
                    where = day + " < CAST(? AS INTEGER)";
                    args.add(String.valueOf(nowday));
                    break;
               case 2: // today's tasks
                    where = day + " = CAST(? AS INTEGER)";
                    args.add(String.valueOf(nowday));
                    sort = "is_completed , utc_end / 60000 , priority";
                    break;
               case 3: // starred tasks
                    where = "starred = 1";
                    countParam = "GetDateCount";
                    break;
               case 4: // by priority
                    sort = "priority,utc_end / 60000";
                    countParam = "GetPriorityCount";
                    break;
               case 6: // by tag
                    sort = "is_untagged, name, utc_end / 60000";
                    countParam = "GetTagCount";
                    break;
               default: // all tasks
                    countParam = "GetDateCount";
                    break;
          }
          // Hiding completed tasks adds its condition with AND to any mode condition.
          if (!mShowCompleted) {
               where = (where == null ? "" : where + " AND ") + "is_completed != 1";
          }

          Uri uri = Tasks.Events.CONTENT_URI;
          // Tag filtering and the by-tag mode need the tagged URI, because the tag_id condition
          // and the is_untagged, name sort refer to tag data.
          if (mTagId != ALLTAGS_ID || mMode == 6) {
               uri = Tasks.Events.TAGGED_CONTENT_URI;
          }
          // The tag condition goes first, so its argument is inserted at index 0 to match the
          // first placeholder. Example: mode 1, tag 5, completed hidden gives "tag_id = ? AND
          // <day> < CAST(? AS INTEGER) AND is_completed != 1" with args ["5", nowday].
          if (mTagId != ALLTAGS_ID) {
               where = "tag_id = ?" + (where == null ? "" : " AND " + where);
               args.add(0, String.valueOf(mTagId));
          }
          // The count parameter asks the provider for the counts the adapter builds its sections
          // from; modes 1 and 2 ask for none.
          if (countParam != null) {
               uri = uri.buildUpon().appendQueryParameter(countParam, "true").build();
          }

          if (mEventCursor != null) {
               mEventCursor.close();
          }
          mEventCursor = getContentResolver().query(uri, TaskDashboard.EVENT_PROJECTION, where,
                    args.toArray(new String[args.size()]), sort);
          // The first query creates and attaches the adapter, and later queries swap their cursor
          // into it.
          if (mListAdapter == null) {
               mListAdapter = new TaskListAdapter(this, mEventCursor);
               setListAdapter(mListAdapter);
          } else if (mEventCursor != null) {
               mListAdapter.changeCursor(mEventCursor);
          }
     }

     @Override
     protected void onDestroy() {
          super.onDestroy();
          if (mEventCursor != null) {
               mEventCursor.close();
          }
     }
}
