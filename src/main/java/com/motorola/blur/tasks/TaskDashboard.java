/*
 * Shows the task dashboard: a grid of six filter cells sits as a non-selectable header above a
 * list of task events, and tapping a cell opens TaskListActivity with that filter's ID. onCreate
 * builds the title bar, the grid and a content observer, and each onResume re-queries the list and
 * refreshes the grid's count bubbles. The overdue and due-today cells carry count cursors, which
 * are rebuilt on each refresh and on any change under the events URI. Context-menu deletes and tag
 * picks go through two dialogs that are created once and then shared through fields such as
 * deleteUri.
 */
package com.motorola.blur.tasks;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.motorola.blur.tasks.provider.Tasks;
import com.motorola.blur.util.widgets.CountIndicator;

import java.util.ArrayList;
import java.util.List;

public class TaskDashboard extends ListActivity implements TaskListMode {
     private static final int DELETE_CONFIRM_DIALOG_ID = 1;
     private final String TAG = "TaskDashboard";
     private InteractiveTitleBar mTitleBar = null;
     private final int MENU_EDIT_TAGS_ID = 0;
     private final int MENU_SETTINGS_ID = 1;
     private final int MENU_DELETE_TASK = 2;
     private View mGridBoard = null;
     private View mEmptyListHint = null;
     private ScrollView mEmptyScrollView = null;

     private EventViewFilterAdapter mFilterAdapter = null;
     private TaskListAdapter mListAdapter = null;
     private Cursor mEventCursor = null;

     /**
      * Column order matters: the context menu reads the title at index 1 and the id at index 0
      * from the adapter's cursor.
      */
     static final String[] EVENT_PROJECTION = new String[] {
          "_id", //0
          "title", //1
          "utc_end", //2
          "starred", //3
          "is_completed", //4
          "reminder_status", //5
          "priority", //6
     };

     private boolean mObserving = false;
     /**
      * Sentinel meaning no tag; startTaskListActivity leaves out the tag extra when it sees this
      * value.
      */
     private final int ALLTAGS_ID = -1;     
     private final int TAG_FILTER_INDEX = 5;
     /**
      * Code elsewhere reaches filters by index, so the order set in initGridFilterAdapter is
      * fixed: index 1 is overdue, index 2 is due today, and index i is drawn into the i-th grid
      * cell.
      */
     private ArrayList<EventViewFilter> mFilters = new ArrayList<EventViewFilter>();
     private final int QUERY_MODE_SPECIFIED_BY_TAG = 5;
     private EventViewFilter mTagFilter = null;
     private ContentObserver mCountObserver = null;
     
     /**
      * Created as a field, so it belongs to the thread that builds the activity; CountObserver
      * posts its callbacks through it.
      */
     Handler mHandler = new Handler();

     private final int TAG_PICKER_DIALOG_ID = 0;
     
     @Override
     /*
      * called when activity starts for the first time.
      */
     public void onCreate(Bundle icicle) {
          // Only the inflater is fetched before super.onCreate; nothing is inflated until the
          // content view is set.
          LayoutInflater inflaterMap = (LayoutInflater)this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
          super.onCreate(icicle);
        
          setContentView(R.layout.dashboard);

          initTitlebar();
          mGridBoard = inflaterMap.inflate(R.layout.dashboard_grid_view, null);
          // The header is added here, before updateListAdapter sets the adapter in onResume,
          // because older ListView versions reject addHeaderView after setAdapter. The false flag
          // keeps the grid from being selected as a list row.
          this.getListView().addHeaderView(mGridBoard, null, false);
          
          initGridFilterAdapter();
          
          mEmptyListHint = findViewById(R.id.empty_area);
          mEmptyScrollView = (ScrollView)findViewById(R.id.empty_scrollview);
                    
          mCountObserver = new CountObserver();
          // The second argument is true, so a change to any URI below the events URI also triggers
          // the observer. It stays registered until onDestroy.
          getContentResolver().registerContentObserver(Tasks.Events.CONTENT_URI, true, mCountObserver);           
          this.getListView().setOnCreateContextMenuListener(mTaskDashBoardOnCreateContextMenuListener);          
      }
     
