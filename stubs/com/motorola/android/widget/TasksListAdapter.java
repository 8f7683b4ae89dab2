// Stand-in for the phone platform's widget list adapter (no registry serves it). It makes one row
// of the given layout per task and hands the rows to the widget's list through RemoteViews'
// collection calls; a tap on a row opens that task.
package com.motorola.android.widget;

import android.app.PendingIntent;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.RemoteViews;

import java.util.ArrayList;

public class TasksListAdapter {
    private static final long NO_DATE = 1152921504606846975L;

    // viewIds: priority icon, star icon, reminder icon, title, tags, due date
    private static final int PRIORITY = 0, STAR = 1, REMINDER = 2, TITLE = 3, TAGS = 4, DUE = 5;

    private final ArrayList<TaskWidgetItemData> mItems;
    private final int mLayout;
    private final int[] mViewIds;
    private final int[] mImageIds;
    private final int[] mStringIds;
    private final Uri mContentUri;

    /** imageIds: high and low priority icons; stringIds: the untagged label and the due prefix. */
    public TasksListAdapter(ArrayList<TaskWidgetItemData> items, int layout, int[] viewIds,
            int[] imageIds, int[] stringIds, Uri contentUri) {
        mItems = items;
        mLayout = layout;
        mViewIds = viewIds;
        mImageIds = imageIds;
        mStringIds = stringIds;
        mContentUri = contentUri;
    }

    public void setRemoteAdapter(Context context, RemoteViews views, int listViewId) {
        RemoteViews.RemoteCollectionItems.Builder builder =
                new RemoteViews.RemoteCollectionItems.Builder();
        for (TaskWidgetItemData item : mItems) {
            builder.addItem(item.mID, buildRow(context, item));
        }
        views.setRemoteAdapter(listViewId, builder.build());
        Intent template = new Intent(Intent.ACTION_VIEW);
        views.setPendingIntentTemplate(listViewId, PendingIntent.getActivity(context, 0, template,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE));
    }

    private RemoteViews buildRow(Context context, TaskWidgetItemData item) {
        RemoteViews row = new RemoteViews(context.getPackageName(), mLayout);
        row.setTextViewText(mViewIds[TITLE], item.mTitle);
        row.setTextViewText(mViewIds[TAGS],
                item.mTagName != null ? item.mTagName : context.getString(mStringIds[0]));
        if (item.mDueDate == 0 || item.mDueDate == NO_DATE) {
            row.setViewVisibility(mViewIds[DUE], View.GONE);
        } else {
            row.setTextViewText(mViewIds[DUE], context.getString(mStringIds[1]) + " "
                    + DateUtils.formatDateTime(context, item.mDueDate, DateUtils.FORMAT_SHOW_DATE
                            | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_ABBREV_MONTH));
            row.setViewVisibility(mViewIds[DUE], View.VISIBLE);
        }
        if (item.mPriority == 1 || item.mPriority == 5) {
            row.setImageViewResource(mViewIds[PRIORITY], mImageIds[item.mPriority == 1 ? 0 : 1]);
            row.setViewVisibility(mViewIds[PRIORITY], View.VISIBLE);
        } else {
            row.setViewVisibility(mViewIds[PRIORITY], View.INVISIBLE);
        }
        row.setViewVisibility(mViewIds[STAR], item.mStarred == 1 ? View.VISIBLE : View.INVISIBLE);
        row.setViewVisibility(mViewIds[REMINDER],
                item.mRemindStatus == 0 ? View.VISIBLE : View.INVISIBLE);
        Intent fillIn = new Intent().setData(ContentUris.withAppendedId(mContentUri, item.mID));
        for (int id : mViewIds) {
            row.setOnClickFillInIntent(id, fillIn);
        }
        return row;
    }
}
