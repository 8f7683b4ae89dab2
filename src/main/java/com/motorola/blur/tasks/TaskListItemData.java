package com.motorola.blur.tasks;

/**
 * This data structure encapsulates the data shown in the list view row for
 * each event.
 */
public class TaskListItemData {
    public String mTitle = null;    // title of the event
    public String mTagName = null;// tag of the event
    public int mID = 0;     // event Id
    public int mStarred = 0;// event starred status
    /**
     * 1 or 0. TaskListAdapter may take it from a local toggle instead of the cursor.
     */
    public int mIsComplete = 0;// event is completed or not
    public int mPriority = 0;//event priority
    public int mRemindStatus = 0;//event remind status
    public long mDueDate = 0;//event due date
    /**
     * 1 when the due day is before today, otherwise 0.
     */
    public int mIsOverDue = 0;//whether event is overdue
    public String mSectionTitle = null; //event section title
    /**
     * The adapter, so the row can report completion toggles back to it.
     */
    public CheckedStatus mCheckedStatus = null;
}
