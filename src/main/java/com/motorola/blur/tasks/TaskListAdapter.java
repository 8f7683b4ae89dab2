/*
 * Binds a task cursor to list rows and places section headers over it, grouping rows by the mode
 * that the hosting context reports through TaskListMode. The constructor and changeCursor both
 * read that mode and turn the cursor's extras into a map from each section's starting row position
 * to its header data. bindView then copies each row's columns into a TaskListItemData, asks that
 * map for a header title and, on the dashboard, swaps in a "see all" row. Completion toggles
 * reported through the CheckedStatus callback sit in a local map that overrides the cursor until
 * the next cursor change or content change clears it.
 */
package com.motorola.blur.tasks;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

import com.motorola.blur.tasks.provider.Tasks;

import java.util.HashMap;

public class TaskListAdapter extends CursorAdapter implements CheckedStatus {
	private static final String TAG = "TasksListAdapter";
	/**
	 * Column positions that bindView reads, so the cursor's projection must list id, title, due
	 * time, starred, completed, reminder and priority in exactly this order.
	 */
	public static final int EVENT_ID_INDEX = 0;
    public static final int EVENT_TITLE_INDEX = 1;
    public static final int EVENT_DTEND_INDEX = 2;
    public static final int EVENT_STARRED_INDEX = 3;
    public static final int EVENT_COMPLETE_INDEX = 4;
    public static final int EVENT_REMINDER_INDEX = 5;
    public static final int EVENT_PRIORITY_INDEX = 6;
    
    protected LayoutInflater mInflater = null;
    /**
     * The context must implement TaskListMode, because it is cast to that type whenever the mode
     * is read. In tag mode it must also implement OnTaskListUpdate, because setItemCheckedStatus
     * casts it to that type.
     */
    Context mContext = null;
    
    /**
     * Grouping mode read from the context: 0 and 3 group by date, 4 by priority, 6 by tag and 5 by
     * dashboard category, while 1 and 2 show a single header with the total count.
     */
    private int mMode = 0;
    /**
     * Maps the cursor position of a section's first row to its SectionDataElement; positions with
     * no entry get no header.
     */
    private HashMap<Integer, Object> mSectionMap = new HashMap<Integer, Object>();
    // Locally toggled completion states, keyed by event id, until the list is refreshed.
    private HashMap<Integer, Object> mCheckedStatusMap = new HashMap<Integer, Object>();
    /**
     * Used only on the dashboard: maps the row position that should show a "see all" link to its
     * category key, either "overdue" or "duetoday".
     */
    private HashMap<Integer, String> mDashboardSeeAllItemMap = new HashMap<Integer, String>();
    
    // The array members contains the information that is used to display the
    // section headers.
    private class SectionDataElement {
        /**
         * Holds one section's row count, raw string value (a date, tag or category), raw priority
         * number and display title; getSectionViewTitle reads only the title.
         */
        public SectionDataElement(int count, String origstr, int origdata, String title) {
            mCount = count;
            mOrigStr = origstr;
            mOrigData = origdata;
            mTitle = title;
        }
        
        private int mCount = 0;
        private String mOrigStr = null;
        private int mOrigData = 0;
        private String mTitle = null;
    }
    
    /**
     * Builds the section map from the first cursor right away, so the first bind already finds
     * headers. The cursor must not be null, since its extras are read.
     */
    public TaskListAdapter(Context context, Cursor cursor) {
        super(context, cursor);
        mInflater = (LayoutInflater) context.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        mContext = context;
        mMode = ((TaskListMode)mContext).getMode();
        
        initSectionArrayFromCursor(cursor);
    }
    /**
     * Opens TaskListActivity with START_QUERY_MODE set to the stored mode, which is 1 for overdue
     * or 2 for due today as chosen in drawSeeAllItem. This mMode shadows the adapter's own field.
     */
    private class SeeAllItemClickListener implements View.OnClickListener {
        private int mMode;
        public SeeAllItemClickListener (int mode) {
            mMode = mode;
        }
        
