/*
 * Runs the task settings screen under Robolectric and checks the side effects of its preferences.
 * The first test checks that the alert type turns the vibrate and ringtone preferences on or off
 * and drops or restores the scheduled reminder alarm, and that auto-delete turns the days list on
 * or off, sends a cleanup broadcast and cancels an alarm. The second test checks that the default
 * reminder chosen here appears in the task editor's reminder spinner. Each test builds its own
 * activity. The reminderTask and alarms helpers come from ReminderTest.
 */
package com.motorola.blur.tasks;

import static com.motorola.blur.tasks.ReminderTest.alarms;
import static com.motorola.blur.tasks.ReminderTest.reminderTask;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TaskSettingActivityTest {

    @Test
    public void alertTypeAndAutoDeleteDriveTheirAlarms() {
        // A reminder 600000 ms (ten minutes) ahead gives the alarm manager one alarm, so the alert
        // type switches below can be seen to remove it and bring it back.
        reminderTask("Pay rent", System.currentTimeMillis() + 600000L);
        TaskSettingActivity settings = Robolectric.buildActivity(TaskSettingActivity.class).setup().get();
        ListPreference type = (ListPreference) settings.findPreference("preferences_alerts_type");
        Preference vibrate = settings.findPreference("preferences_alerts_vibrateWhen");
        Preference ringtone = settings.findPreference("preferences_alerts_ringtone");
        // The test never sets the alert type before this check, so "1" with vibrate enabled must
        // be the screen's starting state.
        assertEquals("1", type.getValue());
        assertTrue(vibrate.isEnabled());

        // Type "2" is expected to disable both dependent preferences, force vibrate to "never" and
        // leave nothing scheduled; going back to "1" must re-enable both and schedule the alarm
        // again.
        type.setValue("2");
        assertFalse(vibrate.isEnabled());
        assertFalse(ringtone.isEnabled());
        assertEquals("never", ((ListPreference) vibrate).getValue());
        assertNull(alarms().peekNextScheduledAlarm());
        type.setValue("1");
        assertTrue(vibrate.isEnabled() && ringtone.isEnabled());
        assertNotNull(alarms().peekNextScheduledAlarm());

        CheckBoxPreference autoDelete = (CheckBoxPreference) settings.findPreference("preference_auto_delete");
        ListPreference days = (ListPreference) settings.findPreference("preference_key_days_to_delete_tasks");
        assertFalse(days.isEnabled());
        autoDelete.setChecked(true);
        // setChecked does not run the activity's click handling, so onPreferenceTreeClick is
        // called by hand; without it the days list would stay disabled and no broadcast would be
        // sent.
        settings.onPreferenceTreeClick(settings.getPreferenceScreen(), autoDelete);
        assertTrue(days.isEnabled());
        assertEquals("30 days", days.getSummary().toString());
        // Index 0 assumes the auto-delete broadcast is the first one sent in this test.
        Intent cleanUp = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0);
        assertEquals("task_auto_delete", cleanUp.getAction());
        // The summary follows the stored value, so "7" reads "7 days" where the starting value
        // read "30 days".
        days.setValue("7");
        assertEquals("7 days", days.getSummary().toString());

        // The broadcast is delivered first, so its receiver runs before the alarm count is taken;
        // unchecking auto-delete must then remove exactly one alarm from that count.
        ReminderTest.deliver(cleanUp);
        int scheduled = alarms().getScheduledAlarms().size();
        autoDelete.setChecked(false);
        settings.onPreferenceTreeClick(settings.getPreferenceScreen(), autoDelete);
        assertFalse(days.isEnabled());
        assertEquals(scheduled - 1, alarms().getScheduledAlarms().size());
    }

    @Test
    public void defaultReminderIsUsedByTheEditor() {
        ListPreference reminder = (ListPreference) Robolectric.buildActivity(TaskSettingActivity.class).setup().get()
                .findPreference("preferences_default_reminder");
        // "60" is expected to show in the editor as "1 hour before".
        reminder.setValue("60");
        EditEvent editor = Robolectric.buildActivity(EditEvent.class).setup().get();
        // The spinner is read only after an end date is confirmed through the date dialog's
        // positive button and the main looper is drained, so any posted work that applies the
        // reminder has run.
        editor.findViewById(R.id.end_date).performClick();
        android.app.DatePickerDialog picker = (android.app.DatePickerDialog)
                org.robolectric.shadows.ShadowDialog.getLatestDialog();
        picker.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("1 hour before", ((android.widget.Spinner) editor.findViewById(R.id.reminder_spinner))
                .getSelectedItem().toString());
    }
}
