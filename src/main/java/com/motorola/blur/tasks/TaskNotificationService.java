package com.motorola.blur.tasks;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.AudioManager;
import android.net.Uri;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;

import com.motorola.blur.tasks.provider.Tasks;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * Background service that acts on one intent per start, synchronously: reminder alerts, clearing
 * them, time-zone changes, boot catch-up and the daily auto delete of completed tasks.
 */
public class TaskNotificationService extends Service {
    private static final String TAG = "TaskNotificationService";
    private static final Boolean ALERT_ON = true;
    public static final Boolean ALERT_OFF = false;
    /**
     * Every task reminder shares this one notification id, so posting replaces the earlier
     * notification and cancelling removes all of them.
     */
    public static final int mNotificationId = 54321;
    private static final String CLEAR_ALL_TASK_NOTIFICATION = "com.motorola.task.clear_all_notification";
    public static final String BOOT_COMPLETED = "android.intent.action.BOOT_COMPLETED";
    // Action that determine if task notification service (intent service will be called)
    static final String TASK_NOTIFICATION_RECEIVER = "com.motorola.blur.tasks.TASK_NOTIFICATION_RECEIVER";
    public static final String TASK_NOTIFICATION_SERVICE_ACTION = "task_noti_service_action";
    // Action to auto delete task hungry which is out of date
    static final String TASK_AUTO_DELETE = "task_auto_delete";
    
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
    
    @Override
    public int onStartCommand (Intent intent, int flags, int startId){
        // All work runs inside this call, so the service stops as soon as it returns. A null
        // intent does nothing.
        int ret = super.onStartCommand(intent, flags, startId);
        if(intent != null){
            taskNotificationMainThread(intent, this);
            stopSelf();
        }
        return ret;
        
    }
    
    
    private void taskNotificationMainThread(Intent intent, Context context){
        //get the intent extra out 
        String action = intent.getStringExtra(TASK_NOTIFICATION_SERVICE_ACTION);
        if(action == null) {
            action = intent.getAction();
            if(action == null) return;
        }
        
            if(action.equals(BOOT_COMPLETED)) {
                Log.d(TAG, "Bootcompleted show task notification");
                
                // Alarms do not survive a reboot, so both the reminder alarm and the auto-delete
                // alarm are set again here.
                handleBootCompleted(context);
                
                // call the auto delete when boot completed
                Log.d(TAG, "boot completed to lanch auto delete");
                handleAutoDelete(context);
            }
            else if (CLEAR_ALL_TASK_NOTIFICATION.equals(action)) {
                // Moves every notified row to state 2. hasAlarm, getTitle and the one-reminder
                // title only read state 1, so these rows stop counting.
                String where = "state=1";
                ContentValues cv = new ContentValues();
                cv.put("state", 2);
                context.getContentResolver().update(
                        Tasks.Alerts.CONTENT_URI, cv, where,
                        null);
                
                // have to regenerate remindTime and caculate for that
                TaskAlarmAdapter.scheduleAlarm(context);
            }
            else if (action.equals(Intent.ACTION_TIMEZONE_CHANGED) ) {
                // getRawOffset leaves out daylight saving, so this holds the zone's standard
                // offset. The field is static, so the value lasts only as long as this process.
                Tasks.Events.OFFSET_TIME_IN_MILLSECONDS = TimeZone.getDefault().getRawOffset();
                
                Log.d(TAG, "timezone changed notification");
            }
            else if(action.equals(TASK_NOTIFICATION_RECEIVER)){
                handleTaskNotification(context, intent);
            }
            else if(action.equals(TASK_AUTO_DELETE)) {
                Log.d(TAG, "launch service to begin to auto delete ");
                handleAutoDelete(context);
            }
            else {
                Log.d(TAG, "error action is not recognize");
            }
        stopSelf();
    }
    