        @Override
        public void onClick(View v) {
        	Intent newActivity = new Intent(Intent.ACTION_VIEW);
            newActivity.setClassName(mContext, TaskListActivity.class.getName());
            newActivity.putExtra("START_QUERY_MODE", mMode);
        	mContext.startActivity(newActivity);
        }        
    }

    @Override
	public void changeCursor(Cursor cursor) {
    	// The mode is read again and both local maps are emptied, because row positions and
    	// toggles from the old cursor do not apply to the new one. The sections are rebuilt before
    	// super.changeCursor, so the new map is in place when the list rebinds.
    	mMode = ((TaskListMode)mContext).getMode();
    	
    	mCheckedStatusMap.clear();   
        mDashboardSeeAllItemMap.clear();
        initSectionArrayFromCursor(cursor);
		super.changeCursor(cursor);
	}


	/**
	 * Walks the paired value and count arrays from the cursor's extras. Each section is placed at
	 * the running row position pos, and pos then advances by that section's row count; for
	 * example, date counts {3, 2} give headers at positions 0 and 3. A cursor without extras
	 * leaves the map empty, and so do arrays that are missing, null or of unequal length, which
	 * also log an error.
	 */
	private void initSectionArrayFromCursor(Cursor cursor) {
    	mSectionMap.clear();
        int pos = 0;
        String sectTitle = null;
        Bundle extras = cursor.getExtras();
        
        if (extras != null) {
	        String[] sectarray_date = null;
	        String sec = null;
	        int[] sectarray = null;
        	switch (mMode) {
        	
        	// all tasks / starred: sections by date
        	case 0:
        	case 3:
	        	if (extras.containsKey("DATE_VALUE_SPEC")) {
	        		sectarray_date = extras.getStringArray("DATE_VALUE_SPEC");
	        		sectarray = extras.getIntArray("DATE_COUNT_SPEC");
	        		if (sectarray_date != null && sectarray != null
	                        && sectarray_date.length == sectarray.length) {
	                    for (int i = 0; i < sectarray_date.length; ++i) {
	                        // The no-date marker value is shown with the no-date label instead of
	                        // the raw string.
	                        if (sectarray_date[i].equals("1970-01-01")) {
	                            sectTitle = mContext.getString(R.string.no_date) + " (" +
	                                            sectarray[i] + ")";
	                        } else {
	                            sectTitle = sectarray_date[i];
	                            sectTitle += (" (" + sectarray[i] + ")");
	                        }

	                        // Construct the array element
	                        SectionDataElement data =
	                                new SectionDataElement(sectarray[i], sectarray_date[i],
	                                                        0, sectTitle);
	                        mSectionMap.put(new Integer(pos), data);
	                        pos += sectarray[i];
	                    }
	                } 
	        		else {
	                    Log.e(TAG, "Invalid sectionarray for date list");
	                }
	        	}
        		break;
	        	
        	// sections by priority
        	case 4:
	        	if (extras.containsKey("PRIORITY_VALUE_SPEC")) {
	        		int[] priorities = extras.getIntArray("PRIORITY_VALUE_SPEC");
	                sectarray = extras.getIntArray("PRIORITY_COUNT_SPEC");
	                if (priorities != null && sectarray != null
	                        && priorities.length == sectarray.length) {
	                    for (int i = 0; i < priorities.length; ++i) {
	                        switch (priorities[i]) {
	                        case 1:
	                            sectTitle = mContext.getString(R.string.priority_high);
	                            break;
	                        case 3:
	                            sectTitle = mContext.getString(R.string.priority_normal);
	                            break;
	                        case 5:
	                            sectTitle = mContext.getString(R.string.priority_low);
	                            break;
	                        default:
	                            sectTitle = null;
	                            break;
	                        }

	                        // An unknown priority value ends the loop, so that section and every
	                        // later one get no header.
	                        if (sectTitle == null) break;
	                        
	                        sectTitle += (" (" + sectarray[i] + ")");
	                        // Construct the array element
	                        SectionDataElement data =
	                                new SectionDataElement(sectarray[i], null, priorities[i],
	                                        sectTitle);
	                        mSectionMap.put(new Integer(pos), data);
	                        pos += sectarray[i];
	                    }
	                } else {
	                    Log.e(TAG, "Invalid sectionarray for priority list");
	                }
				}
        		break;
        	
        	// sections by tag
        	case 6:
	        	if (extras.containsKey("TAG_VALUE_SPEC")) {
	        		sectarray_date = extras.getStringArray("TAG_VALUE_SPEC");
	        		sectarray = extras.getIntArray("TAG_COUNT_SPEC");
	        		if (sectarray_date != null && sectarray != null
	                        && sectarray_date.length == sectarray.length) {
	                    for (int i = 0; i < sectarray_date.length; ++i) {
	                        // A null tag value stands for the untagged section.
	                        if (sectarray_date[i] == null){
	                            sectTitle = mContext.getString(R.string.untagged);
	                        } else {
	                            sectTitle = sectarray_date[i];
	                        }
	                        sectTitle += (" (" + sectarray[i] + ")");

	                        // Construct the array element
	                        SectionDataElement data =
	                                new SectionDataElement(sectarray[i], sectarray_date[i],
	                                                        0, sectTitle);
	                        mSectionMap.put(new Integer(pos), data);
	                        pos += sectarray[i];
	                    }
	                } 
	        		else {
	                    Log.e(TAG, "Invalid sectionarray for priority list");
	                }
	        	}
        		break;
        		
        	// overdue / due today: single section, no section array
        	case 1:
        	case 2:
        		break;
        	// dashboard: sections by category
        	case 5:	
	        	mDashboardSeeAllItemMap.clear();
	        	if (extras.containsKey("CATEGORY_VALUE_SPEC")) {
	        		sectarray_date = extras.getStringArray("CATEGORY_VALUE_SPEC");
	        		sectarray = extras.getIntArray("CATEGORY_COUNT_SPEC");
	        		if (sectarray_date != null && sectarray != null
	                        && sectarray_date.length == sectarray.length) {
	                    for (int i = 0; i < sectarray_date.length; ++i) {
	                    	sec = sectarray_date[i];
	                    	if (sec.equals("overdue")) {
	                    		sectTitle = mContext.getString(R.string.overdue);
	                    	} 
	                    	else if (sec.equals("duetoday")) {
	                    		sectTitle = mContext.getString(R.string.due_today);
	                    	}
	                    	else if (sec.equals("upcoming")) {
	                    		sectTitle = mContext.getString(R.string.upcoming);
	                    	}
	                    	else if (sec.equals("nodate")) {
	                    		sectTitle = mContext.getString(R.string.no_date);
	                    	}
	                    	else {
	                    		sectTitle = null;
	                    	}
	                        
	                    	// An unknown category ends the loop, leaving it and every later
	                    	// category without a header.
	                    	if (sectTitle == null) break;

	                        // Construct the array element
	                        SectionDataElement data =
	                                new SectionDataElement(sectarray[i], sectarray_date[i],
	                                                        0, sectTitle);
	                        mSectionMap.put(new Integer(pos), data);
	                        // At most 6 rows for overdue and due today, the last one a "see all"
	                        // item; at most 5 for upcoming and no date (the provider's limits)
	                        if(sectarray[i]>=6){
	                        	pos+=6;
	                        	if (sec.equals("overdue")||sec.equals("duetoday")) {
	                        		mDashboardSeeAllItemMap.put(new Integer(pos-1), sec);
	                        	} else {
	                        		pos--;
	                        	}
	                    	} else {
	                    		pos += sectarray[i];
	                    	}
	                    }
	                } else {
	                    Log.e(TAG, "Invalid sectionarray for dashboard list");
	                }
	        	}
        		break;
	            
	        default:
                break;
        	}
        }
    }
    
    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
    	// Every row uses the same layout; bindView later switches between its details part and its
    	// see-all part.
    	return mInflater.inflate(R.layout.list_item, parent, false);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // A fresh TaskListItemData is filled on each bind from the fixed column indexes. The
        // adapter itself is passed as the CheckedStatus, so the row can report toggles back to
        // setItemCheckedStatus.
        TaskListItemData data = new TaskListItemData();

