/*
 * Renders a home-screen task list widget from the tasks content provider. performUpdate loads a
 * widget's saved name and filters into mData, buildCursor turns the filters into a query,
 * initListData maps each row into item data for TasksListAdapter, and the finished RemoteViews go
 * to AppWidgetManager. It also shows or hides the empty view and the options button from the
 * launcher span and orientation, wires header clicks, and starts TaskWidgetService, whose change
 * broadcast comes back through onReceive. mData must be set before buildCursor runs. Stored
 * settings are dropped per deleted widget and cleared, with the service stopped, once the last
 * widget is disabled.
 */
package com.motorola.blur.tasks;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import com.motorola.android.widget.TaskWidgetItemData;
import com.motorola.android.widget.TasksListAdapter;
import com.motorola.blur.home.widget.ChipWidgetProvider;
import com.motorola.blur.provider.LauncherSettings;
import com.motorola.blur.tasks.TaskWidgetPreferenceActivity.WidgetDataHolder;
import com.motorola.blur.tasks.provider.Tasks;

import java.util.ArrayList;

/**
 * Fields other than constants are overwritten by each performUpdate, so they only describe the
 * widget most recently rendered by this instance.
 */
public class TaskWidgetProvider extends AppWidgetProvider
{
    /*
     * Package name of this widget provider.
     */
    private static final String THIS_APPWIDGET = "com.motorola.blur.tasks";

    static final String TAG = "TaskWidgetProvider";
    
    /**
     * Extras key of the refresh broadcast that targets one widget; a refresh broadcast with no
     * extras at all refreshes every widget of this provider.
     */
    public static final String APPWIDGETID = "TaskAppWidgetId";
   
    /**
     * Column positions into EVENT_PROJECTION; each must match the order of the names there, e.g.
     * priority is read from column 6.
     */
    private static final int EVENT_ID_INDEX = 0;
    private static final int EVENT_TITLE_INDEX = 1;
    private static final int EVENT_DTEND_INDEX = 2;
    private static final int EVENT_STARRED_INDEX = 3;
    private static final int EVENT_COMPLETE_INDEX = 4;
    private static final int EVENT_REMINDER_INDEX = 5;
    private static final int EVENT_PRIORITY_INDEX = 6;

    /**
     * utc_end is treated as a due time in milliseconds, both in the SQL day arithmetic of
     * buildCursor and in the overdue check of initListData.
     */
    private static final String[] EVENT_PROJECTION = new String[] {
        "_id",              // 0
        "title",            // 1
        "utc_end",          // 2
        "starred",          // 3
        "is_completed",     // 4
        "reminder_status",  // 5
        "priority",         // 6
    };
    
    /**
     * getTagStringsByEventID reads column 0 as a tag name and column 1 as a flag where 1 replaces
     * the whole result with the untagged label.
     */
    private static final String[] ASSOCIATION_PROJECTION = new String[] {
        "tag_name",     
        "is_untagged",     
    };

    // Default filter values
    public final static String DEFAULT_TAG_FILTER = "-1";
    public final static String DEFAULT_TASK_FILTER = "0";  
    /**
     * Action of the activity intent behind the header options button; the intent carries the
     * widget's URI as its data.
     */
    public final static String ACTION_CALENDAR_DISPLAY_WIDGET_OPTIONS = 
        "com.motorola.blur.tasks.DISPLAY_WIDGET_OPTIONS";
    /**
     * Extras key holding the widget id in the launcher's size-change broadcast.
     */
    public final static String sExtraAppWidgetId = "appWidgetId";
    
    /**
     * Selection on the launcher favorites table; getWidgetSpan binds the widget id to the
     * placeholder.
     */
    private static final String sWhereAppWidget = "appWidgetId=?";

    /**
     * Set by buildCursor from the parsed filters and the final query it built.
     */
    private int mQueryMode = 0;
    private int mTagId = -1;
    private String mWhere = null;
    private String mSort = null;
    private Uri mUri = null;

    private WidgetDataHolder mData = null;
    private int mOrientation = Configuration.ORIENTATION_PORTRAIT;

    /**
     * Defaults used when getWidgetSpan finds no launcher row; with spanX 2 the options button is
     * hidden in portrait.
     */
    private int mWidgetSpanX = 2;
    private int mWidgetSpanY = 2;