    /**
     * This method receive the alarm intent to begin to handle the task notification
     * It do the following job:
     *      -- find out the reminder time is smaller or equal to 
     *      the reminder time we store in the intent
     *      -- change those reminder time's state to ALERT_NOTIFIED
     *      -- start the notification show in the status bar
     *      -- start the next alarm to show the next task notification
     * 
     * @param context the application context
     * @param intent the intent we passed in
     */
    private void handleTaskNotification(Context context, Intent intent){
        // The -1 default marks a missing extra, and such an intent is ignored.
        Long remindTime = intent.getLongExtra("alarmTime",-1);
        if(remindTime != null && remindTime > 0) {
            // change value of state to ALERT_NOTIFIED for which smaller or equal to reminder time
            String where =
                "alarmTime<=" + remindTime
                + " AND (state=1 OR state=0)";
            ContentValues values = new ContentValues();
            values.put("state", 1);
            {
                int count = 0;
                count = getContentResolver().
                         update(Tasks.Alerts.CONTENT_URI, values, where, null);
                // When no row matched, the notification is left as it was.
                if(count > 0 ) {
                    
                    // show notificatoin;
                    showNotification(context, ALERT_ON, intent.getStringExtra("title"));
                }
            }
            
            // set the next alarm (task notification will be showed)
            TaskAlarmAdapter.scheduleAlarm(context);
        }
    }
    
    /**
     * get the title for request task notification
     * here we will get the max(alarmTime)
     * if there is same alarmTime we also just get the max we can do.
     * here we get the max one, because this one will be delay, so we suppose it's more important.
     * 
     * @param context the application context
     * @return the title of the task 
     */
    public static String getTitle(Context context){
        Cursor cur = null;
        // here we just select the state is ALERT_NOTIFIED. 
        String where = "state=1";
        String title = null;
        try {
            // query time here is "alarmTime DESC" it will query  the max one
            // here we assume that the first record is the biggest one
            cur = context.getContentResolver().query(Tasks.Alerts.CONTENT_URI,
                    null,
                    where, 
                    null,
                    "alarmTime DESC");
            if(cur != null) {
                // get the first one the cursor.
                cur.moveToFirst();
                // Throws IllegalArgumentException when the provider has no title column; that is
                // caught below and null is returned.
                int titileIndex = cur.getColumnIndexOrThrow("title");
                title = cur.getString(titileIndex);
            }
        } catch( IllegalArgumentException e) {
            e.printStackTrace();
        } finally {
            if(cur != null) cur.close();
        }
        
        return title;
    }
    
    /**
     * check if there is alarm item which state is ALERT_NOTIFIED
     * 
     * @param context the application context
     * @return the reminding time count, 0 means no reminding time to show.
     */
    public static int hasAlarm(Context context) {
        Cursor cur = null;
        String where = "state=1";
        int taskRemCount = 0;
        try {
            cur = context.getContentResolver().query(Tasks.Alerts.CONTENT_URI, 
                        null, 
                        where, 
                        null,
                        null);
            if(cur != null) {
                taskRemCount = cur.getCount();
            }
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } finally {
            if(cur != null) cur.close();
        }
        
        return taskRemCount;
    }
    
