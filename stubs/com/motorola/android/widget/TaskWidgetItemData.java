// Stand-in for the phone platform's widget row data (no registry serves it): one task row of the
// task list widget.
package com.motorola.android.widget;

public class TaskWidgetItemData {
    public int mID;
    public String mTitle;
    public long mDueDate;
    public int mStarred;
    public int mPriority;
    public int mRemindStatus;
    public String mTagName;
    public int mIsComplete;
    public int mIsOverDue;
}