    @Override
      /*
       * Activity runs in the foreground.
       */
     public void onResume(){
        super.onResume();
        Log.d(TAG, "onResume");
        
        // The counts are refreshed on every return to the foreground, so edits made in other
        // activities show up here.
        updateFilterCount();
        updateListAdapter();
     }

    @Override
     /*
      * Activity moves to the background.
      */
     protected void onPause() {
          super.onPause();
     }

    @Override
     protected void onDestroy() {
          super.onDestroy();
          // Each filter is closed before the observer goes, so that it can release whatever it
          // holds, such as its count cursor.
          for (int i = 0; i < mFilters.size(); i++) {
               EventViewFilter filter = mFilters.get(i);
               filter.close();
          }

          getContentResolver().unregisterContentObserver(mCountObserver);        
     }

    @Override
     protected Dialog onCreateDialog(int id) {
          // One builder serves both dialog IDs; an ID matching neither case still yields an empty
          // dialog.
          AlertDialog.Builder builder = new AlertDialog.Builder(this);

          switch (id) {
               case TAG_PICKER_DIALOG_ID:
               {
                    // The dialog builder is always the same with differing tags
                    // The dialog view will be processed in onPrepareDialog.

                    builder.setTitle(R.string.tags_label);
                    builder.setNegativeButton(android.R.string.cancel, null);
                    // just put dummy list items here, they will be removed and refilled in onPrepareDialog
                    builder.setItems(new CharSequence[]{""}, null);
                    break;
               }
            case DELETE_CONFIRM_DIALOG_ID:
            {
                builder.setTitle(R.string.delete_label)
                    .setMessage(R.string.delete_task_msg)
                     .setIcon(android.R.drawable.ic_dialog_alert)
                     .setPositiveButton(R.string.delete_label, mDeleteTaskDialogListener)
                     .setNegativeButton(android.R.string.cancel, null);
                break;
            }
          }

          return builder.create();
     }

    @Override
     protected void onPrepareDialog(int id, final Dialog dialog) {
          final AlertDialog alertDialog = (AlertDialog)dialog;
          switch (id) {
               case TAG_PICKER_DIALOG_ID:
               {
                    // The tag list is reloaded each time the dialog is shown, so tags added since
                    // onCreateDialog appear. The dummy item set in onCreateDialog gives the dialog
                    // a ListView to put this adapter into.
                    ArrayList<TagInformation> array = TagInformation.getTagsAllByAccountId(this, Tasks.Accounts.LOCAL_ACCOUNT_ID);

                    alertDialog.getListView().setAdapter(new TagItemsAdapter(this, array));

                    alertDialog.getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
                         public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                              TagItemsAdapter twfAdapter = (TagItemsAdapter)parent.getAdapter();
                              TagInformation tag = twfAdapter.getItem(position);
                              // A tag pick passes query mode 0 along with the tag's own id.
                              startTaskListActivity(0, tag.getId());
                              
                              dialog.dismiss();                           
                         }
                    });

