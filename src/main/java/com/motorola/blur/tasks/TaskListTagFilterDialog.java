/*
 * Full-screen dialog that shows the task tags as a grid so the user can pick one to filter by.
 * onCreate lays out and sizes the window, then initTagGridFilterAdapter calls getTagInfo to
 * rebuild mTags from the tags provider. It turns each TagInfo into an EventViewFilter, with an
 * "all tags" entry with id -1 always first. Tapping a cell sends that filter's id and name to the
 * owning context, which must implement OnTaskListUpdate, and cancels the dialog. A touch-down that
 * reaches the dialog itself also cancels it.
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
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.motorola.blur.tasks.provider.Tasks;

import java.util.ArrayList;

public class TaskListTagFilterDialog extends Dialog {

    private final static String TAG = "TaskListTagFilterDialog";

    Context mContext = null;

    private GridView mGridBoard = null;

    private EventViewFilterAdapter mFilterAdapter = null;

    /**
     * Cleared and rebuilt on each getTagInfo call, with the all-tags placeholder at index 0.
     */
    private ArrayList<TagInfo> mTags = new ArrayList<TagInfo>();

    /**
     * Compared against display names, not ids, to decide which cell to highlight. A null value
     * highlights nothing.
     */
    private String mCurrentTag = null;

    private class TagInfo {
        int id;
        String name;
        boolean is_untagged;

        public String toString() {
            return name;
        }

        /**
         * Untagged entries ignore the stored name and use the localized untagged label.
         */
        TagInfo(int pid, String pname, boolean pis_untagged) {
            if (pis_untagged) {
                name = mContext.getString(R.string.untagged);
            } else {
                name = pname;
            }
            id = pid;
            is_untagged = pis_untagged;
        }
    }

    /**
     * The context is later cast to OnTaskListUpdate, so passing one that does not implement it
     * throws ClassCastException on the first tap.
     */
    public TaskListTagFilterDialog(Context context, String currentTag) {
        super(context, R.style.Theme_TagSelectSearchSource);
        mContext = context;
        mCurrentTag = currentTag;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The content view must be set before any findViewById below, or those lookups find
        // nothing.
        setContentView(R.layout.tasklisttaggridpanel);

        RelativeLayout tagsArrowIconPanel = (RelativeLayout) findViewById(R.id.tagArrowIconPanel);
        ViewGroup.MarginLayoutParams mlp = new ViewGroup.MarginLayoutParams(android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
                                                                            android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
        int topMargin = mContext.getResources().getDimensionPixelSize(R.dimen.arrow_icon_top_margin_tagbar);
        int leftMargin = mContext.getResources().getDimensionPixelSize(R.dimen.arrow_icon_left_margin_tagbar);
        int bottomMargin = mContext.getResources().getDimensionPixelSize(R.dimen.arrow_icon_bottom_margin_tagbar);
        // The arrow panel is pinned to the top-left using dimension resources, with a right margin
        // of 0.
        mlp.setMargins(leftMargin, topMargin, 0, bottomMargin); // Positioning imageview
        RelativeLayout.LayoutParams rp = new RelativeLayout.LayoutParams(mlp);
        rp.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
        rp.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
        tagsArrowIconPanel.setLayoutParams(rp);

        int topPadding,bottomPadding;
        LinearLayout selectionFrame = (LinearLayout)findViewById(R.id.tag_selection_frame);
        topPadding = mContext.getResources().getDimensionPixelSize(R.dimen.dialog_selection_frame_top_padding); 
        bottomPadding = mContext.getResources().getDimensionPixelSize(R.dimen.dialog_selection_frame_bottom_padding); 
        selectionFrame.setPadding(0, topPadding, 0, bottomPadding); 

        // Make the dialog window fill the screen
        Window window = getWindow();
        WindowManager.LayoutParams windowparams = window.getAttributes();
        windowparams.width = WindowManager.LayoutParams.MATCH_PARENT;
        windowparams.height = WindowManager.LayoutParams.MATCH_PARENT;
        // FLAG_ALT_FOCUSABLE_IM is ORed into the existing flags rather than replacing them.
        windowparams.flags |= WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM;
        window.setAttributes(windowparams);

        Log.d(TAG, "onCreate()");
        mGridBoard = (GridView) findViewById(R.id.corpus_grid);
        // Any item click listener is removed while the adapter is filled, and the real one is
        // attached only after the filling is done.
        mGridBoard.setOnItemClickListener(null);

        mFilterAdapter = new EventViewFilterAdapter(mContext);
        mGridBoard.setAdapter(mFilterAdapter);
        initTagGridFilterAdapter();
        mGridBoard.setOnItemClickListener(mGridViewListender);
        mGridBoard.setFocusableInTouchMode(true);


    }

    private void getTagInfo() {
        // is_untagged sorts ascending, so ordinary tags (0) come before untagged ones (1), and
        // each group is ordered by name.
        String sort = "is_untagged, name";
        String[] projection = new String[] {"_id", "name", "is_untagged"};

        mTags.clear();
        int is_untagged = 0;
        // The placeholder has id -1 and counts as not untagged, because 0 == 1 is false.
        mTags.add(new TagInfo(-1, mContext.getString(R.string.all_tags), (is_untagged == 1)));
        Cursor
        cursor = mContext.getContentResolver().query(Tasks.Tags.CONTENT_URI, projection,
                        "account_id =99", null, sort);
        // A null or empty cursor leaves just the placeholder in the list.
        if (null != cursor && cursor.getCount() > 0) {
            while (cursor.moveToNext()) {
                int id = cursor.getInt(0);
                String name = cursor.getString(1);
                is_untagged = cursor.getInt(2);
                mTags.add(new TagInfo(id, name, (is_untagged == 1)));
            }
        }

        if (null != cursor) {
            cursor.close();
        }
        return;
    }

    private void initTagGridFilterAdapter() {
        EventViewFilter eventFilter;
        // Change notification is turned off before the clear and the adds.
        mFilterAdapter.setNotifyOnChange(false);
        mFilterAdapter.clear();

        getTagInfo();
        
        TagInfo[] tags = new TagInfo[mTags.size()];
        mTags.toArray(tags);
        int len = tags.length;
        
        for (int i = 0; i < len; i++) {
            
            // An id of -1 marks the placeholder, which gets the all-tags icon and label in place
            // of the TagInfo's own.
            if(tags[i].id == -1){
                eventFilter = new EventViewFilter(-1, mContext.getString(R.string.all_tags), 
                                R.drawable.ic_control_all_tags);
            } else if (tags[i].is_untagged) {
                eventFilter = new EventViewFilter(tags[i].id, tags[i].name, R.drawable.ic_control_untagged);
            } else {
                eventFilter = new EventViewFilter(tags[i].id, tags[i].name, R.drawable.ic_control_tag);
            }
            // Matching by name highlights every entry whose label equals mCurrentTag. An untagged
            // entry matches only the localized untagged label.
            if (tags[i].name.equals(mCurrentTag)) {
                eventFilter.setHighLight(true);
            }
            mFilterAdapter.add(eventFilter);
        }

    }

    private AdapterView.OnItemClickListener mGridViewListender = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            @SuppressWarnings("unchecked")
            EventViewFilterAdapter adapter = (EventViewFilterAdapter) parent.getAdapter();
            EventViewFilter edata = adapter.getItem(position);
            ((OnTaskListUpdate)mContext).setTagInfo(edata.getFilterID(), edata.getStringName());
            cancel();
        }

    };

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Dialog receives only the touches its views do not consume, such as taps outside the
        // grid. A touch-down there closes the dialog and is reported as handled.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            cancel();
            return true;
        }
        return false;
    }
}