    /**
     * Read by index in getWidgetSpan, so spanX must stay first and spanY second.
     */
    private static final String sSpanProjection[] = new String[] {
        "spanX", "spanY"
    };

    /**
     * Renames a widget whose stored name equals one of the listed app names upper-cased in the
     * current configuration, storing the current app name upper-cased and keeping both filters.
     * The match is exact and case-sensitive, so any other stored name is left as it is.
     */
    public void onConfigurationLocaleChanged(Context context, int appWidgetId) {
        // need to check if its still the old name
        int[] oldNames = new int[]{
                R.string.app_name_EN, 
                R.string.app_name_EN_GB,
                R.string.app_name_DE,
                R.string.app_name_FR,
                R.string.app_name_ES,
                R.string.app_name_ES_US,
                R.string.app_name_IT,
                R.string.app_name_PT_BR,
                R.string.app_name_PT_rBR, 
                R.string.app_name_PT_PT,
                R.string.app_name_NL_NL
        };
        // Null means no stored row; nothing is written then.
        WidgetDataHolder data = TaskWidgetPreferenceActivity.queryWidgetData(context, appWidgetId);
        if(data != null) {
            String oldName = data.mWidgetName;
            for(int id : oldNames) {
                String id_old = context.getString(id).toUpperCase();
                // The loop does not stop after a match, so a name matching several ids is written
                // again with the same new value.
                if (oldName.compareTo(id_old) == 0) {
                    String id_new = context.getString(R.string.app_name).toUpperCase(); 
                    WidgetDataHolder newData = new WidgetDataHolder();
                    newData.mTagsFilter = data.mTagsFilter;
                    newData.mTaskFilter = data.mTaskFilter;
                    newData.mWidgetName = id_new;

                    TaskWidgetPreferenceActivity.updateWidgetData(context, appWidgetId, newData);
                }
            }
        }
    }
    
