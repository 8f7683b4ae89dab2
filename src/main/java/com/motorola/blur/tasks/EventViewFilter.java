/*
 * Holds one filter entry's display data (name resource or literal name, icon, id, highlight flag)
 * and an optional cursor whose row count gives the entry's event count. The cursor, the content
 * observer and the observing flag work together: the observer is registered on the current cursor
 * only while observing is on and both exist, and each setter unregisters from the old state before
 * changing it. The count is cached in mEventCount and refreshed only by updateEventCount,
 * setCountCursor, or switching observing on. Once a cursor is given, this object closes it when it
 * is replaced or when close runs.
 */
package com.motorola.blur.tasks;

import android.database.ContentObserver;
import android.database.Cursor;

public class EventViewFilter {
    private int mNameResID;
    /**
     * When set, the adapter shows this text instead of the name resource.
     */
    private String mStrName = null;
    private int mIconResID;
    private int mFilterID;
    private Cursor mCountCursor;
    /**
     * Cached row count of the count cursor, 0 when there is none.
     */
    private int mEventCount;
    private ContentObserver mCountObserver = null;
    private boolean mObserving = false;
    private boolean mIsHighLight = false;
    
    EventViewFilter(int id, int nameResID, int IconResID) {
        mNameResID = nameResID;
        mIconResID = IconResID;
        mCountCursor = null;
        mFilterID = id;
    }
    
    EventViewFilter(int id, int nameResID, int IconResID, Cursor cursor) {
        mNameResID = nameResID;
        mIconResID = IconResID;
        mCountCursor = cursor;
        mFilterID = id;
    }
    
    /**
     * -1 marks that no name resource exists; the literal name is used instead.
     */
    EventViewFilter(int id, String name, int IconResID) {
        mNameResID = -1;
        mIconResID = IconResID;
        mCountCursor = null;
        mFilterID = id;
        mStrName = name;
    }
    
    public void setHighLight(boolean isHighLight) {
    	mIsHighLight = isHighLight;
    }
    
    public boolean getHighLight() {
    	return mIsHighLight;
    }
    
    public String getStringName() {
    	return mStrName;
    }
    
    public int getEventCount() {
        return mEventCount;
    }
    
    public int getNameResID() {
        return mNameResID;
    }
    
    public int getIconResID() {
        return mIconResID;
    }
    
    public int getFilterID() {
        return mFilterID;
    }
    
    public synchronized Cursor getCountCursor() {
        return mCountCursor;
    }
    
    /**
     * A null cursor is ignored and the current one kept; otherwise the old cursor is unregistered
     * and closed, the new one takes over any active observation, and the count is refreshed.
     */
    public void setCountCursor(Cursor cursor) {
        if (cursor != null) {
            synchronized (this) {
                if (mCountCursor != null) {
                    if (mCountObserver != null && mObserving) {
                        mCountCursor.unregisterContentObserver(mCountObserver);
                    }
                    mCountCursor.close();
                }
                mCountCursor = cursor;
                if (mObserving && mCountObserver != null && mCountCursor != null) {
                    mCountCursor.registerContentObserver(mCountObserver);
                }
                updateEventCount();
            }
        }
    }
    
    public synchronized void updateEventCount() {
        mEventCount = ((mCountCursor != null)?mCountCursor.getCount():0);
    }
    
    /**
     * Moves an active observation from the old observer to the new one; with observing off it only
     * stores the observer.
     */
    public synchronized void setCountObserver(ContentObserver observer) {
        if (mCountCursor != null && mCountObserver != null && mObserving) {
            mCountCursor.unregisterContentObserver(mCountObserver);
        }
        mCountObserver = observer;
        if (mCountCursor != null && mCountObserver != null && mObserving) {
            mCountCursor.registerContentObserver(mCountObserver);
        }
    }
    
    /**
     * Acts only on a real change; turning on requeries and refreshes the count before registering,
     * so the count is current when listening starts, while turning off leaves the cached count as
     * it was.
     */
    public synchronized void setObserving(boolean observing) {
        if (mObserving != observing) {
            mObserving = observing;
            if (mCountCursor != null && mCountObserver != null) {
                if (observing) {
                    mCountCursor.requery();
                    updateEventCount();
                    mCountCursor.registerContentObserver(mCountObserver);
                } else
                    mCountCursor.unregisterContentObserver(mCountObserver);
            }
        }
    }
    
    /**
     * After this, getCountCursor returns null and getEventCount keeps its last value.
     */
    public synchronized void close() {
        if (mCountCursor != null && mCountObserver != null && mObserving) {
            mCountCursor.unregisterContentObserver(mCountObserver);
            mCountObserver = null;
        }
        if (mCountCursor != null) {
            mCountCursor.close();
            mCountCursor = null;
        }
    }
}
