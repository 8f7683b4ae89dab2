/*
 * Keeps task widgets current while any exist: the first start command starts a worker handler
 * thread and registers two content observers, one on task events and one on tag associations, both
 * including descendant URIs. Any change leads to a refresh broadcast with no extras, which
 * TaskWidgetProvider.onReceive turns into a re-render of every widget. Broadcasts are throttled to
 * about one per second by the pending-message check and mLastBroadcastTime, written on the worker
 * thread and read on the main thread. onDestroy unregisters both observers and quits the thread.
 */
package com.motorola.blur.tasks;

import android.app.Service;
import android.content.Intent;
import android.database.ContentObserver;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.motorola.blur.tasks.provider.Tasks;

public class TaskWidgetService extends Service {
    private static final String TAG = "TaskWidgetService";
    private static final String THREAD_NAME = "TASK_WIDGET_BACKGROUND_SERVICE_THREAD";
    /**
     * The only message code; hasMessages on it tells whether a broadcast is already queued.
     */
    private static final int MESSAGE_BROADCAST_WHAT = 100;
    
    protected ContentObserver mObserver = null;
    protected ContentObserver mTagsObserver = null;
    
    private Handler mHandler = null;
    private HandlerThread mThread = null;
    /**
     * Volatile because handleMessage writes it on the worker thread while onChange reads it on the
     * main thread.
     */
    private volatile long mLastBroadcastTime = 0L;
    
    /**
     * Runs on mThread's looper; each message sends one refresh broadcast and then records the time
     * for the one-second throttle.
     */
    private class TaskWidgetServiceHandler extends Handler {
        public TaskWidgetServiceHandler(Looper looper) {
            super(looper);
        }
        @Override
        public void handleMessage(Message msg) {
            Intent updateIntent =
                    new Intent("com.android.motorola.tasks.APPWIDGET_UPDATE");
            sendBroadcast(updateIntent);
            mLastBroadcastTime = System.currentTimeMillis();
            Log.d(TAG, "handleMessage get a onchange event!" +mLastBroadcastTime);
        }
    };
    @Override
    public void onCreate() {
        Log.d(TAG, "onCreate!");
        super.onCreate();
    }
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy !");
        // Undoes the setup done in onStartCommand: both observers are unregistered and the worker
        // thread's looper is stopped.
        getContentResolver().unregisterContentObserver(mObserver);
        getContentResolver().unregisterContentObserver(mTagsObserver);
        mThread.quit();
        super.onDestroy();
    }    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        int ret =  super.onStartCommand(intent, flags, startId);

        // mObserver is null only on the first start of this service instance, so later starts
        // create no second thread or observer pair.
        if (mObserver == null) {
            mThread = new HandlerThread(THREAD_NAME);
            mThread.start();
            mHandler = new TaskWidgetServiceHandler(mThread.getLooper());

            // new Handler() binds to the calling thread's looper, the main thread in
            // onStartCommand, so onChange runs there.
            mObserver = new ContentObserver(new Handler()) {
                @Override
                public boolean deliverSelfNotifications() {
                    // Returning true lets changes made through this process's own resolver trigger
                    // refreshes too.
                    return true;
                }

                @Override
                public void onChange(boolean selfChange) {
                    Log.d(TAG, "Observer get a onchange event!");
                    // With a broadcast already queued the change is dropped, since that broadcast
                    // will cover it. Otherwise it broadcasts at once if the last one is over 1000
                    // ms old, else after 1000 ms. E.g. last broadcast at 10,000 and a change at
                    // 10,400 queue one for 11,400, and changes before then are dropped.
                    if (!mHandler.hasMessages(MESSAGE_BROADCAST_WHAT)) {
                        if (System.currentTimeMillis()-1000 > mLastBroadcastTime) {
                            mHandler.sendEmptyMessage(MESSAGE_BROADCAST_WHAT);
                        } else {
                            mHandler.sendEmptyMessageDelayed(MESSAGE_BROADCAST_WHAT,1000);
                        }                  
                    } else {
                        Log.d(TAG, "bypass this change because two or more database change happened in 1 sec.");
                    }
                }
                
            };
            
            // Same throttling as mObserver, applied to tag association changes so tag edits also
            // refresh the widgets.
            mTagsObserver = new ContentObserver(new Handler()) {
                @Override
                public boolean deliverSelfNotifications() {
                    return true;
                }

                @Override
                public void onChange(boolean selfChange) {
                    Log.d(TAG, "Observer get a onchange event!");
                    if (!mHandler.hasMessages(MESSAGE_BROADCAST_WHAT)) {
                        if (System.currentTimeMillis()-1000 > mLastBroadcastTime) {
                            mHandler.sendEmptyMessage(MESSAGE_BROADCAST_WHAT);
                        } else {
                            mHandler.sendEmptyMessageDelayed(MESSAGE_BROADCAST_WHAT,1000);
                        }                  
                    } else {
                        Log.d(TAG, "bypass this change because two or more database change happened in 1 sec.");
                    }
                }
                
            };

            // Passing true also reports changes on URIs below these, such as a single event's URI.
            getContentResolver().registerContentObserver(Tasks.Events.CONTENT_URI, true, mObserver);
            getContentResolver().registerContentObserver(Tasks.Associations.CONTENT_URI, true, mTagsObserver);

            
        }
        
        return ret;        
    }
}