                    break;
               }
          }
     }

     protected void onListItemClick(ListView l, View v, int position, long id) {
          Intent intent = new Intent();
          intent.setClass(this, EventInfoActivity.class);
          // The row id from the adapter becomes the last path segment, so id 42 gives the events
          // URI followed by /42.
          Uri uri = Tasks.Events.CONTENT_URI.buildUpon().appendEncodedPath(id + "").build();
          intent.setData(uri);
          // If EventInfoActivity is already in the task, the activities above it are cleared
          // rather than a second copy being stacked on top.
          intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
          startActivity(intent);
     }

     @Override
     public boolean onContextItemSelected(MenuItem item) {
          // Without an adapter or cursor the menu item is not handled, and false is returned.
          if (mListAdapter != null && mListAdapter.getCursor() != null) {
               // the pressed row's id, which stays right if the rows change while the menu is open
               int _id = (int) ((AdapterView.AdapterContextMenuInfo) item.getMenuInfo()).id;
               Uri uri = Tasks.Events.CONTENT_URI.buildUpon().appendEncodedPath(_id + "").build();

               switch(item.getItemId()) {
                    case MENU_DELETE_TASK:
                         // delete this task
                         deleteTask(uri);
                         return true;
               }

               // Items other than delete carry intents, started from this activity.
               if (item.getIntent() != null) {
                    startActivity(item.getIntent());
                    return true;
               }
               return super.onContextItemSelected(item);
          }

          return false;
     }


     private View.OnCreateContextMenuListener mTaskDashBoardOnCreateContextMenuListener = new View.OnCreateContextMenuListener() {
          public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
               // The header title and the URIs come from wherever the adapter's cursor is
               // positioned when the menu opens.
               if (mListAdapter != null && mListAdapter.getCursor() != null) {
                    Cursor cursor = mListAdapter.getCursor();
                    String titleName = cursor.getString(1);
                    int _id = cursor.getInt(0);

                    menu.setHeaderTitle(titleName);
                    // view task
                    MenuItem viewTask = menu.add(0, R.string.view_task, 0, R.string.view_task);
                    Intent viewTaskIntent = new Intent();
                    viewTaskIntent.setClass(TaskDashboard.this, EventInfoActivity.class);
                    Uri uri = Tasks.Events.CONTENT_URI.buildUpon().appendEncodedPath(_id + "").build();
                    viewTaskIntent.setData(uri);
                    viewTask.setIntent(viewTaskIntent);
                    
                    // edit task
                    MenuItem editTask = menu.add(0, R.string.event_edit_title, 0, R.string.event_edit_title);
                    Intent editTaskIntent = new Intent();
                    editTaskIntent.setClass(TaskDashboard.this, EditEvent.class);
                    uri = Tasks.Events.CONTENT_URI.buildUpon().appendEncodedPath(_id + "").build();
                    editTaskIntent.setData(uri);
                    editTask.setIntent(editTaskIntent);

                    // add delete task menu here
                    menu.add(0, MENU_DELETE_TASK, 0, R.string.menu_delete_task);

                    // new task   
                    MenuItem newTask = menu.add(0, R.string.new_task, 0, R.string.new_task);
                    // An intent with no data, so EditEvent starts without a task URI.
                    Intent newTaskIntent = new Intent();
                    newTaskIntent.setClass(TaskDashboard.this, EditEvent.class);
                    newTask.setIntent(newTaskIntent);
               }
          }
     };

     /*
      * Event handling routines
      */
     private AdapterView.OnItemClickListener mGridViewListender = new AdapterView.OnItemClickListener() {
          public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
               EventViewFilterAdapter filterAdapter = (EventViewFilterAdapter)parent.getAdapter();
               EventViewFilter filter = filterAdapter.getItem(position);
               if (filter.equals(mTagFilter)) {
                    showDialog(TAG_PICKER_DIALOG_ID);
               } else {
                    startTaskListActivity(filter.getFilterID(), ALLTAGS_ID);
               }    
          }
     };

     /**
      * Sets the title and a compose button that opens EditEvent.
      */
     private void initTitlebar() {
          mTitleBar = (InteractiveTitleBar)findViewById(R.id.interactive_titlebar);
          mTitleBar.setTitle(R.string.tasks_title);
          // add button icon from the platform resources
          mTitleBar.addButton1(50462957, 
                new ComposeButtonListener());
     }
     
     /*
      * Utils function to load event list
      */
     private void updateListAdapter() {
          Uri uri = Tasks.Events.CONTENT_URI;
          uri = uri.buildUpon().appendQueryParameter("GetDashboardSectionCount", "true").build();
          // Sorts by end time divided by one minute (60000 ms), then by priority. With integer end
          // times the division truncates, so tasks ending at 120000 and 150000 both sort as minute
          // 2 and their priority decides the order.
          String sortOrder = "utc_end / " + DateUtils.MINUTE_IN_MILLIS + "," + "priority";
          // Only one list cursor is kept. The previous one is no longer managed and is closed
          // before the new query replaces it.
          if (mEventCursor != null) {
               stopManagingCursor(mEventCursor);
               mEventCursor.close();
          }
          
          // managedQuery ties the new cursor to the activity lifecycle. If it is null, the old
          // adapter cursor is kept.
          mEventCursor = managedQuery(uri, EVENT_PROJECTION, null, null, sortOrder);
          if (mListAdapter == null) {
               mListAdapter = new TaskListAdapter(this, mEventCursor);
               setListAdapter(mListAdapter);
          } else if(mEventCursor != null){
               mListAdapter.changeCursor(mEventCursor);
          }

          // A null cursor counts as empty. Then the hint and its scroll view are shown, and the
          // list shrinks to wrap its content, which holds at least the grid header.
          if(mEventCursor != null && mEventCursor.getCount() != 0){
              mEmptyListHint.setVisibility(View.GONE);
              mEmptyScrollView.setVisibility(View.GONE);
              getListView().getLayoutParams().height = ViewGroup.LayoutParams.FILL_PARENT;
              getListView().requestLayout();
          }else{
              mEmptyListHint.setVisibility(View.VISIBLE);
              mEmptyScrollView.setVisibility(View.VISIBLE);
              getListView().getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
              getListView().requestLayout();
          }
     }

     /**
      * Reports the fixed mode value 5 through TaskListMode.
      */
     public int getMode() {
          return 5;
     }

     /**
      * Refreshes the list first and then the grid counts; the delete dialog uses this after a
      * delete.
      */
     public void rebuildCursor() {
          updateListAdapter();
          updateFilterCount();
     }

     private Uri deleteUri = null;
     /**
      * A null URI is ignored. Otherwise the URI waits in deleteUri until the dialog's positive
      * button is pressed.
      */
     public void deleteTask(Uri uri) {
          if (uri != null) {
               deleteUri = uri;
               showDialog(DELETE_CONFIRM_DIALOG_ID);
          }
     }

     private DialogInterface.OnClickListener mDeleteTaskDialogListener = new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int which) {
               // The field is cleared after the delete, so a second click without a new deleteTask
               // call deletes nothing.
               if (deleteUri != null) {
                    getContentResolver().delete(deleteUri, null, null);
                    deleteUri = null;
                    Toast.makeText(TaskDashboard.this, TaskDashboard.this.getResources().getString(R.string.task_deleted), Toast.LENGTH_SHORT).show();
               }

               // Runs even when nothing was deleted, so the list and counts are refreshed in
               // either case.
               rebuildCursor();
          }
     };
     
     /*
      * filter UI related call routines
      */
     private void initGridFilterAdapter() {
       
          // Clearing first keeps the list at exactly the six filters below, whose positions the
          // rest of the class assumes.
          mFilters.clear();

          // setup the fitlers.
          EventViewFilter filter = null;

          // filter 1: all tasks
          filter = new EventViewFilter(0,
                     R.string.all_tasks,
                     R.drawable.ic_control_all_tasks);
          mFilters.add(filter);



          // filter 2: Overdues
          filter = new EventViewFilter(1,
                     R.string.overdue,
                     R.drawable.ic_control_overdue);
          filter.setCountCursor(getOverdueCountCursor());
          mFilters.add(filter);

          // filter 3: due today
          filter = new EventViewFilter(2,
                     R.string.due_today,
                     R.drawable.ic_control_due_today);           
          filter.setCountCursor(getDuetodayCountCursor());
          mFilters.add(filter);

          // filter 4: starred
          filter = new EventViewFilter(3,
                    R.string.starred,
                    R.drawable.ic_control_starred);
          mFilters.add(filter);
          
          // filter 5: by priority
          filter = new EventViewFilter(4,
                    R.string.by_priority,
                    R.drawable.ic_control_priority);
          mFilters.add(filter);
          
          // filter 6: tags
          filter = new EventViewFilter(6,
                    R.string.tags_label,
                    R.drawable.ic_control_tags);
          // Filter ID 6 follows ID 4; ID 5 is left out of this grid.
          mFilters.add(filter);

          
          // draw all items
          for (int i = 0; i < mFilters.size(); i++) {
               final EventViewFilter gridFilter = mFilters.get(i);
               View view = getFilterView(i);
               drawFilterItem(view, gridFilter);           
          }

          // Each cell opens TaskListActivity with its own filter ID and no tag. The loop stops at
          // the first index that has no cell.
          for (int i = 0; i < mFilters.size(); i++) {
               final EventViewFilter gridFilter = mFilters.get(i);
               View view = getFilterView(i);
               
               if (view == null) {
                    break;
               }

               // gridFilter is final so that the anonymous listener captures the filter for this
               // iteration.
               view.setOnClickListener(
                     new View.OnClickListener() {
                          public void onClick(View v) {
                               startTaskListActivity(gridFilter.getFilterID(), ALLTAGS_ID);
                          }
                     });
          }
     }
     
     /**
      * Maps indexes 0 to 5 onto cells filter1 to filter6. Any other index returns null, which
      * callers treat as no cell.
      */
     private View getFilterView(int index) {
          View view = null;
          switch (index) {
          case 0:
               view = mGridBoard.findViewById(R.id.filter1);
               break;
          case 1:
               view = mGridBoard.findViewById(R.id.filter2);
               break;
          case 2:
               view = mGridBoard.findViewById(R.id.filter3);
               break;
          case 3:
               view = mGridBoard.findViewById(R.id.filter4);
               break;
          case 4:
               view = mGridBoard.findViewById(R.id.filter5);
               break;
          case 5:
               view = mGridBoard.findViewById(R.id.filter6);
               break;
          }
          
          return view;
     }
          
     private void drawFilterItem(View view, EventViewFilter filter) {
          // Each sub-view is looked up and null-checked on its own, so a cell layout missing the
          // icon, name or bubble still draws the rest.
          if(view !=null){
              ImageView icon = (ImageView)view.findViewById(R.id.icon);
              if(icon!=null)
              icon.setImageResource(filter.getIconResID());
              TextView text = (TextView)view.findViewById(R.id.name);           
              if(text!=null){
                  // A string name wins over the name resource when both are set.
                  if (filter.getStringName() != null) {
                         text.setText(filter.getStringName());
                    } else {
                         text.setText(filter.getNameResID());
                  }

                  // title color from the platform resources
                  text.setTextColor(getResources().getColor(50724871));
              }

              CountIndicator countIndicator = (CountIndicator)view.findViewById(R.id.count_bubble);
              if (countIndicator != null) {
                   int count = filter.getEventCount();
                   countIndicator.setText(Integer.toString(count));
                   // INVISIBLE hides a zero count but keeps the bubble's space, so the cell layout
                   // does not shift.
                   countIndicator.setVisibility(count > 0? View.VISIBLE : View.INVISIBLE);
              }
          }
     }
     
     /**
      * Hides the tags cell, index 5, when the tag query returns no rows, and shows it otherwise.
      * INVISIBLE keeps its place in the grid.
      */
     private void UpdateTagFilterUI() {
          // check if there is a tag
          String where = "is_untagged=0" + " and " + "account_id=99";
          Cursor cursor = getContentResolver().query(Tasks.Tags.CONTENT_URI, null, where, null, null);
          if (cursor != null) {
               View view = getFilterView(5);
               if (view != null) {
                    // Only the row count matters; the cursor is closed right after.
                    if (cursor.getCount() == 0) {
                         view.setVisibility(View.INVISIBLE);
                    } else {
                         view.setVisibility(View.VISIBLE);
                    }
               }

               cursor.close();
          }
     }
     
     private void updateFilterCount() {
         // Tag visibility is checked here but not in CountObserver, so it only changes on resume.
         UpdateTagFilterUI();
         // New count cursors, so the day they compare with is today's
         mFilters.get(1).setCountCursor(getOverdueCountCursor());
         mFilters.get(2).setCountCursor(getDuetodayCountCursor());
         int size = mFilters.size();
         Log.d(TAG, "filter count:" + size + ":");
         for (int i = 0; i < size; i++) {
              // for each filter, we might need to cursor.
              EventViewFilter filter = mFilters.get(i);
              // Filters without a count cursor are skipped, so their bubbles keep what
              // initGridFilterAdapter drew.
              Cursor cursor = filter.getCountCursor();
              if (cursor != null) {
                   // requery is called before updateEventCount, so the count is read from fresh
                   // rows.
                   cursor.requery();
                   filter.updateEventCount();
                   drawFilterItem(getFilterView(i), filter);
                   Log.d(TAG, "update count:" + filter.getFilterID() + ":" + cursor.getCount());
              }
         }         
     }


     /*
      * calling routines
      */
     private void startTaskListActivity(int queryMode, int tagId) {
          Intent taskListIntent = new Intent(Intent.ACTION_VIEW);
          taskListIntent.setClassName(TaskDashboard.this, TaskListActivity.class.getName());
          taskListIntent.putExtra("START_QUERY_MODE", queryMode);
          // With the sentinel -1 no tag extra is added, so the list activity gets only the query
          // mode.
          if (tagId != ALLTAGS_ID) {
               taskListIntent.putExtra("START_TAG_ID", tagId);
          }
          startActivity(taskListIntent);
     }

     private class ComposeButtonListener implements View.OnClickListener {
          public void onClick(View v) {
               // An edit action with no data, so EditEvent starts without an existing task.
               Intent intent = new Intent(Intent.ACTION_EDIT);
               intent.setClassName(TaskDashboard.this, EditEvent.class.getName());
               startActivity(intent);
          }
     }

     /*
      * Option menu routines
      */

     @Override
     public boolean onCreateOptionsMenu(Menu menu) {
          // Item ids 0 and 1 are the ones onOptionsItemSelected switches on.
          menu.add(0, MENU_EDIT_TAGS_ID, 0, R.string.edit_tags).setIcon(android.R.drawable.ic_menu_edit);
          menu.add(0, MENU_SETTINGS_ID, 0, R.string.settings_menu).setIcon(android.R.drawable.ic_menu_preferences);
          return super.onCreateOptionsMenu(menu);
     }

     @Override
     public boolean onOptionsItemSelected(MenuItem item) {
          switch (item.getItemId()) {
               case MENU_EDIT_TAGS_ID:
                         Intent editIntent = new Intent(Intent.ACTION_MAIN);
                         editIntent.setClassName(TaskDashboard.this, TagEditActivity.class.getName());
                         startActivity(editIntent);
                         return true;
               case MENU_SETTINGS_ID:
                         Intent settingIntent = new Intent(Intent.ACTION_MAIN);
                         settingIntent.setClassName(TaskDashboard.this, TaskSettingActivity.class.getName());
                         startActivity(settingIntent);
                         return true;
          }

          return super.onOptionsItemSelected(item);
     }

     /*
      * Section that handles filter counts
      */
     private class CountObserver extends ContentObserver  {
          public CountObserver() {
               // Because of mHandler, onChange is delivered on the handler's thread, the same one
               // that touches the grid views.
               super(mHandler);
          }

          @Override
          public void onChange(boolean selfChange) {
               // Rebuilds the two date-based cursors before requerying, as updateFilterCount does,
               // so their day boundary follows the current time.
               mFilters.get(1).setCountCursor(getOverdueCountCursor());
               mFilters.get(2).setCountCursor(getDuetodayCountCursor());
               for (int i = 0; i < mFilters.size(); i ++) {
                    // for each filter, we might need to cursor.
                    EventViewFilter filter = mFilters.get(i);
                    Cursor cursor = filter.getCountCursor();
                    if (cursor != null) {
                         cursor.requery();
                         filter.updateEventCount();
                         drawFilterItem(getFilterView(i), filter);
                         Log.i(TAG, "onChange:" + filter.getFilterID() + ":" + cursor.getCount());
                    }
               }
          }
     }

     private Cursor getOverdueCountCursor() {
          /*
           * overdue count
           */
          long days_offset = Tasks.Events.OFFSET_TIME_IN_MILLSECONDS;
          // Both values come from the same day arithmetic. With an offset of 0 and a current time
          // of 2.5 days, nowday is 2. A task ending at 1.9 days is on day 1 and counts as overdue;
          // one ending at 2.1 days is on day 2 and counts as due today.
          long nowday = (System.currentTimeMillis() + days_offset) / DateUtils.DAY_IN_MILLIS;
          String where = "(" + "utc_end" + "+" + days_offset + ")" + "/" + DateUtils.DAY_IN_MILLIS + " < " + nowday;
          // Completed tasks never count, whatever their end day.
          String isCompleted = "is_completed" + "=0";
          // nowday is baked into the SQL text here, so updateFilterCount and CountObserver build
          // new cursors rather than requery the ones made in initGridFilterAdapter.
          Cursor cursor = getContentResolver().query(Tasks.Events.CONTENT_URI, null, where + " AND " + isCompleted, null, null);
          return cursor;
     }

     private Cursor getDuetodayCountCursor() {
          long days_offset = Tasks.Events.OFFSET_TIME_IN_MILLSECONDS;
          long nowday = (System.currentTimeMillis() + days_offset) / DateUtils.DAY_IN_MILLIS;
          // Same arithmetic as the overdue query, but it matches day equality instead of earlier
          // days.
          String where = "(" + "utc_end" + "+" + days_offset + ")" + "/" + DateUtils.DAY_IN_MILLIS + " = " + nowday;
          String isCompleted = "is_completed" + "=0";
          Cursor cursor = getContentResolver().query(Tasks.Events.CONTENT_URI, null, where + " AND " + isCompleted, null, null);
          return cursor;
     }

     /**
      * Lists the tag choices in the picker dialog, reusing each row view it is given.
      */
     private class TagItemsAdapter extends ArrayAdapter<TagInformation> {
          private Context mContext = null;

          String [] projection = new String [] {
          "_id",
          "name",
          "is_untagged",
     }    ;

          String where = "account_id = " + Tasks.Accounts.LOCAL_ACCOUNT_ID;

          public TagItemsAdapter(Context context, List<TagInformation> items) {
               super(context, R.layout.tag_item_dashboard, items);
               mContext = context;
          }

          @Override
          public View getView(int position, View convertView, ViewGroup parent) {
               View view = convertView;
               if (view == null) {
                    view = View.inflate(mContext, R.layout.tag_item_dashboard, null);
               }

               if (view != null) {
                    TagInformation tag = getItem(position);
                    ImageView leftIcon = (ImageView)view.findViewById(R.id.icon);
                    TextView name = (TextView)view.findViewById(R.id.name);

                    // The first row always gets the all-tags icon, whatever that tag holds. Other
                    // rows get the untagged or the plain tag icon, according to checkUntagged.
                    if (position == 0) {
                         leftIcon.setImageResource(R.drawable.ic_control_all_tags);
                    } else {
                         if (tag.checkUntagged()) {
                              leftIcon.setImageResource(R.drawable.ic_control_untagged);
                         } else {
                              leftIcon.setImageResource(R.drawable.ic_control_tag);
                         }
                    }

                    name.setText(tag.getName());
               }

               return view;
          }
     }
}
