/*
 * Keeps one AlarmManager alarm pending for the earliest alert with state 0 in the Tasks alerts
 * table, which fires a broadcast to TaskNotificationReceiver. The static fields remember the
 * title, time and id of the last scheduled alert for the life of the process, and cancleAlarm
 * rebuilds the same intent from them to cancel it. scheduleAlarm(Context, boolean) reads the
 * alert-type preference, shows the notification and then calls scheduleAlarm(Context). That method
 * schedules the earliest alert through scheduleTask and then checks whether the remembered alert
 * still exists with the same time.
 */
package com.motorola.blur.tasks;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.Log;

import com.motorola.blur.tasks.provider.Tasks;

public class TaskAlarmAdapter {

    static final String TAG = "TaskAlarmAdapter";
    static final String TASK_NOTIFICATION_RECEIVER = "com.motorola.blur.tasks.TASK_NOTIFICATION_RECEIVER";
    /**
     * State shared by every static method; alertID is -1 until an alert has been scheduled.
     */
    static String eventName = null;
    static long alarmTime = 0;
    static int alertID = -1;
   
    /**
     * Does nothing unless an alarm has been scheduled in this process. FLAG_NO_CREATE returns null
     * when no matching PendingIntent exists; matching uses the action, component and request code
     * 0, not the extras.
     */
    public static void cancleAlarm(Context context) {
        
        if((eventName != null) && (alarmTime > 0)) {
            Intent intent = new Intent(TASK_NOTIFICATION_RECEIVER);
            intent.setClass(context, TaskNotificationReceiver.class);
            intent.putExtra("alarmTime", alarmTime);
            intent.putExtra("title", eventName);
            AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            PendingIntent sender = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_NO_CREATE);
            if (sender != null) {
                am.cancel(sender);
            }
        }
        
    }
    /**
     * Sorting by alarmTime ascending makes the first row the earliest pending alert.
     */
    public static void scheduleAlarm(Context context) {
        
        String where = "state=0";
        String[] projection = new String[] { "_id", "alarmTime", "title" };
        Cursor cur = null;
        long nextRemTime = 0;
        //get the nearest time from the database
       Log.d(TAG, "in the scheduleAlarm");
       try {
           cur = context.getContentResolver().query(Tasks.Alerts.CONTENT_URI,
                       projection, where, null, "alarmTime  ASC");
           if (cur !=null) {
               if (cur.moveToFirst()) {
                   
                    // Column positions follow the projection: 0 is _id, 1 is alarmTime and 2 is
                    // title.
                    Long rem_time = cur.getLong(1);
                    String title = cur.getString(2);
                    alertID = cur.getInt(0);
                    Log.d("alarm adapter", "the event to set the alarm time is "+Long.toString(rem_time) 
                            + " the title is "+title);
                    nextRemTime = rem_time;
                    scheduleTask(context,nextRemTime, title);
                   
 
               }
           } 
           if (cur != null) {
               cur.close();
           }
           
           Log.d(TAG, "begin to check eventname alarmtime and alertID the alertID is "+ Integer.toString(alertID)); 
           //check the last  event is whether remove to the other time
           if ( (eventName != null) && (alarmTime > 0) && (alertID > 0)) {
               
               final Uri mUri = ContentUris.withAppendedId(Tasks.Alerts.CONTENT_URI, alertID);
               cur = context.getContentResolver().query(mUri, new String[]{"alarmTime"}, 
                       null, null, null);
               if (cur != null) {
                   long rem_time = -1;
                   int count = cur.getCount();
                   if (count > 0) {
                       cur.moveToFirst();
                       rem_time = cur.getLong(0);
                   } 
                   if (count == 0 || rem_time != alarmTime) {  
                       Log.d("alarm adapter", "the last alarm task has been delete, now begin to delet the alarm the name is "+eventName);
                           //delete the alarm the eventname
                       cancleAlarm(context);
                       
                   }
                   
               }
             
           }       
           
       } catch (Exception e) {
          
           // Any failure in the queries is only printed; the finally block still closes the
           // cursor.
           e.printStackTrace();
          
       } finally {
           if (cur != null) {
               
               cur.close();
           }
       }  
      
    }

    /**
     * The statics are recorded first so cancleAlarm can later build the same intent. Any existing
     * match is cancelled, and FLAG_CANCEL_CURRENT makes a new PendingIntent that carries the new
     * extras. RTC takes wall-clock milliseconds and does not wake the device.
     */
    public static void scheduleTask(Context context, Long rem_time, String title) {
      
        Log.d("alarm adapter", "in scheduleTask");

        Intent intent = new Intent(TASK_NOTIFICATION_RECEIVER);
        intent.setClass(context, TaskNotificationReceiver.class);
       
        intent.putExtra("alarmTime", rem_time);
        intent.putExtra("title", title);
  
        eventName = title;
        alarmTime = rem_time;
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        PendingIntent sender = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_NO_CREATE);
        if (sender != null) {
            am.cancel(sender);
        }
        sender = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        

     
        Log.d(TAG, "the reminder time is "+Long.toString(rem_time));
        am.set(AlarmManager.RTC, rem_time, sender);
       
    }
    public static void scheduleAlarm(Context context, boolean mDeleteFlag) {
        
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        // The preference defaults to "1"; only the value "2" skips both the notification and the
        // rescheduling.
        String mAlertTypeValue = pref.getString("preferences_alerts_type", "1");
        
        Log.d(TAG, "the alarm type is the reminder type is "+ mAlertTypeValue);
        if(!mAlertTypeValue.equals("2")) {                                                      
	        TaskNotificationService.showNotification(context,mDeleteFlag,null);
		scheduleAlarm(context);
	}
        
      }

}