    /**
     * Updates each of the given widgets.
     */
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds)
    {      
        super.onUpdate(context, appWidgetManager, appWidgetIds);     
   
        final int N = appWidgetIds.length;
        Log.d(TAG, "appWidgetIds.size"+N);        
        for (int i=0; i<N; i++) {
            int appWidgetId = appWidgetIds[i];
            Log.d(TAG, "onUpdate: update Widget ID = :"+appWidgetId);
            performUpdate(context, appWidgetId);
        }
    }

    @Override
    public void onEnabled(Context context) {
        Log.v(TAG, "TaskWidgetProvider:onEnabled");
        super.onEnabled(context);
    }

    @Override
    public void onDisabled(Context context) {
        Log.v(TAG, "TaskWidgetProvider:onDisabled");
        super.onDisabled(context);
        // Reached when no widget of this provider remains, so all stored widget settings are wiped
        // and the refresh service is stopped.
        TaskWidgetPreferenceActivity.clearWidgetData(context);
        
        // Service shutdown
        Intent updateIntent = new Intent(context, TaskWidgetService.class);
        context.stopService(updateIntent);
        
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        Log.v(TAG, "TaskWidgetProvider:onDeleted");
        super.onDeleted(context, appWidgetIds);
        final int N = appWidgetIds.length;
        for (int i=0; i<N; i++) {
            int appWidgetId = appWidgetIds[i];
            // Removes each deleted widget's stored name and filters so no rows outlive their
            // widget.
            TaskWidgetPreferenceActivity.deleteWidgetData(context, appWidgetId);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        
        Log.d(TAG, "onReceive");  
        // Refresh broadcast sent by TaskWidgetService; with extras only the widget named by
        // APPWIDGETID is rendered, otherwise every widget bound to this provider is.
        if ("com.android.motorola.tasks.APPWIDGET_UPDATE".equals(action)) {
            
            final AppWidgetManager mgr = AppWidgetManager.getInstance(context);
            Bundle extras = intent.getExtras();
            if (extras != null) {
                int appWidgetId = extras.getInt(APPWIDGETID, AppWidgetManager.INVALID_APPWIDGET_ID);
                Log.d(TAG, "onReceive ACTION_TASKS_APPWIDGET_UPDATE: single widget: AppWidgetID="+appWidgetId);            
                performUpdate(context, appWidgetId);
            }
            else {
                ComponentName cn = new ComponentName(THIS_APPWIDGET, getClass().getCanonicalName());
                int[] appWidgetIds = mgr.getAppWidgetIds(cn);
                int numWidgets = appWidgetIds.length;
                Log.d(TAG, "onReceive ACTION_TASKS_APPWIDGET_UPDATE: numWidgets:" + numWidgets);
                for (int appWidgetId : appWidgetIds) {                    
                    Log.d(TAG, "onReceive ACTION_TASKS_APPWIDGET_UPDATE_ALL: update mulitwidget: Widget ID = :"+appWidgetId);
                    performUpdate(context, appWidgetId);
                }
            }
        } else if ("com.motorola.blur.home.ACTION_SET_WIDGET_SIZE".equals(action)) {            
            Bundle extras = intent.getExtras();
            if (extras != null) {
                int appWidgetId = extras.getInt(sExtraAppWidgetId);
                performUpdate(context, appWidgetId);
            }
            
        } else if ("com.motorola.blur.home.ACTION_WIDGET_LOCALE_CHANGED".equals(action)) {
            final AppWidgetManager mgr = AppWidgetManager.getInstance(context);
            ComponentName cn = new ComponentName(THIS_APPWIDGET, getClass().getCanonicalName());
            int[] appWidgetIds = mgr.getAppWidgetIds(cn);
            int numWidgets = appWidgetIds.length;
            Log.d(TAG, "onReceive ACTION_WIDGET_LOCALE_CHANGED: numWidgets:" + numWidgets);
            for (int appWidgetId : appWidgetIds) {                    
                Log.d(TAG, "onReceive ACTION_TASKS_APPWIDGET_UPDATE_ALL: update mulitwidget: Widget ID = :"+appWidgetId);
                // update the widget name according to the new locale
                onConfigurationLocaleChanged(context, appWidgetId);
                // update the content
                performUpdate(context, appWidgetId);
            }
        }
        // AppWidgetProvider's own dispatch turns the standard widget actions into onUpdate,
        // onDeleted, onEnabled and onDisabled; the custom actions above are only handled here.
        super.onReceive(context, intent);
    }

    /**
     * Returns {spanX, spanY} from the first matching launcher favorites row, or null when the
     * query gives no cursor, no row, or reading throws; the finally block closes the cursor even
     * on the early return.
     */
    private int[] getWidgetSpan(Context context, int widgetId) {
        Cursor c = context.getContentResolver().query(
                LauncherSettings.Favorites.CONTENT_URI_NO_NOTIFICATION,
                sSpanProjection,
                sWhereAppWidget, new String[] { Integer.toString(widgetId) }, null);
        
        if (c != null) {
            try {
                if (c.moveToFirst()) {
                    int spanX = c.getInt(0);
                    int spanY = c.getInt(1);
                    return new int[] { spanX, spanY };
                }
            } catch (Exception e) {
                Log.d(TAG, e.toString());
            } finally {
                c.close();
            }
        }
        Log.d(TAG, "Widget span not found for id=" + Integer.toString(widgetId));
        return null;
    }

    private void performUpdate(Context context, int appWidgetId)
    {
        Log.d(TAG, "performUpdate : " + appWidgetId);

        RemoteViews updateViews = new RemoteViews(context.getPackageName(), R.layout.widgetlistview);
                
        // Without stored settings the widget's row is deleted and in-memory defaults are used: the
        // upper-cased app name, task filter "0" and tag filter "-1", i.e. every incomplete task
        // across all tags. These defaults are not saved.
        mData = TaskWidgetPreferenceActivity.queryWidgetData(context, appWidgetId);
        if (mData == null) {
            Log.e(TAG, "Failed to load Task data with id of " + appWidgetId);
            TaskWidgetPreferenceActivity.deleteWidgetData(context, appWidgetId);
            mData = new WidgetDataHolder();
            mData.mWidgetName = context.getString(R.string.app_name).toUpperCase();
            mData.mTaskFilter = DEFAULT_TASK_FILTER;
            mData.mTagsFilter = DEFAULT_TAG_FILTER;
        }

        // check if we have data and adapt the view accordingly
        Cursor cursor = buildCursor(context);
        // A null or empty cursor shows the no-task view, whose click handler set in buildHeader
        // opens the dashboard.
        if (cursor != null && cursor.getCount() != 0) {
            Log.d(TAG, "Records number:" + cursor.getCount());
            updateViews.setViewVisibility(R.id.task_list_widget_view, View.VISIBLE);
            updateViews.setViewVisibility(R.id.no_task_view, View.GONE);
        } else {
            Log.d(TAG, "No data");
            updateViews.setViewVisibility(R.id.task_list_widget_view, View.GONE);
            updateViews.setViewVisibility(R.id.no_task_view, View.VISIBLE);
        }

        mOrientation = context.getResources().getConfiguration().orientation;
        int[] span = getWidgetSpan(context, appWidgetId);
        
        Log.d(TAG, "get the span from the appwidgetis is "+Integer.toString(appWidgetId));
        if (span != null) {
            Log.d(TAG, "the span is not null");
            mWidgetSpanX = span[0];
            mWidgetSpanY = span[1];
			Log.d(TAG, "spanX: " + mWidgetSpanX);
        	Log.d(TAG, "spanX: " + mWidgetSpanY);
        }
        
        // In portrait a span under 3 columns hides the options button and 3 or more shows it, e.g.
        // spanX 2 hides it and spanX 4 shows it; in landscape neither branch runs and the layout's
        // own visibility applies.
        if (mOrientation == Configuration.ORIENTATION_PORTRAIT && mWidgetSpanX < 3){
            Log.d(TAG, "spanx small 2");
        	updateViews.setViewVisibility(R.id.buttonWidgetOptions, View.GONE);
        	updateViews.setViewVisibility(R.id.buttonWidgetOptions, View.GONE);
        }
        else if(mOrientation == Configuration.ORIENTATION_PORTRAIT && mWidgetSpanX >= 3){
        	Log.d(TAG, "spanx large 2");
        	updateViews.setViewVisibility(R.id.buttonWidgetOptions, View.VISIBLE);
        	updateViews.setViewVisibility(R.id.buttonWidgetOptions, View.VISIBLE);
        }
        // Task list view
        // build the view layout
        // ID list
        final int viewIDlists[] = {
                R.id.tasks_list_widget_details_icon_priority,
                // star
                R.id.tasks_list_widget_details_icon_started,
                // reminder
                R.id.tasks_list_widget_details_icon_reminder,
                R.id.tasks_list_widget_descriptions_data1, // title
                R.id.tasks_list_widget_descriptions_data2, // tag
                R.id.tasks_list_widget_descriptions_data3  // due date
                };
                
        // ICON ID list
        final int imgIDlists[] = {
               50463178,
               50463179,
        };
        // String ID list
        final int stringIDlists[] = {
                R.string.untagged,  // get untagged id
                R.string.due_on // get due on:
                };

        // set data to the view objects
        ArrayList<TaskWidgetItemData> mListData = initListData(context, cursor);

        // build the adapter
        TasksListAdapter widgetAdapter = new TasksListAdapter(mListData,
                R.layout.widgetlistitemview,
                viewIDlists, imgIDlists, stringIDlists, 
                Tasks.Events.CONTENT_URI);
        // Put in our custom multiitem adapter and initialize the object
        widgetAdapter.setRemoteAdapter(context, updateViews, R.id.task_list_widget_view);

        // Closed only after initListData has copied every row; the cursor can be null when the
        // provider returns none.
        if (cursor != null) {
            cursor.close();
        }

        // header click handlers
        updateViews = buildHeader(context, updateViews, appWidgetId);

        // Either the stored name or the default set above when no settings were found.
        String title = mData.mWidgetName;
        updateViews.setTextViewText(R.id.titlebar_Details, title);

        AppWidgetManager gm = AppWidgetManager.getInstance(context);
        // App Widget update our widget
        gm.updateAppWidget(appWidgetId, updateViews);

        // Service start command
        Intent updateIntent = new Intent(context, TaskWidgetService.class);
        // Started on every update; the service only sets up its observers on the first start, so
        // repeated starts do not add observers.
        context.startService(updateIntent);
    }

	/**
	 * Parses the stored filters, falling back to mode 0 and tag -1 when a value is not an integer,
	 * then picks the URI and builds where and sort for the mode. Tag -1 queries CONTENT_URI; any
	 * other tag queries TAGGED_CONTENT_URI with a tag_id clause. The caller owns and must close
	 * the returned cursor.
	 */
	private Cursor buildCursor(Context context) {
        Cursor cursor = null;
        long nowday = 0;
        final String strWhereCompleted = "is_completed" + " != 1";
        String queryMode
          = mData.mTaskFilter;
        String queryTag
          = mData.mTagsFilter;

        Log.d(TAG, "queryMode = "+queryMode+"  queryTag = "+queryTag);
        try
        {            
          mQueryMode = Integer.parseInt(queryMode);      
        }
        catch(Exception e)
        {
          mQueryMode = 0;
        }
    
        try
        {            
          mTagId = Integer.parseInt(queryTag);      
        }
        catch(Exception e)
        {
          mTagId = -1;
        }
        Uri uri = null;
        if (mTagId == -1) uri = Tasks.Events.CONTENT_URI;
        else uri = Tasks.Events.TAGGED_CONTENT_URI;

        String sort = null;
        String where = null;
        // Day index of now after adding the offset, by integer division. With offset 0, 90,000,000
        // ms gives 1 since a day is 86,400,000 ms. The same formula is applied in SQL to utc_end,
        // so overdue means an earlier day index and today means an equal one.
        nowday = (System.currentTimeMillis() + Tasks.Events.OFFSET_TIME_IN_MILLSECONDS) / DateUtils.DAY_IN_MILLIS;
        // Mode 0 lists incomplete tasks by due time then priority, 1 overdue incomplete tasks, 2
        // incomplete tasks due today, 3 starred incomplete tasks, 4 incomplete tasks by priority
        // then due time, and any other value incomplete tasks in the provider's order.
        switch (mQueryMode) {
        case 0: // all tasks
            where = strWhereCompleted;
            // When utc_end holds integer milliseconds, dividing by 60000 compares due times per
            // minute, so tasks due in the same minute are ordered by priority.
            sort = "utc_end / 60000,priority";
            break;
        case 1: // overdue tasks
            where = "is_completed" + " = 0 and (" +
                                "utc_end" + "+" + Tasks.Events.OFFSET_TIME_IN_MILLSECONDS + ")/" +
                         DateUtils.DAY_IN_MILLIS +
                         " < " + nowday;
            sort = "utc_end / 60000,priority";
            break;
        case 2: // today's tasks
        	where = "(" + "utc_end" + "+" + Tasks.Events.OFFSET_TIME_IN_MILLSECONDS + ")/" +
            DateUtils.DAY_IN_MILLIS + " = " + nowday;
            where = where + " and " + strWhereCompleted;
            sort = "is_completed , utc_end / 60000 , priority";
            break;
        case 3: // starred tasks
            where = "starred" + " = 1";
            where = where + " and " + strWhereCompleted;
            sort = "utc_end / 60000,priority";
            break;
        case 4: // by priority
            where = strWhereCompleted;
            sort = "priority,utc_end / 60000";
            break;

        default:
            where = strWhereCompleted;
            sort = null;
            break;
        }

        if (mTagId == -1)
        {
          cursor =
              context.getContentResolver().query(uri, EVENT_PROJECTION, where, null, sort);
        }
        else
        {
          // The tag condition is ANDed in front, e.g. tag 5 with mode 3 gives tag_id=5 AND starred
          // = 1 and is_completed != 1 against TAGGED_CONTENT_URI.
          if (TextUtils.isEmpty(where)) where = "tag_id"+"=" + mTagId;
          else where = "tag_id"+"=" + mTagId + " AND " + where;
          Log.i(TAG, "sort:" + sort + "where :" + where);
          cursor =
              context.getContentResolver().query(uri, EVENT_PROJECTION, where, null, sort);
        }

        //record query condition
        mWhere = where;
        mSort = sort;
        mUri = uri;
        return cursor;
    }

    /**
     * Sets the click handlers of the widget header and the empty view.
     *
     * @param context
     * @param view
     * @param appWidgetId
     * @return the given views
    */
    private RemoteViews buildHeader(Context context, RemoteViews view, int appWidgetId) {
        //Add intent to Dashboard
        Intent intent = new Intent("com.android.motorola.tasks.TASK_DASHBOARD");
        // Every widget gets the same dashboard intent with request code 0, so they share one
        // PendingIntent.
        PendingIntent activityPendingIntent = PendingIntent.getActivity(context, 0, intent, 0);
        view.setOnClickPendingIntent(R.id.titlebar_area, activityPendingIntent);
        view.setOnClickPendingIntent(R.id.titlebar_leftIcon, activityPendingIntent);
        // open tasks when clicking the widget while there is no data
        view.setOnClickPendingIntent(R.id.no_task_view, activityPendingIntent);

        final Uri data = ChipWidgetProvider.getWidgetUri(THIS_APPWIDGET, appWidgetId);
        // The per-widget URI as data makes the options intents differ under Intent.filterEquals,
        // so each widget gets its own PendingIntent even though the request code is 0.
        intent = new Intent(ACTION_CALENDAR_DISPLAY_WIDGET_OPTIONS, data);
        activityPendingIntent = PendingIntent.getActivity(context, 0, intent, 0);
        view.setOnClickPendingIntent(R.id.imageButtonWidgetOptions, activityPendingIntent);
        return view;
    }

    // build list data
    private ArrayList<TaskWidgetItemData> initListData(Context context, Cursor cursor) {
        Log.d(TAG, "initListData");

        ArrayList<TaskWidgetItemData> mListData = new ArrayList<TaskWidgetItemData>();
    
        if (cursor == null) {
            Log.d(TAG, "no data retrieved from db");
            return mListData;
        }
    
        if (cursor.getCount() == 0) {
            Log.d(TAG, "0 data retrieved from db");
            return mListData;
        }
        
        TaskWidgetItemData itemData;
        while (cursor.moveToNext())
        {
            itemData = new TaskWidgetItemData();
            itemData.mID=cursor.getInt(EVENT_ID_INDEX);
            itemData.mTitle=cursor.getString(EVENT_TITLE_INDEX);//title

            itemData.mDueDate=cursor.getLong(EVENT_DTEND_INDEX);

            itemData.mStarred = cursor.getInt(EVENT_STARRED_INDEX);
            itemData.mPriority = cursor.getInt(EVENT_PRIORITY_INDEX);
            itemData.mRemindStatus = cursor.getInt(EVENT_REMINDER_INDEX);

            itemData.mTagName = getTagStringsByEventID(context, itemData.mID);
            itemData.mIsComplete = cursor.getInt(EVENT_COMPLETE_INDEX);
            
            // overdue when the due day is before today
            if( (itemData.mDueDate+Tasks.Events.OFFSET_TIME_IN_MILLSECONDS) / DateUtils.DAY_IN_MILLIS  <
                (System.currentTimeMillis()+Tasks.Events.OFFSET_TIME_IN_MILLSECONDS) / DateUtils.DAY_IN_MILLIS)
            {
                itemData.mIsOverDue=1;
            }
            else
            {
                itemData.mIsOverDue=0;
            }
            Log.i(TAG, "ID = "+itemData.mID+"Tag = "+itemData.mTagName);
            mListData.add(itemData);
        }
        return mListData;
    }
    /**
     * Joins the event's tag names with ", " in cursor order, e.g. Work and Home give "Work, Home".
     * Returns null when the event has no associations, and the untagged label alone as soon as a
     * row has the untagged flag set to 1, discarding names gathered before it.
     */
    private String getTagStringsByEventID(Context context, int eventID) {
        
        String where = "event_id" +" = " + eventID;
        String ret = "";
        String devide = null;
        Cursor c = context.getContentResolver().query(
                Tasks.Associations.CONTENT_URI, 
                ASSOCIATION_PROJECTION,
                where, null, null);
        
        // no tags for this event
        if (c.getCount() == 0)
        {
            Log.i(TAG, "No Tags");
            ret = null;
            c.close();
            return ret;
        }
        
        while (c.moveToNext()) {
            // The separator goes before every name after the first, so the result has no trailing
            // comma.
            if (devide != null) ret += devide;
            if(c.getInt(1) == 1){
                ret = context.getString(R.string.untagged);
                break;
            }
            ret += c.getString(0);
            if (devide == null) devide = ", ";
        }
        c.close();
        
        return ret;
    }
}
