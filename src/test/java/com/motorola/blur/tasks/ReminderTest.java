/*
 * Robolectric tests for the reminder chain. Inserting a task with a reminder_time creates a row in
 * the alerts table and schedules an RTC alarm for it. When that alarm, a boot or another broadcast
 * reaches TaskNotificationReceiver, it starts TaskNotificationService, which updates alert states,
 * posts one shared notification and may open AlertActivity. deliver carries each broadcast through
 * to the service, and the other helpers read the shadow alarm and notification managers, write
 * preferences, and create or change reminders. The tests also cover alert settings, completing and
 * deleting tasks, the alerts screen, time zone changes and the daily clean-up of completed tasks.
 */
package com.motorola.blur.tasks;

import static com.motorola.blur.tasks.TestData.context;
import static com.motorola.blur.tasks.TestData.count;
import static com.motorola.blur.tasks.TestData.row;
import static com.motorola.blur.tasks.TestData.task;
import static com.motorola.blur.tasks.TestData.uri;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;

import com.motorola.blur.tasks.provider.Tasks;

import java.util.Calendar;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class ReminderTest {
    /**
     * One minute in milliseconds.
     */
    private static final long MINUTE = 60000L;

    /**
     * Shadow of the alarm manager, used to read the alarms that were scheduled.
     */
    static ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) context().getSystemService(Context.ALARM_SERVICE));
    }

    /** The host's part: deliver a broadcast, then run the service that the receiver started. */
    static void deliver(Intent broadcast) {
        context().sendBroadcast(broadcast);
        shadowOf(Looper.getMainLooper()).idle();
        // The receiver only starts the service, and Robolectric records that start without running
        // it. The service is therefore built from the recorded intent and given startCommand, then
        // the looper is idled again for the work it posts.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        Robolectric.buildService(TaskNotificationService.class, started).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    static Notification notification() {
        NotificationManager nm = (NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE);
        // The service posts under the single id mNotificationId, which is why several reminders
        // appear as one notification.
        return shadowOf(nm).getNotification(TaskNotificationService.mNotificationId);
    }

    static void setting(String key, String value) {
        // commit writes synchronously, so the setting is in place before the next insert or
        // delivery.
        PreferenceManager.getDefaultSharedPreferences(context()).edit().putString(key, value).commit();
    }

    /**
     * The due time is 15 minutes after the reminder: remind T gives utc_end T + 900000. A task
     * inserted this way gets an alert row, as the first test checks.
     */
    static int reminderTask(String title, long remind) {
        return task(title, "utc_end", remind + 15 * MINUTE, "reminder_status", 0, "reminder_time", remind);
    }

    /**
     * columns alternates names and values. Values are cast to Long, so callers pass 1L rather than
     * 1, which would throw ClassCastException; callers pass a null where to change every alert.
     */
    static void setAlerts(String where, Object... columns) {
        ContentValues v = new ContentValues();
        for (int i = 0; i < columns.length; i += 2) v.put((String) columns[i], (Long) columns[i + 1]);
        context().getContentResolver().update(Tasks.Alerts.CONTENT_URI, v, where, null);
    }

    @Test
    public void aReminderFiresWithTheSettingsAlerts() {
        setting("preferences_alerts_type", "0");
        setting("preferences_alerts_vibrateWhen", "always");
        long remind = System.currentTimeMillis() + 10 * MINUTE;
        int id = reminderTask("Pay rent", remind);
        // A new alert starts in state 0 with alarmTime equal to reminder_time, and its alarm is
        // scheduled as RTC for exactly that time.
        assertEquals("state=0;alarmTime=" + remind, row(Tasks.Alerts.CONTENT_URI,
                new String[] {"state", "alarmTime"}, "event_id=" + id));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
        assertEquals(AlarmManager.RTC, alarm.type);
        assertEquals(remind, alarm.triggerAtTime);

        // The alarm's pending intent is delivered as the broadcast, as it would be when the alarm
        // goes off.
        deliver(shadowOf(alarm.operation).getSavedIntent());
        // Firing moves the alert to state 1.
        assertEquals("state=1", row(Tasks.Alerts.CONTENT_URI, new String[] {"state"}, "event_id=" + id));
        Notification n = notification();
        assertEquals("Pay rent", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Task reminder", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("Task reminder", n.tickerText.toString());
        // vibrateWhen "always" adds DEFAULT_VIBRATE, and the sound is the system's default
        // notification sound.
        assertTrue((n.defaults & Notification.DEFAULT_VIBRATE) != 0);
        assertEquals("content://settings/system/notification_sound", n.sound.toString());
        // With alerts type 0 the alerts screen is started as well.
        assertEquals(AlertActivity.class.getName(), shadowOf(RuntimeEnvironment.getApplication())
                .getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void severalRemindersShareOneNotification() {
        long remind = System.currentTimeMillis() + 10 * MINUTE;
        reminderTask("First", remind);
        reminderTask("Second", remind + MINUTE);
        reminderTask("Third", remind + 2 * MINUTE);
        // Moving every alarmTime a minute into the past makes all three due, so one boot delivery
        // fires them together.
        setAlerts(null, "alarmTime", System.currentTimeMillis() - MINUTE);
        deliver(new Intent(TaskNotificationService.BOOT_COMPLETED).setClass(context(), TaskNotificationReceiver.class));
        assertEquals(3, count(Tasks.Alerts.CONTENT_URI, "state=1"));
        // The notification titles one alert and sums up the other two as "and 2 more".
        assertEquals("and 2 more",
                notification().extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // With the alerts type left unset here, no alerts screen is started.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void completingOrDeletingMovesTheAlarmOn() {
        long remind = System.currentTimeMillis() + 10 * MINUTE;
        int first = reminderTask("First", remind);
        int second = reminderTask("Second", remind + 10 * MINUTE);
        ContentValues done = new ContentValues();
        done.put("is_completed", 1);
        // Completing the first task deletes its alert, and the alarm moves on to the second task's
        // time.
        context().getContentResolver().update(uri(first), done, null, null);
        assertEquals(0, count(Tasks.Alerts.CONTENT_URI, "event_id=" + first));
        assertEquals(remind + 10 * MINUTE, alarms().peekNextScheduledAlarm().triggerAtTime);
        // Deleting the last task removes its alert and leaves no alarm scheduled.
        context().getContentResolver().delete(uri(second), null, null);
        assertEquals(0, count(Tasks.Alerts.CONTENT_URI, null));
        assertNull(alarms().peekNextScheduledAlarm());
    }

    @Test
    public void alertsOffScheduleNothing() {
        // With alerts type 2 the insert schedules no alarm.
        setting("preferences_alerts_type", "2");
        reminderTask("Quiet", System.currentTimeMillis() + 10 * MINUTE);
        assertNull(alarms().peekNextScheduledAlarm());
    }

    @Test
    public void alertsScreenSnoozesDismissesAndOpensTasks() {
        long remind = System.currentTimeMillis() + 60 * MINUTE;
        int first = reminderTask("First", remind);
        int second = reminderTask("Second", remind + MINUTE);
        int third = reminderTask("Third", remind + 2 * MINUTE);
        // All three alerts are put in state 1 so the alerts screen lists them.
        setAlerts(null, "state", 1L);
        AlertActivity alerts = Robolectric.buildActivity(AlertActivity.class).setup().get();
        ListView list = (ListView) alerts.findViewById(R.id.alert_container);
        CheckBox all = (CheckBox) alerts.findViewById(R.id.all_event_checkbox);
        // Every row starts selected, so the all checkbox starts checked; clearing one row unchecks
        // it, and selecting that row again checks it.
        assertTrue(all.isChecked());
        View row = list.getAdapter().getView(1, null, list);
        row.findViewById(R.id.select_event).performClick();
        assertFalse(all.isChecked());
        ((CheckBox) row.findViewById(R.id.event_checkbox)).setChecked(true);
        assertTrue(all.isChecked());
        // Deselecting rows 1 and 2 leaves only First selected for the snooze.
        list.getAdapter().getView(1, null, list).findViewById(R.id.select_event).performClick();
        list.getAdapter().getView(2, null, list).findViewById(R.id.select_event).performClick();

        long before = System.currentTimeMillis();
        // Snooze returns First to state 0 with an alarmTime five minutes on, bounded by the clock
        // before and after the click. It schedules the alarm for that time and keeps the screen
        // open for the alerts that remain.
        alerts.findViewById(R.id.snooze_event).performClick();
        assertEquals("state=0", row(Tasks.Alerts.CONTENT_URI, new String[] {"state"}, "event_id=" + first));
        long snoozed = Long.parseLong(row(Tasks.Alerts.CONTENT_URI, new String[] {"alarmTime"},
                "event_id=" + first).substring("alarmTime=".length()));
        assertTrue(snoozed >= before + 5 * MINUTE && snoozed <= System.currentTimeMillis() + 5 * MINUTE);
        assertEquals(snoozed, alarms().peekNextScheduledAlarm().triggerAtTime);
        assertFalse(alerts.isFinishing());

        // The snoozed alert has left the list, so row 0 is now Second, which dismiss moves to
        // state 2.
        list.getAdapter().getView(0, null, list).findViewById(R.id.select_event).performClick();
        alerts.findViewById(R.id.dismiss_event).performClick();
        assertEquals("state=2", row(Tasks.Alerts.CONTENT_URI, new String[] {"state"}, "event_id=" + second));

        // a title opens its task and dismisses its alert
        shadowOf(Looper.getMainLooper()).idle();
        // After the idle the list has laid out its rows, and the first child holds Third. Clicking
        // its title dismisses its alert, opens its task URI and finishes the screen.
        list.getChildAt(0).findViewById(R.id.event_info).performClick();
        assertEquals("state=2", row(Tasks.Alerts.CONTENT_URI, new String[] {"state"}, "event_id=" + third));
        assertEquals(uri(third), shadowOf(alerts).getNextStartedActivity().getData());
        assertTrue(alerts.isFinishing());
    }

    @Test
    public void dismissingTheNotificationDismissesItsAlerts() {
        reminderTask("First", System.currentTimeMillis() + 10 * MINUTE);
        setAlerts(null, "state", 1L);
        // This broadcast moves fired alerts to state 2.
        deliver(new Intent("com.motorola.task.clear_all_notification").setClass(context(), TaskNotificationReceiver.class));
        assertEquals(1, count(Tasks.Alerts.CONTENT_URI, "state=2"));
    }

    @Test
    public void bootNotifiesMissedRemindersAndSetsTheAlarmAgain() {
        setting("preferences_alerts_type", "0");
        long future = System.currentTimeMillis() + 30 * MINUTE;
        int missed = reminderTask("Missed", System.currentTimeMillis() + 10 * MINUTE);
        reminderTask("Coming", future);
        // Only the Missed alert is moved into the past; Coming stays ahead.
        setAlerts("event_id=" + missed, "alarmTime", System.currentTimeMillis() - MINUTE);
        PreferenceManager.getDefaultSharedPreferences(context()).edit().putBoolean("preference_auto_delete", true).commit();
        // Boot also runs the clean-up: with auto delete on, this task completed 40 days ago is
        // removed.
        int old = task("Old", "is_completed", 1, "completed_date", System.currentTimeMillis() - 40 * TestData.DAY);
        // Clearing the scheduled alarms mimics a restart, so any alarm found afterwards was set
        // while handling the boot.
        alarms().getScheduledAlarms().clear();

        deliver(new Intent(TaskNotificationService.BOOT_COMPLETED).setClass(context(), TaskNotificationReceiver.class));
        assertEquals("state=1", row(Tasks.Alerts.CONTENT_URI, new String[] {"state"}, "event_id=" + missed));
        assertEquals("Missed", notification().extras.getString(Notification.EXTRA_TITLE));
        // never notified before, so it alerts: with the alerts type, the alerts screen opens
        assertEquals(AlertActivity.class.getName(), shadowOf(RuntimeEnvironment.getApplication())
                .getNextStartedActivity().getComponent().getClassName());
        assertEquals(0, count(uri(old), null));
        // Boot schedules the alarm for the future reminder again.
        assertNotNull(alarms().getScheduledAlarms().stream().filter(a -> a.triggerAtTime == future)
                .findFirst().orElse(null));
    }

    @Test
    public void timeZoneChangeMovesTheDayOffset() {
        TimeZone original = TimeZone.getDefault();
        try {
            TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
            deliver(new Intent(Intent.ACTION_TIMEZONE_CHANGED).setClass(context(), TaskNotificationReceiver.class));
            // The receiver stores the new zone's raw offset, 9 h = 32,400,000 ms for Tokyo, in the
            // static field that the day calculations use.
            assertEquals(9 * 3600000L, Tasks.Events.OFFSET_TIME_IN_MILLSECONDS);
        } finally {
            // The offset is static state seen by later tests, so both the default zone and the
            // field are restored.
            TimeZone.setDefault(original);
            Tasks.Events.OFFSET_TIME_IN_MILLSECONDS = original.getRawOffset();
        }
    }

    @Test
    public void cleanUpDeletesTasksCompletedLongerAgoAndRunsAgainAtMidnight() {
        PreferenceManager.getDefaultSharedPreferences(context()).edit().putBoolean("preference_auto_delete", true)
                .putString("preference_key_days_to_delete_tasks", "7").commit();
        long now = System.currentTimeMillis();
        // With a 7-day setting, a task completed 8 days and a minute ago is deleted. One completed
        // 7 days and a minute ago is kept, so the cut-off lies beyond exactly seven days. A task
        // that is not completed is kept whatever its completed_date.
        int old = task("Old", "is_completed", 1, "completed_date", now - 8 * TestData.DAY - MINUTE);
        int edge = task("Edge", "is_completed", 1, "completed_date", now - 7 * TestData.DAY - MINUTE);
        int open = task("Open", "completed_date", now - 30 * TestData.DAY);
        deliver(new Intent("task_auto_delete").setClass(context(), TaskNotificationReceiver.class));
        assertEquals(0, count(uri(old), null));
        assertEquals(1, count(uri(edge), null));
        assertEquals(1, count(uri(open), null));

        // The next clean-up run is expected at the coming local midnight, within one second.
        Calendar midnight = Calendar.getInstance();
        midnight.set(Calendar.HOUR_OF_DAY, 0);
        midnight.set(Calendar.MINUTE, 0);
        midnight.set(Calendar.SECOND, 0);
        midnight.add(Calendar.DAY_OF_MONTH, 1);
        long next = alarms().peekNextScheduledAlarm().triggerAtTime;
        assertTrue(Math.abs(next - midnight.getTimeInMillis()) < 1000);
    }
}
