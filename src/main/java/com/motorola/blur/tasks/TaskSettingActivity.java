/*
 * Shows the task settings screen and keeps task alarms in step with it. After onCreate loads the
 * preference layout and registers the activity as a listener, each change to the alert type, the
 * auto-delete switch or the delete-day count runs updateChildPreferences. That method enables or
 * disables the dependent entries, and it cancels or reschedules task alarms through
 * TaskAlarmAdapter. Clicking the auto-delete entry either broadcasts TASK_AUTO_DELETE to
 * TaskNotificationReceiver or cancels the pending auto-delete alarm. TaskNotificationService reads
 * the same default shared preferences through these key and value constants.
 */
package com.motorola.blur.tasks;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.preference.RingtonePreference;
import android.util.Log;

public class TaskSettingActivity extends PreferenceActivity 
    implements SharedPreferences.OnSharedPreferenceChangeListener
{
    public static final String KEY_DEFAULT_REMINDER = "preferences_default_reminder";
    public static final String KEY_ALERTS_TYPE = "preferences_alerts_type";
    public static final String KEY_ALERTS_PERSISTENT = "alarm_in_persistent_mode";
    public static final String KEY_ALERTS_VIBRATE_WHEN = "preferences_alerts_vibrateWhen";
    public static final String KEY_ALERTS_RINGTONE = "preferences_alerts_ringtone";
    /**
     * When true, TaskNotificationService deletes completed tasks older than the
     * KEY_AUTO_DELETE_DAY count and sets an alarm for the next local midnight.
     */
    public static final String KEY_ALERTS_DELETE = "preference_auto_delete";
    /**
     * The day count is stored as a string of whole days and parsed by the service with
     * Long.parseLong. A task is deleted only once its age in whole days exceeds the count, so with
     * "30" a task completed 30.5 days ago is kept and one completed 31 days ago is deleted.
     */
    public static final String KEY_AUTO_DELETE_DAY = "preference_key_days_to_delete_tasks";
    private static Boolean mPerReminderEnabled = null;
    private static String mRingToneValue = null;
    private static String mVibrateValue = null;
    private static String mAlertTypeValue = null; 
    /**
     * Appended to the stored day count for the summary, so "30" shows as "30 days".
     */
    final static String autoDeletePostfix = " days";
    ListPreference mAlertType;
    ListPreference mVibrateWhen;
    RingtonePreference mRingtone;
    CheckBoxPreference mVibrate;
    CheckBoxPreference mAutoDelete;
    ListPreference mDeleteTime;

    // the value of all the setting in the activity
    public static final String ALERT_AUTO_DELETE_DAY_DEFAULT = "30";
    /**
     * With ALERTS, AlertActivity also pops up with the notification, and STATUS_BAR (the service's
     * default) only notifies. With OFF, due reminders are not marked at boot, and this screen
     * cancels task alarms.
     */
    public static final String ALERT_TYPE_ALERTS = "0";
    public static final String ALERT_TYPE_STATUS_BAR = "1";
    public static final String ALERT_TYPE_OFF = "2";
    
    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference){
    	Log.d("taskSetting","in the onPreferenceTreeClick the click key is "+preference.getKey());
    	// Every click returns true below, but only the auto-delete entry does work here; the
    	// checkbox has already toggled, so isChecked gives the new state.
    	if (preference.getKey() != null && preference.getKey().equals(KEY_ALERTS_DELETE) ) {
    	    if(mAutoDelete != null && mAutoDelete.isChecked()) {
    	        Intent it = new Intent(TaskNotificationService.TASK_AUTO_DELETE);
    	        it.setClass(this, TaskNotificationReceiver.class);
    	        Log.d("taskSetting", "auto delete is checked begin to send broadcast");
    	        sendBroadcast(it);
    	    } else {
    	        Log.d("taskSetting", "auto delete is not checked begin to cancel the alarm");
    	        cancleAutoDeleteAlarm(this);
    	    }
    	}
    	return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.settings);
        PreferenceScreen preferenceScreen = getPreferenceScreen();
        if (preferenceScreen != null) {
            preferenceScreen.getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
            mAlertType = (ListPreference)preferenceScreen.findPreference(KEY_ALERTS_TYPE);
            mVibrateWhen = (ListPreference) preferenceScreen.findPreference(KEY_ALERTS_VIBRATE_WHEN);
            mRingtone = (RingtonePreference) preferenceScreen.findPreference(KEY_ALERTS_RINGTONE);
            mAutoDelete = (CheckBoxPreference) preferenceScreen.findPreference(KEY_ALERTS_DELETE);
            mDeleteTime = (ListPreference) preferenceScreen.findPreference(KEY_AUTO_DELETE_DAY);
            if(mDeleteTime != null) {
                // The entry stays disabled until updateChildPreferences, called at the end of
                // onCreate, finds auto-delete checked.
                mDeleteTime.setEnabled(false);
            }
        }
        updateChildPreferences();
    }

    @Override
    protected void onDestroy() {
        // Registered in onCreate; a closed screen no longer reacts to changes.
        if (getPreferenceScreen() != null) {
            getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        }
        super.onDestroy();
    }
    
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Other keys, such as the ringtone or vibrate choice, need no enabling changes or
        // rescheduling.
        if (key.equals(KEY_ALERTS_TYPE) ||
            key.equals(KEY_ALERTS_DELETE) ||
            key.equals(KEY_AUTO_DELETE_DAY)
            ) {
            updateChildPreferences();
        }
    }
    
    private void updateChildPreferences() {
        // handle the vibrate for status bar
    	Log.d("tasksetting", "begin updataechildpreference");
        if(mAlertType != null && mAlertType.getValue().equals(ALERT_TYPE_OFF)){
        	Log.d("tasksetting", "after getValue in the ture");
            if(mVibrateWhen != null) {
                // Vibration is reset to its off default as well as disabled, so no vibrate choice
                // remains in effect while alerts are off.
                mVibrateWhen.setValue(getString(R.string.prefDefault_alerts_vibrate_false));
                mVibrateWhen.setEnabled(false);
            }
            if(mRingtone != null) {
                mRingtone.setEnabled(false);
            }
            TaskAlarmAdapter.cancleAlarm(this);
        }
        else {
        	Log.d("tasksetting", "after getValue in the fals");
            if(mVibrateWhen != null) {
                mVibrateWhen.setEnabled(true);
            }
            if(mRingtone != null) {
                mRingtone.setEnabled(true);
            }
            // reschedule alarm
            Log.d("tasksetting", "the setting change to alert_on begin to schedulealarm");
            // This runs on every call, including the one from onCreate, so opening the screen also
            // refreshes the next task alarm.
            TaskAlarmAdapter.scheduleAlarm(this, TaskNotificationService.ALERT_OFF);
        }
        
        // handle the delete feature setting 
        if(mAutoDelete != null && mAutoDelete.isChecked()){
            if(mDeleteTime != null) {
                mDeleteTime.setEnabled(true);
                String summary = mDeleteTime.getValue();
                if (summary != null)
                {
                    summary = summary + autoDeletePostfix;
                    mDeleteTime.setSummary(summary);
                }
            }
        } else if(mDeleteTime != null) {
            mDeleteTime.setEnabled(false);
        }
    }
    
    private void cancleAutoDeleteAlarm(Context context){
        Intent it = new Intent(TaskNotificationService.TASK_AUTO_DELETE);
        it.setClass(context, TaskNotificationReceiver.class);
        AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        // FLAG_NO_CREATE only returns an existing PendingIntent. This intent matches the one
        // TaskNotificationService schedules for auto delete (same action, receiver class and
        // request code 0), so that alarm is cancelled; when none exists, nothing happens.
        PendingIntent sender = PendingIntent.getBroadcast(context, 0, it, PendingIntent.FLAG_NO_CREATE);
        if (sender != null) {
            am.cancel(sender);
        }

    }
}
