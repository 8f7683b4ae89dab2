/*
 * Shows a full-screen panel with a grid of task filters and a toggle for completed tasks, and
 * reports each choice to the hosting context through OnTaskListUpdate. onCreate lays out the
 * panel, fills the grid through initGridFilterAdapter and wires up the listeners. Picking a filter
 * passes its id to setMode and cancels the dialog, while flipping the toggle passes its state to
 * setComplete and leaves the dialog open. The overdue and due-today filters carry count cursors
 * from the task provider, and onStop closes every filter once the dialog stops.
 */
package com.motorola.blur.tasks;

import android.app.Dialog;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ToggleButton;

import com.motorola.blur.tasks.provider.Tasks;

/**
 * Dialog showing a grid of task list filters and a toggle for completed tasks.
 */
public class TaskListFilterDialog extends Dialog {
    private static final String TAG = "TaskListFilterDialog";
	/**
	 * The context must implement OnTaskListUpdate, since both listeners cast it to that type.
	 */
	Context mContext = null;
	
    private GridView mGridBoard = null;
    private EventViewFilterAdapter mFilterAdapter = null;
    /**
     * Initial state of the toggle, updated each time the user flips it.
     */
    private boolean mIsCompleted = false;
    private ToggleButton mToggleButton = null;
    /**
     * Mode the list currently shows; the filter with the same id is highlighted.
     */
    private int mQueryMode =0;
    
