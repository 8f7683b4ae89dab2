/*
 * Binds each alert row to a layout showing a title, an end date and a checkbox. It keeps a list of
 * checked flags per event that survives view recycling and cursor swaps. AlertActivity reads and
 * changes the flags through checkEventSelection, setEventSelection and RemoveEventSelectionEntry,
 * and takes them through getEventSelctionInfo to seed a replacement adapter. Checkbox changes flow
 * from CheckBoxListener into handleChecked, which keeps the activity's select-all checkbox in
 * step. The context is cast to AlertActivity, so it must be one.
 */
package com.motorola.blur.tasks;

import android.content.Context;
import android.database.Cursor;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ResourceCursorAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class AlertAdapter extends ResourceCursorAdapter
{
    private final static String TAG = "AlertAdapter";
    private int mCount;
    /**
     * Holds one entry per event id, found by linear scan. Ids missing from the list read as
     * unchecked in checkEventSelection but are added as checked when first bound.
     */
    private ArrayList<EventSelection> mCurrentSelection = new ArrayList<EventSelection>();
    private Context mContext;

    public AlertAdapter(Context context, int layout, Cursor c)
    {
        super(context, layout, c);
        mContext = context;
    }

    /**
     * Copies each entry into a new EventSelection, so toggling flags here never alters the old
     * adapter's list.
     */
    public AlertAdapter(Context context, int layout, Cursor c, ArrayList<EventSelection> oldSelection)
    {
        super(context, layout, c);
        mContext = context;
        // deep copy of current state
        for (int i = 0; i < oldSelection.size(); i++)
        {
            EventSelection a = new EventSelection(oldSelection.get(i).mEventId,
                    oldSelection.get(i).mChecked);
            mCurrentSelection.add(a);
        }
    }

    /**
     * get the state of each event checkbox
     */
    public ArrayList<EventSelection> getEventSelctionInfo()
    {
        // Returns the live list itself; the copy constructor is where a copy is made.
        return mCurrentSelection;
    }

    /**
     * Wires the row's info area to AlertActivity.onListItemClick and its select area to toggle the
     * checkbox. It then restores the checkbox from the event's entry, adding a checked entry the
     * first time the event is seen. Shows the title and utc_end.
     */
    @Override
    public void bindView(View view, Context context, Cursor cursor)
    {
        TextView viewTitle = (TextView) view.findViewById(R.id.event_title);
        View eventInfo = view.findViewById(R.id.event_info);
        View selectEvent = view.findViewById(R.id.select_event);

        eventInfo.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                Log.d(TAG, "Click on event_info");
                AlertActivity alertActivity = (AlertActivity) mContext;
                alertActivity.onListItemClick(v);
            }
        });

        selectEvent.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                // The select area contains the checkbox, and flipping it fires CheckBoxListener,
                // which records the change.
                CheckBox eventCheckbox = (CheckBox) v.findViewById(R.id.event_checkbox);

                Log.d(TAG, "Click on select_event");

                eventCheckbox.setChecked(!eventCheckbox.isChecked());

            }
        });

        CheckBox eventCheckboxView = (CheckBox) view.findViewById(R.id.event_checkbox);

        // record the event ID
        int index = 0;
        int eventIdMatchIndex = -1;
        // This id is the lookup key into mCurrentSelection.
        long eventId = cursor.getInt(AlertActivity.INDEX_EVENT_ID);
        boolean eventChecked = true;

        for (EventSelection a : mCurrentSelection)
        {
            if (eventId == a.mEventId)
            {
                eventIdMatchIndex = index;
                eventChecked = a.mChecked;
                Log.d(TAG, "the event ID is " + Long.toString(eventId));
                if (eventChecked)
                    Log.d(TAG, "the checked status of this event is true");
                else
                    Log.d(TAG, "the checked status of this event is false");

                break;
            }
            index++;
        }

        // First time this event is bound: it is recorded as checked, matching eventChecked's
        // default.
        if (eventIdMatchIndex < 0)
        {
            EventSelection a = new EventSelection(eventId, true);
            mCurrentSelection.add(a);
        }

        Log.d(TAG, "bindView, eventId = " + eventId + ", eventName = " + cursor.getString(AlertActivity.INDEX_TITLE)
                + ", eventIdMatchIndex = " + eventIdMatchIndex + ", eventChecked = " + eventChecked);

        // The listener is replaced before setChecked, so a recycled view reports to this row's
        // event and not the one it showed before. If the state changes, handleChecked receives the
        // restored value.
        eventCheckboxView.setOnCheckedChangeListener(new CheckBoxListener(eventId));
        eventCheckboxView.setChecked(eventChecked);

        // A newly added event can complete the all-checked set, so the master checkbox is
        // re-synced.
        if (eventIdMatchIndex < 0)
        {
            if (eventChecked)
            {
                Log.d(TAG, "select all  event checkbox change to checked");

                if (areAllSelected())
                {
                    // change select_all_event checkbox to checked status
                    ((AlertActivity) mContext).checkSelectAllEvent();
                }

            }
            else
            {
                Log.d(TAG, "select all event checkbox change to unchecked");
                ((AlertActivity) mContext).uncheckSelectAllEvent();
            }
        }
        
        int idTitle = cursor.getColumnIndex("title");
        int idEndTime = cursor.getColumnIndex("utc_end");

        String title = cursor.getString(idTitle);
        Long endTime = cursor.getLong(idEndTime);

        viewTitle.setText(title);

        Long show_time = endTime;

        // Shows the weekday and date with no time of day.
        int flags = DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_SHOW_DATE;

        String date = DateUtils.formatDateTime(context, show_time, flags);

        TextView viewWhen = (TextView) view.findViewById(R.id.when);
        viewWhen.setText(date);

    }

    /*
     * Class to associate event ids with the selection status.
     */
    public static class EventSelection
    {
        /**
         * Pairs an event id with its checkbox state; both fields are package-visible, so the
         * adapter reads and writes them directly.
         */
        long mEventId;
        boolean mChecked;

        EventSelection(long eventId, boolean checked)
        {
            mEventId = eventId;
            mChecked = checked;
        }
    }

    /*
     * Class listening to the item selector checkbox state.
     */
    private class CheckBoxListener implements CompoundButton.OnCheckedChangeListener
    {
        /**
         * The event id is captured at bind time, so the callback knows which entry to update.
         */
        private final long mEventId;

        private CheckBoxListener(long eventId)
        {
            mEventId = eventId;
        }

        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
        {
            handleChecked(mEventId, isChecked);
        }

    }

    /*
     * Remove an entry from the mCurrentSelection set.
     */
    public void RemoveEventSelectionEntry(long eventID)
    {
        // Removes the first entry with this id and does nothing when there is none. The break
        // right after remove stops the for-each iterator before it can throw
        // ConcurrentModificationException.
        int index = 0;

        for (EventSelection a : mCurrentSelection)
        {
            if (eventID == a.mEventId)
            {
                mCurrentSelection.remove(index);
                break;
            }
            index++;
        }
    }

    /**
     * Whether the event is checked or not
     */
    public boolean checkEventSelection(long eventID)
    {
        // Returns the first matching flag, or false for an event that was never bound or set.
        for (EventSelection a : mCurrentSelection)
        {
            if (eventID == a.mEventId)
                return a.mChecked;
        }

        return false;
    }

    /**
     * Call to explicitly set event's selection status in the set.
     */
    public void setEventSelection(long eventID, final boolean setting)
    {
        // Updates the entry for eventID or appends a new one. Unlike handleChecked it leaves the
        // select-all checkbox alone, which suits setAllEventsSelection, the caller run from that
        // checkbox.
        int index = 0;
        int eventIdMatchIndex = -1;

        for (EventSelection a : mCurrentSelection)
        {
            if (eventID == a.mEventId)
            {
                Log.d(TAG, "setEventSelection, mCurrentSelections[" + index + "], mEventId = "
                        + a.mEventId + ", mChecked = " + a.mChecked);
                eventIdMatchIndex = index;
                a.mChecked = setting;
                break;
            }

            index++;
        }

        if (eventIdMatchIndex < 0)
        {
            EventSelection a = new EventSelection(eventID, setting);
            mCurrentSelection.add(a);
        }

    }

    private boolean areAllSelected()
    {
        // True only when the list is non-empty and every entry is checked. For example, {7: true,
        // 9: false} gives false, and so does an empty list.
        boolean ret = true;

        for (EventSelection a : mCurrentSelection)
        {
            if (!a.mChecked)
            {
                ret = false;
                break;
            }
        }

        return (mCurrentSelection.size() <= 0) ? false : ret;
    }

    /*
     * Called when changing the checked state of a checkbox
     */
    public void handleChecked(long eventId, final boolean isChecked)
    {
        // Updates the matching entry, ignoring an id that is absent, then syncs the master
        // checkbox. Any uncheck clears it, while a check sets it only if areAllSelected now holds.
        int index = 0;

        for (EventSelection a : mCurrentSelection)
        {
            if (eventId == a.mEventId)
            {
                Log.d(TAG, "handleChecked, mCurrentSelections[" + index + "], mEventId = "
                        + a.mEventId + ", mChecked = " + a.mChecked);
                a.mChecked = isChecked;
                break;
            }
            index++;
        }

        if (isChecked)
        {
            Log.d(TAG, "handleChecked, event checkbox change to checked");
            if (areAllSelected())
            {
                AlertActivity alertActivity = (AlertActivity) mContext;
                alertActivity.checkSelectAllEvent();
            }
        }
        else
        {
            Log.d(TAG, "handleChecked, event checkbox change to unchecked");
            AlertActivity alertActivity = (AlertActivity) mContext;
            alertActivity.uncheckSelectAllEvent();
        }
    }

}