    /**
     * handle the event when boot completed.
     * 1. change all the reminder before now.
     * 2. show notification if necessary
     * 3. reschedule the alarm.
     * 
     * @param context the application context
     */
    private void handleBootCompleted(Context context){
        /**
         * remind all the not reminded task reminders which reminder time is earlier or equal to now
         */
        SharedPreferences alertType = PreferenceManager.getDefaultSharedPreferences(context);
        // Unset preference counts as status-bar alerts. With alerts off, no row changes state and
        // only the alarm is set again.
        String type = alertType.getString(TaskSettingActivity.KEY_ALERTS_TYPE, TaskSettingActivity.ALERT_TYPE_STATUS_BAR);
        if(!type.equals(TaskSettingActivity.ALERT_TYPE_OFF)){
            long nowtime = System.currentTimeMillis();
            String where = "alarmTime<=" + nowtime
                + " AND (state=0 OR state=1)";
            String column[] =  {"_id", "state"};
            Cursor cur = context.getContentResolver().query(Tasks.Alerts.CONTENT_URI, 
                           column, 
                           where,
                           null,
                           "alarmTime  ASC");
        
            // Even with nothing due, the alarm must be set again, since the reboot cleared it.
            if(cur == null || cur.getCount() == 0 || !cur.moveToFirst() ) {
                if(cur != null) cur.close();
                // still need to call alarm to make sure the alarm is correct
                TaskAlarmAdapter.scheduleAlarm(context);
                return;
            }
            // A reminder never notified (state 0) alerts; one already shown stays quiet.
            boolean alert = ALERT_OFF;
            if(cur.getInt(1) == 0) {
                alert = ALERT_ON;
            }
            if(cur != null) cur.close();
    
            ContentValues values = new ContentValues();
            values.put("state", 1);
            // handle to change the state to alert_notified
    
            int rows = context.getContentResolver().update(Tasks.Alerts.CONTENT_URI,
                    values,
                    where,
                    null);
            // The updated row count is used as the reminder count instead of running a second
            // query.
            if(rows > 0) createNotification(context, alert, rows, null);
            // after change and show notification, reschedule the next alarm
            TaskAlarmAdapter.scheduleAlarm(context);
        }
        else {
            TaskAlarmAdapter.scheduleAlarm(context);
        }
    }
    