        data.mID = cursor.getInt(EVENT_ID_INDEX);
        data.mTitle = cursor.getString(EVENT_TITLE_INDEX);
        data.mDueDate = cursor.getLong(EVENT_DTEND_INDEX);
        data.mCheckedStatus = this;
        
        
        // A local toggle takes precedence over the cursor's completion column, so the checkbox
        // keeps its new state when the row is rebound before the cursor changes.
        Integer status = (Integer) mCheckedStatusMap.get(new Integer(data.mID));
        if (status != null) {
            data.mIsComplete = status.intValue();
        } else {
            data.mIsComplete = cursor.getInt(EVENT_COMPLETE_INDEX);
        }

        data.mStarred = cursor.getInt(EVENT_STARRED_INDEX);
        data.mPriority = cursor.getInt(EVENT_PRIORITY_INDEX);
        data.mRemindStatus = cursor.getInt(EVENT_REMINDER_INDEX);
        
        // Runs one provider query per bound row to get the task's tag names; the result is null
        // when the task has none.
        data.mTagName = getTagStringsByEventID(data.mID);

        // Get "today" and "task due date" to see if the task is overdue
        long taskduedate = (data.mDueDate + Tasks.Events.OFFSET_TIME_IN_MILLSECONDS)/(1000 * 60 *60 * 24);
        long today = (System.currentTimeMillis() + Tasks.Events.OFFSET_TIME_IN_MILLSECONDS)/(1000 * 60 *60 * 24);