    /**
     * Each grid entry's filter id is passed on as the mode number, the same numbering that
     * TaskListAdapter switches on.
     */
    private AdapterView.OnItemClickListener mGridViewListender =new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
            final EventViewFilterAdapter adapter = (EventViewFilterAdapter)parent.getAdapter();
            EventViewFilter Entry = adapter.getItem(position);
            ((OnTaskListUpdate) mContext).setMode(Entry.getFilterID());
            TaskListFilterDialog.this.cancel();
        }
    };

    public TaskListFilterDialog(Context context, boolean isCompleted, int queryMode) {
        super(context,R.style.Theme_SelectSearchSource);
        mContext = context;
        mIsCompleted=isCompleted;
        mQueryMode = queryMode;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Pins the arrow icon to the panel's top-left corner with margins from dimension resources
        // and pads the grid frame. It also makes the window fill its parent and sets
        // FLAG_ALT_FOCUSABLE_IM, which changes how the window interacts with the input method.
        setContentView(R.layout.tasklistgridpanel);
        final RelativeLayout rl = (RelativeLayout) findViewById(R.id.arrowIconPanel);
        final ViewGroup.MarginLayoutParams layoutParams =
            new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
        final int iTopMargin = mContext.getResources().getDimensionPixelSize(R.dimen.arrow_icon_top_margin);
        final int iLeftMargin = mContext.getResources().getDimensionPixelSize(R.dimen.arrow_icon_Left_margin);
        final int iBottomMargin = mContext.getResources().getDimensionPixelSize(R.dimen.arrow_icon_bottom_margin);
        layoutParams.setMargins(iLeftMargin, iTopMargin, 0, iBottomMargin);
        RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(layoutParams);
        rlp.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
        rlp.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
        rl.setLayoutParams(rlp);

        final LinearLayout ll = (LinearLayout) findViewById(R.id.corpus_selection_frame);
        final int mPadding = mContext.getResources().getDimensionPixelSize(R.dimen.dialog_selection_frame_top_padding);
        final int mPaddingBottom = mContext.getResources().getDimensionPixelSize(R.dimen.dialog_selection_frame_bottom_padding);
        ll.setPadding(0, mPadding, 0, mPaddingBottom);
        final Window window = getWindow();
        WindowManager.LayoutParams lp = null;
        lp = window.getAttributes();
        lp.width = WindowManager.LayoutParams.FILL_PARENT;
        lp.height = WindowManager.LayoutParams.FILL_PARENT;
        lp.flags |= WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM;
        window.setAttributes(lp);

        Log.d(TAG, "onCreate()");
        mGridBoard = (GridView) findViewById(R.id.corpus_grid);
        // The click listener is cleared while the adapter is set and filled, and it is attached
        // only after the entries exist.
        mGridBoard.setOnItemClickListener(null);
        mFilterAdapter = new EventViewFilterAdapter(mContext);
        mGridBoard.setAdapter(mFilterAdapter);
        initGridFilterAdapter();
        
        mGridBoard.setOnItemClickListener(mGridViewListender);
        
        
        mGridBoard.setFocusableInTouchMode(true);
        
        View view=findViewById(R.id.tasks_list_toggle);
        view.setVisibility(View.VISIBLE);
        mToggleButton =(ToggleButton) findViewById(R.id.tasks_list_toggle_button);
        // The listener is attached after the initial setChecked, so restoring the passed-in state
        // does not call setComplete.
        mToggleButton.setChecked(mIsCompleted);
        mToggleButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            Log.d(TAG, "Before calling... isChecked=" + isChecked);
            mIsCompleted=isChecked;
            // Setting the same value again does not fire the listener a second time, because
            // CompoundButton notifies only on a change.
            mToggleButton.setChecked(mIsCompleted);
            ((OnTaskListUpdate) mContext).setComplete(mIsCompleted);
        }});
    }
    
    private void initGridFilterAdapter() {
        // Change notifications are turned off during the rebuild. The six ids are 0 to 4 and 6, so
        // dashboard mode 5 is not offered, and each entry is highlighted when its id equals
        // mQueryMode.
        mFilterAdapter.setNotifyOnChange(false);
        mFilterAdapter.clear();
        final int entryIds[] = { 0, 1, 2, 3, 4, 6 };

        final int entryStrings[] = { R.string.all_tasks, R.string.overdue,
                R.string.due_today, R.string.starred, R.string.by_priority,R.string.tags_label};
        final int entryDrawable[] = { R.drawable.ic_control_all_tasks, R.drawable.ic_control_overdue, R.drawable.ic_control_due_today,
                R.drawable.ic_control_starred, R.drawable.ic_control_priority, R.drawable.ic_control_tags};

        EventViewFilter filter = new EventViewFilter(entryIds[0], entryStrings[0], entryDrawable[0]);
        filter.setHighLight(mQueryMode == 0);
        mFilterAdapter.add(filter);
        
        filter =new EventViewFilter(entryIds[1], entryStrings[1], entryDrawable[1]);
        // Only the overdue and due-today entries carry a count cursor.
        filter.setCountCursor(getOverdueCountCursor());
        filter.setHighLight(mQueryMode == 1);
        mFilterAdapter.add(filter);
        
        filter =new EventViewFilter(entryIds[2], entryStrings[2], entryDrawable[2]);
        filter.setCountCursor(getDuetodayCountCursor());
        filter.setHighLight(mQueryMode == 2);
        mFilterAdapter.add(filter);
        
        filter =new EventViewFilter(entryIds[3], entryStrings[3], entryDrawable[3]);
        filter.setHighLight(mQueryMode == 3);
        mFilterAdapter.add(filter);
        
        filter = new EventViewFilter(entryIds[4], entryStrings[4], entryDrawable[4]);
        filter.setHighLight(mQueryMode == 4);
        mFilterAdapter.add(filter);
        
        filter = new EventViewFilter(entryIds[5], entryStrings[5], entryDrawable[5]);
        filter.setHighLight(mQueryMode == 6);
        mFilterAdapter.add(filter);
    }
    /**
     * Matches incomplete tasks whose due day number is before today's. The due day number is
     * computed in SQL with the same offset and 86,400,000 ms day length as the Java side, so a due
     * day of 100 with today at 101 matches.
     */
    private Cursor getOverdueCountCursor() {
        long nowday = (System.currentTimeMillis() + Tasks.Events.OFFSET_TIME_IN_MILLSECONDS)
                / (1000 * 60 * 60 * 24);
        String whereBuilder = "(utc_end+"
            + Tasks.Events.OFFSET_TIME_IN_MILLSECONDS + ")/86400000 < " + nowday;
        String tempWhereBuilder = "is_completed=0";

        Cursor count = mContext.getContentResolver().query(Tasks.Events.CONTENT_URI, null,
                whereBuilder + " AND " + tempWhereBuilder, null, null);
            return count;
    }
    
    /**
     * Works like the overdue query, but matches only incomplete tasks whose day number equals
     * today's.
     */
    private Cursor getDuetodayCountCursor() {
        long nowday = (System.currentTimeMillis() + Tasks.Events.OFFSET_TIME_IN_MILLSECONDS)
                / (1000 * 60 * 60 * 24);
        String whereBuilder = "(utc_end+"
            + Tasks.Events.OFFSET_TIME_IN_MILLSECONDS + ")/86400000 = " + nowday;
        String tempWhereBuilder = "is_completed=0";

        Cursor count = mContext.getContentResolver().query(Tasks.Events.CONTENT_URI, null,
                whereBuilder + " AND " + tempWhereBuilder, null, null);     
            return count;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Dialog receives only the touches that no view handled, so a press that reaches here
        // dismisses the panel.
        final int action = event.getAction();
        boolean retValue = false;
        if (action == MotionEvent.ACTION_DOWN) {
            // cancel the dialog when the user taps anywhere
            this.cancel();
            retValue = true;
        }
        return retValue;
    }
    
    @Override
    protected void onStop() {
        // Closes every filter in the grid, including the two that hold count cursors, when the
        // dialog stops.
        super.onStop();
        for ( int ii = 0; ii < mFilterAdapter.getCount(); ++ii ) {
                final EventViewFilter eFilter =mFilterAdapter.getItem(ii);
                eFilter.close();
        }
    }
}