    /**
     * handle the auto delete event 
     * first invoke the real delete task.
     * at the same time we should call for the next schedule alarm.
     * 
     * @param context the application context
     */
    private void handleAutoDelete(Context context) {
        // This runs whether or not auto delete is on, because it checks the preference itself.
        exeAutoDeleteTask();
        SharedPreferences taskPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        boolean delete = taskPrefs.getBoolean(TaskSettingActivity.KEY_ALERTS_DELETE, false);
        if(delete){
            Calendar c = Calendar.getInstance();
            int year = c.get(Calendar.YEAR);
            int month = c.get(Calendar.MONTH);
            int day = c.get(Calendar.DAY_OF_MONTH);
            // set() leaves the milliseconds field untouched, so the result can be up to 999 ms
            // past local midnight today.
            c.set(year, month, day, 0, 0, 0);
            Log.d("handleAutoDelete", "the year is "+ Integer.toString(year) + " the month is " + Integer.toString(month) + " the day is " + Integer.toString(day));
            
            long milltime = c.getTimeInMillis();
            Log.d("handelAutoDelete", "the milltime comput in calendar is " + Long.toString(milltime));
            // Adds 24 hours (86,400,000 ms), which points the next run at the coming local
            // midnight.
            milltime += DateUtils.DAY_IN_MILLIS;
            Log.d("handeldAutoDelete", "the time the next 24 hours is " + Long.toString(milltime));
            // cancel the pending intent if there is
            Intent it = new Intent(TASK_AUTO_DELETE);
            it.setClass(context, TaskNotificationReceiver.class);
            AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
            // The action, target class and request code 0 must match cancleAutoDeleteAlarm in
            // TaskSettingActivity, or that cancel will not find this alarm.
            PendingIntent sender = PendingIntent.getBroadcast(context, 0, it, PendingIntent.FLAG_NO_CREATE);
            if(sender != null) {
                am.cancel(sender);
            }
            
            // FLAG_CANCEL_CURRENT replaces any earlier matching PendingIntent, so only one
            // auto-delete alarm is pending.
            sender = PendingIntent.getBroadcast(context, 0, it, PendingIntent.FLAG_CANCEL_CURRENT);
            
            Log.d("TaskNotificationService", "the reminder time is " + Long.toString(milltime));
            // RTC does not wake the device; a sleeping device runs the delete when it next wakes.
            am.set(AlarmManager.RTC, milltime, sender); 
        } 
            
    }
    
    
    public static void clearNotification(Context context){
        NotificationManager nm = (NotificationManager) context
            .getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm != null)
            nm.cancel(mNotificationId);
    }

    public static void showNotification(Context context, Boolean alert, CharSequence contentTitle) {
        Log.d(TAG, "in task notification");
        int taskRemCount = hasAlarm(context);
        // With no notified reminders, the notification is removed rather than posted empty.
        if(taskRemCount == 0 ) {
            
            clearNotification(context);
        }
        else{
            createNotification(context, alert, taskRemCount, contentTitle);
        }
    }

    private static void createNotification(Context context, Boolean alert, int taskRemCount, CharSequence contentTitle) {
        Log.d(TAG, "in createNotification");
        NotificationManager nm = (NotificationManager) context
        .getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null)
            return;
        
        String tickerText = null;
        CharSequence contentDesc;
        int trueTaskRemCount = taskRemCount;
        String title = getTitle(context);
        // For one reminder the caller's title is used, or else the title of the single notified
        // row.
        if(trueTaskRemCount == 1) {
            // set title for contentTitle
            if(contentTitle == null) {
                contentTitle = getContentTitleForOneReminder(context);
            }
            contentDesc = context.getString(R.string.one_task_reminder);
            if (alert) {
                tickerText = context.getString(R.string.ticker_one);
            }
        } else {
            contentTitle = title;
            // The title already names one reminder, so the count passed to the string is one less.
            // With 3 notified reminders the argument is 2.
            trueTaskRemCount--;
            contentDesc = context.getString(R.string.many_task_reminder, trueTaskRemCount);
            if (alert) {
                tickerText = context.getString(R.string.ticker_many);
            }
        }
        // open the alert list when the notification is clicked
        Intent intent = new Intent(context, AlertActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_NEW_TASK);
        // FLAG_CANCEL_CURRENT replaces any earlier click intent for the alert list.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0,
                intent, PendingIntent.FLAG_CANCEL_CURRENT);

        Notification notif = new Notification(R.drawable.ic_list_task,
                tickerText, System.currentTimeMillis());
        notif.setLatestEventInfo(context, contentTitle, contentDesc,
                pendingIntent);
        notif.defaults |= Notification.DEFAULT_LIGHTS;
        notif.flags |= Notification.FLAG_SHOW_LIGHTS;
        notif.ledARGB = 0xFF00FF00;
        notif.ledOnMS = 500;
        notif.ledOffMS = 2000;
        
        String remindType = PreferenceManager.getDefaultSharedPreferences(context)
            .getString(TaskSettingActivity.KEY_ALERTS_TYPE, "1");
        // handle the the sound nad vibrate when alert is on
        if (alert) {
            // clear the notificaiton, start over.
            nm.cancel(mNotificationId);
            // Ticker, sound and vibration only apply when alert is on; without it the notification
            // is updated quietly.
            setSoundAndVibrate(context, notif);
        }
        
        // before notify, add the clear all task notification when user click from manu
        addClearIntent(context, notif);
        
        nm.notify(mNotificationId, notif);
        // pop up the activity alert only when alert and remindtype are all true
        if(alert && remindType.equals(TaskSettingActivity.ALERT_TYPE_ALERTS)){
            Intent alertIntent = new Intent();
            alertIntent.setClass(context, AlertActivity.class);
            // NEW_TASK is required to start an activity from a context that is not an activity.
            alertIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            
            context.startActivity(alertIntent);
        }
    }

    private static void addClearIntent(Context context, Notification notif) {
        Intent clearIntent = new Intent();
        clearIntent.setClass(context, TaskNotificationReceiver.class);
        clearIntent.setAction(CLEAR_ALL_TASK_NOTIFICATION);
        PendingIntent pendingClearIntent = PendingIntent.getBroadcast(context, 0, clearIntent, 0);
        // Dismissing the notification sends the clear-all broadcast, which moves notified rows to
        // state 2. Flags 0 reuse a matching PendingIntent if one exists.
        notif.deleteIntent = pendingClearIntent;
    }

    private static void setSoundAndVibrate(Context context, Notification notif) {
        // handle the sound setting (use default sound)
        SharedPreferences prefs = PreferenceManager
            .getDefaultSharedPreferences(context);
        String reminderRingtone = prefs.getString(
            TaskSettingActivity.KEY_ALERTS_RINGTONE,
            "content://settings/system/notification_sound");
        // An empty ringtone value means silent; an unset one falls back to the system notification
        // sound.
        notif.sound = TextUtils.isEmpty(reminderRingtone) ? null : Uri
                .parse(reminderRingtone);
        
        // handle the vibrate
        String vibrateWhen = prefs.getString(
                TaskSettingActivity.KEY_ALERTS_VIBRATE_WHEN, null);
        if (vibrateWhen == null) {
            Log.d("notice service ", "vibrateWhen is null");
            // prefs doesn't have the vibrate expects to set
        } else {
            boolean vibrateAlways = vibrateWhen.equals("always");
            boolean vibrateSilent = vibrateWhen.equals("silent");
            AudioManager audioManager = (AudioManager) context
                    .getSystemService(Context.AUDIO_SERVICE);
            // "silent" vibrates only in vibrate ringer mode, not in fully silent mode. An unset
            // preference never vibrates.
            boolean nowSilent = audioManager.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE;
            if (vibrateAlways || (vibrateSilent && nowSilent)) {
                notif.defaults |= Notification.DEFAULT_VIBRATE;
            }
        }
    }
    
    /**
     * this method is used only for showNotification. when there is only one reminder in the alerts
     * we need to show the title for it. 
     * 
     * @param context - the application context
     * @return the title of the reminder, null for no title
     */
    private static CharSequence getContentTitleForOneReminder(Context context) {
        CharSequence contentTitle = null;
        Cursor cur = null;
        String[] projection = {"title"};
        String where = "state=1";
        try {
            cur = context.getContentResolver().query(Tasks.Alerts.CONTENT_URI, 
                        projection, 
                        where, 
                        null,
                        null);
            // Takes the first notified row in provider order; null when there is none.
            if(cur != null && cur.moveToFirst()) {
                contentTitle = cur.getString(0);
            }
        } catch(IllegalArgumentException e) {
            e.printStackTrace();
        } finally {
            if(cur != null) cur.close();
        }
        return contentTitle;
    }
    
    /**
     * execute the auto delete task
     * just delete the record which completed time is earlier than (now - deleteday step)
     */
    private void exeAutoDeleteTask() {
        Log.d(TAG, "in the auto delete task");
        
        SharedPreferences taskPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        boolean delete = taskPrefs.getBoolean(TaskSettingActivity.KEY_ALERTS_DELETE, false);
        if(delete) {
            Log.d(TAG, "the delete is true, begin to delete");
            // dayValue must be a decimal number of days, or parseLong throws
            // NumberFormatException.
            String dayValue = taskPrefs.getString(TaskSettingActivity.KEY_AUTO_DELETE_DAY, TaskSettingActivity.ALERT_AUTO_DELETE_DAY_DEFAULT);
            String where = "is_completed=1";
            Cursor cursor = getContentResolver().query(Tasks.Events.CONTENT_URI, null, where, null, null);
            if(cursor != null) {
                Log.d(TAG, "the cursor is not null in auto delete");
                for( cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                    int dateIndex = cursor.getColumnIndexOrThrow("completed_date");
                    int idIndex = cursor.getColumnIndexOrThrow("_id");
                    long dayTime = cursor.getLong(dateIndex);
                    int id = cursor.getInt(idIndex);
                    long deleteDayStep = Long.parseLong(dayValue);
                    long currentTime = System.currentTimeMillis();
                    // completed_date is read as epoch milliseconds, and whole days are counted
                    // with truncation. With the default 30, a task completed 30.5 days ago gives
                    // 30 and is kept; at 31 days it is deleted.
                    long actualStep = (currentTime - dayTime) / DateUtils.DAY_IN_MILLIS;
                    if(actualStep > deleteDayStep) {
                        Log.d(TAG, "delete the task");
                        Uri uri = ContentUris.withAppendedId(Tasks.Events.CONTENT_URI, id);
                        getContentResolver().delete(uri, null, null);
                    }
                }
            }
            if (cursor != null) {
                cursor.close();
            }
        }
        
    }
    
}