        // A due date of 0, like the no-date marker, means no date and is never overdue.
        if (taskduedate < today && data.mDueDate != 0) {
            data.mIsOverDue = 1;
        } else {
            data.mIsOverDue = 0;
        }
        // The header title comes from the row's cursor position; null means this row gets no
        // header.
        data.mSectionTitle = getSectionViewTitle(view, cursor.getPosition());
        if (view instanceof TaskListItemView) {
            TaskListItemView ev = (TaskListItemView) view;
            ev.bind(data);
            
            // Views are recycled, so every bind hides the see-all part and shows the details. Only
            // a position listed in the dashboard map swaps them back.
            View seeAll = ev.findViewById(R.id.see_all_item);
            seeAll.setVisibility(View.GONE);
            View detailsView = ev.findViewById(R.id.tasks_list_details);
            detailsView.setVisibility(View.VISIBLE);
            if (mMode == 5) {
                if (true == drawSeeAllItem(ev, cursor.getPosition())) {
                    seeAll.setVisibility(View.VISIBLE);
                    detailsView.setVisibility(View.GONE);
                }
            }
        }
    }
    
    /**
     * Relies on CursorAdapter's onContentChanged requerying the cursor. This path does not go
     * through changeCursor, so the section map is not rebuilt.
     */
    public void refresh() {
        // trigger the list view to be refreshed
        onContentChanged();
    }

    @Override
    protected void onContentChanged() {
        super.onContentChanged();
        // Local toggles are dropped after the requery, so rows fall back to the cursor's
        // completion column.
        mCheckedStatusMap.clear();
    }
    
    
    
    /**
     * In the sectioned modes the title is whatever the section map holds at pos. In modes 1 and 2
     * only row 0 gets a title: the label plus the cursor's total row count, so five overdue rows
     * give the overdue label followed by " (5)". Any other mode returns null.
     */
    private String getSectionViewTitle(View view, int pos) {
    	String title = null;
    	switch (mMode) {
    	
    	case 0:
    	case 4:
    	case 6:
    	case 3:
    	case 5:
    		SectionDataElement de = (SectionDataElement) mSectionMap.get(new Integer(pos));
            if (de != null) {
                title = de.mTitle;
            }
			break;
    	
    	case 1:
    		 if (0 == pos){
 	    		int count = getCursor().getCount();
 	    		title = mContext.getString(R.string.overdue) + " (" + count
 	                    + ")";
    		 }
    		 break;
    	 case 2:
    		 if (0 == pos){
 	    		int count = getCursor().getCount();
 	    		title = mContext.getString(R.string.due_today) + " (" + count
 	                    + ")";
    		 }
    		break;
    	default:
			break;
    	}
    	
    	return title;
   }
    /**
     * Shows a "see all" item at the given position if the dashboard needs one there.
     *
     * @return whether a "see all" item was drawn
     */
    private boolean drawSeeAllItem(TaskListItemView view, int pos) {
        boolean seeAll = false;
        // Defaults to mode 1, the overdue list; only the due-today key switches it to 2.
        int itemMode = 1;
        View seeAllView = null;
        String itemKey = mDashboardSeeAllItemMap.get(pos);
        if (itemKey == null) {
            return seeAll;
        } else {
            seeAll = true;
            seeAllView = view.findViewById(R.id.see_all_item);
            TextView textView = (TextView) seeAllView.findViewById(R.id.see_all_label);

            if (itemKey.equals("duetoday")) {
                textView.setText(R.string.see_all_due_today);
                itemMode = 2;
            } else {
                textView.setText(R.string.see_all_overdue);
            }
            // A new listener is attached on each bind, because a recycled view may still hold
            // another category's link.
            seeAllView.setOnClickListener(new SeeAllItemClickListener(itemMode));
            seeAllView.setBackgroundResource(android.R.drawable.list_selector_background);
            Log.d(TAG, "add see all position:" + pos);
        }
        return seeAll;
    }
    
    /**
     * Joins the task's tag names in cursor order with ", ", so tags A and B give "A, B". A row
     * flagged is_untagged replaces everything gathered so far with the untagged label and stops
     * the loop. When there are no rows at all, the result is null rather than an empty string.
     */
    private String getTagStringsByEventID(int id) {
    	String tagNames = "";
    	String sep = null;
    	String[] columns = new String[] {
                "tag_name",
                "is_untagged",
            };
    	// The id is an int, so concatenating it into the selection adds only digits.
    	String where_sql = "event_id" + " = " + id;
    	Cursor dbCursor = mContext.getContentResolver().query(Tasks.Associations.CONTENT_URI,
                columns, where_sql, null, null);
    	
    	if (dbCursor.getCount() != 0) {
    		while (dbCursor.moveToNext()) {
    			// The separator is set after the first name, so it appears only between names.
    			if (sep != null){
                    tagNames = tagNames + sep;
                }
    			if (dbCursor.getInt(1) == 1) {
                    tagNames = mContext.getString(R.string.untagged);
                    break;
                }
    			tagNames = tagNames + dbCursor.getString(0);
    			if (sep == null) {
                    sep = new String(", ");
                }
    		}
    	} else{
            Log.i(TAG, "No Tags");
            tagNames = null;
        }
    	
    	dbCursor.close();
		return tagNames;
    }
    
    /**
     * implement checkedstatue interface
     */
    @Override
    public void setItemCheckedStatus(int id, boolean ischecked) {
        // Records the new state as 0 or 1 for the task id. A repeated call with the same state
        // leaves the map as it is.
        int ischeckedInt = 0;
        Integer status = (Integer) mCheckedStatusMap.get(new Integer(id));
        int localchecked = 0;
        if (ischecked) {
            ischeckedInt = 1;
        }
        if (status != null) {
            localchecked = status.intValue();
            if (localchecked != ischeckedInt) {
            	mCheckedStatusMap.remove(new Integer(id));
                status = new Integer(ischeckedInt);
                mCheckedStatusMap.put(new Integer(id), status);
            }
        } else {
            status = new Integer(ischeckedInt);
            mCheckedStatusMap.put(new Integer(id), status);
        }
        
        if (mMode == 6) {
            // The tag headers come from the query's count extras, which a requery keeps, so the
            // list's query is run again.
            ((OnTaskListUpdate) mContext).setMode(mMode);
            Log.e(TAG, "refresh");
        }
    }
    
}
