/*
 * Shows one task as a list row and lets the user mark it complete from the row. bind copies the
 * TaskListItemData reference into mItemData, fills the title, due-date and tag lines through
 * setupItemText, sets the checkbox and icon states, and installs a checkbox listener. When the
 * user toggles the box, the listener changes mItemData.mIsComplete, redraws the text and writes
 * the new state to the tasks provider. The view and the caller share that data object, so the
 * caller's object also shows the toggle. Every child view is found by id, so bind must run only
 * after the layout has been inflated.
 */
package com.motorola.blur.tasks;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.format.DateUtils;
import android.text.style.TextAppearanceSpan;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.motorola.blur.tasks.provider.Tasks;

public class TaskListItemView extends LinearLayout {

    private static final String TAG = "TaskListItem";

    private Context mContext = null;
    private TextView mSectionTextView = null;
    private TextView mDescriptionView1 = null;
    private TextView mDescriptionView2 = null;
    private CheckBox mCheckBoxView = null;
    private TaskListItemData mItemData = null;
    private int mEvent_id = 0;
    private boolean isFirstInitial = true;

    public TaskListItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
    }

    public TaskListItemView(Context context) {
        super(context);
        mContext = context;
    }

    /**
     * The listener is attached after setChecked, so on a first bind that call has no listener to
     * fire. If the view is bound again, the previous listener is still attached and fires, but the
     * guard inside it stops any write.
     */
    public void bind (TaskListItemData itemdata)
    {
        mItemData = itemdata;


        setupItemText();

        CheckBox cb = (CheckBox) findViewById(R.id.tasks_list_details_checkbox);
        // Only the value 1 counts as complete; every other value leaves the box unchecked.
        if(1 == mItemData.mIsComplete){
            cb.setChecked(true);
        }else{
            cb.setChecked(false);
        }

        // Priority icons are framework drawables
        ImageView priorityIcon = (ImageView) findViewById(R.id.tasks_list_details_icon_priority);
        // Only priorities 1 and 5 show an icon. INVISIBLE keeps the icon's space, so rows stay
        // aligned whatever the priority.
        if (1 == mItemData.mPriority) {
            priorityIcon.setImageResource(50463178);
            priorityIcon.setVisibility(View.VISIBLE);
        } else if (5 == mItemData.mPriority) {
            priorityIcon.setImageResource(50463179);
            priorityIcon.setVisibility(View.VISIBLE);
        } else {
            priorityIcon.setVisibility(View.INVISIBLE);
        }
        
        ImageView staredIcon = (ImageView) findViewById(R.id.tasks_list_details_icon_started);
        if(mItemData.mStarred == 1){
        	staredIcon.setVisibility(View.VISIBLE);
        }else{
        	staredIcon.setVisibility(View.INVISIBLE);
        }

		ImageView reminderIcon = (ImageView) findViewById(R.id.tasks_list_details_icon_reminder);
		if (mItemData.mRemindStatus==0) {
			reminderIcon.setVisibility(View.VISIBLE);
		} else {
			reminderIcon.setVisibility(View.INVISIBLE);
		}
        
        TextView textviewSection = (TextView) findViewById(R.id.tasks_list_sections_header);
        // GONE removes the header's space entirely, so rows without a section title have no gap.
        if(mItemData.mSectionTitle != null){
        	textviewSection.setText( itemdata.mSectionTitle);
        	textviewSection.setVisibility(View.VISIBLE);
        }else{
        	textviewSection.setVisibility(View.GONE);
        }
        
        cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                    boolean isChecked) {
                int value = isChecked?1:0;
                // The listener reads the field mItemData, not a captured value, so after a rebind
                // it compares against the new data. A programmatic setChecked that matches the
                // data therefore writes nothing.
                if(mItemData.mIsComplete != value){
                    mItemData.mIsComplete = value;
                    // The text is redrawn before the provider update, so the strikethrough appears
                    // straight away.
                    setupItemText();
                    // The row id is appended as a path segment, for example id 42 gives
                    // CONTENT_URI/42.
                    Uri uri = Tasks.Events.CONTENT_URI.buildUpon().appendEncodedPath("" + mItemData.mID).build();
                    ContentValues values = new ContentValues();
                    values.put("is_completed", mItemData.mIsComplete);
                    if(mItemData.mIsComplete == 1){
                        values.put("percentage_complete", 10);
                        values.put("completed_date", System.currentTimeMillis());//Save our completed date.
                    }else{
                        values.put("percentage_complete", 0);//go to 0 when not completed
                    }
                    mContext.getContentResolver().update(uri, values, null, null);
                    /** 
                    * Used to update selected checkbox in Task Report view. Checkbox selection and
                    * deselection status is updated to class TaskViewItemCheckedStatus
                    **/
                    if(mItemData.mCheckedStatus != null){
                      // The checked-status holder is optional and is notified only when present,
                      // after the provider write.
                      mItemData.mCheckedStatus.setItemCheckedStatus(mItemData.mID, isChecked);
                  }
                }
            }
            
        });

    }

    /**
     * Completion takes precedence over overdue, so a completed task that is past due is struck
     * through with the completed style. Every branch sets strikethrough explicitly because the
     * paint keeps the flag from any earlier bind.
     */
    private void setupItemText() {
        //setup the title data.
        TextView descriptView = (TextView)  findViewById(R.id.tasks_list_descriptions_data1);

        if (1 == mItemData.mIsComplete) {
            descriptView.getPaint().setStrikeThruText(true);
            descriptView.setTextAppearance (mContext, R.style.TextAppearance_ListItem_TitleCompleted);
        } else if (1 == mItemData.mIsOverDue) {
            descriptView.getPaint().setStrikeThruText(false);
            descriptView.setTextAppearance (mContext, R.style.TextAppearance_ListItem_TitleOverdue);
        } else {
            descriptView.getPaint().setStrikeThruText(false);
            descriptView.setTextAppearance(mContext, R.style.TextAppearance_ListItem_TitleNormal);
        }        

        descriptView.setText(mItemData.mTitle);
        
        //set the due_date 
        descriptView = (TextView)  findViewById(R.id.tasks_list_descriptions_data2);
        // Both 0 and VALUE_NO_DATE mean no due date, and the line is then removed.
        if (0 == mItemData.mDueDate || Tasks.Events.VALUE_NO_DATE == mItemData.mDueDate) {
            descriptView.setVisibility(View.GONE);
        } else {
            final String description;
            // The overdue prefix appears only for incomplete tasks. The span covers only the
            // prefix: if the string were "Overdue", the prefix "Overdue: " gets the span over 0 to
            // 9, and EXCLUSIVE_EXCLUSIVE keeps the appended date out of that style.
            if (1 == mItemData.mIsOverDue && 0 == mItemData.mIsComplete) {
                SpannableStringBuilder bldr = new SpannableStringBuilder();
                description = mContext.getString(R.string.overdue) + ": "; 
                TextAppearanceSpan span = new TextAppearanceSpan(mContext,
                                    R.style.TextAppearance_ListItem_DateOverdue);
                bldr.append(description);
                bldr.setSpan(span, 0, description.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                bldr.append(convertDateToString(mContext, mItemData.mDueDate));
                descriptView.setText(bldr);
            } else {
                description = mContext.getString(R.string.due_on) 
                                + " " + convertDateToString(mContext, mItemData.mDueDate); 
                descriptView.setText(description);
            }
            descriptView.setVisibility(View.VISIBLE);
        }

        //set the tag_name .
        descriptView = (TextView)  findViewById(R.id.tasks_list_descriptions_data3);
        // Only null hides the tag line; an empty name still leaves it visible.
        if (null == mItemData.mTagName) {
            descriptView.setVisibility(View.GONE);
        } else {
            descriptView.setText(mItemData.mTagName);
            descriptView.setVisibility(View.VISIBLE);
        }
    }
    
    private String convertDateToString(Context context, long date)
    {
        // Shows the abbreviated weekday, abbreviated month, day and year in the device locale,
        // with no time of day.
        int flags = DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR |
                    DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_SHOW_WEEKDAY |
                    DateUtils.FORMAT_ABBREV_WEEKDAY;
                    
        String dateStr = DateUtils.formatDateTime(context, date, flags);
        return dateStr;
    }
    
}
