/*
 * Robolectric tests that drive the EditEvent screen through its views, pickers, dialogs and
 * toasts, then read back what it stored through the Tasks provider using the TestData helpers. The
 * assertions read row as the named columns in "name=value" form, joined by semicolons, or null
 * when nothing matches. count gives the number of matching rows. The two private helpers wrap the
 * picker dialogs and idle the main looper after their clicks, so work the screen posts has run
 * before anything is checked. The tests cover a new task with every field, the default picker
 * date, discard, back, recreation, and editing and deleting a stored task.
 */
package com.motorola.blur.tasks;

import static com.motorola.blur.tasks.TestData.due;
import static com.motorola.blur.tasks.TestData.row;
import static com.motorola.blur.tasks.TestData.tag;
import static com.motorola.blur.tasks.TestData.task;
import static com.motorola.blur.tasks.TestData.uri;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.motorola.blur.tasks.provider.Tasks;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class EditEventTest {
    private static final String[] COLUMNS = {"title", "description", "starred", "priority",
            "percentage_complete", "is_completed", "reminder_status"};

    /**
     * Opens the date picker behind buttonId, sets it to day's date and confirms with the positive
     * button.
     */
    private static void pickDate(EditEvent editor, int buttonId, Calendar day) {
        editor.findViewById(buttonId).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Types newTag into the tag dialog's field and clicks its button, then clicks the first child
     * of the abwidget bar; after that the tests expect the typed tag to be the one chosen.
     */
    private static void pickTags(Dialog dialog, String newTag) {
        ((EditText) dialog.findViewById(R.id.edit_tag)).setText(newTag);
        dialog.findViewById(R.id.button).performClick();
        ((ViewGroup) dialog.findViewById(R.id.abwidget)).getChildAt(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void newTaskIsSavedWithAllItsFields() {
        tag("Home");
        EditEvent editor = Robolectric.buildActivity(EditEvent.class).setup().get();
        // Save starts disabled, and a title made only of spaces is refused with a toast.
        assertFalse(editor.findViewById(R.id.save).isEnabled());
        ((EditText) editor.findViewById(R.id.title)).setText("   ");
        editor.findViewById(R.id.save).performClick();
        assertEquals("Enter a title for the task", ShadowToast.getTextOfLatestToast());

        ((EditText) editor.findViewById(R.id.title)).setText("Pay rent");
        ((EditText) editor.findViewById(R.id.description)).setText("by transfer");
        editor.findViewById(R.id.starred).performClick();
        Calendar dueDay = Calendar.getInstance();
        dueDay.add(Calendar.DAY_OF_MONTH, 2);
        // Choosing a due date is what brings up the reminder row checked below.
        pickDate(editor, R.id.end_date, dueDay);
        // the reminder row appears with the settings' default, 15 minutes
        assertTrue(editor.findViewById(R.id.select_reminder_container).isShown());
        // a start after the due date is refused
        Calendar late = (Calendar) dueDay.clone();
        late.add(Calendar.DAY_OF_MONTH, 1);
        editor.findViewById(R.id.extra_switch).performClick();
        pickDate(editor, R.id.start_date, late);
        assertEquals("The due date cannot be before the start date", ShadowToast.getTextOfLatestToast());
        ((Spinner) editor.findViewById(R.id.priority_spinner)).setSelection(0);
        ((Spinner) editor.findViewById(R.id.complete_spinner)).setSelection(3);
        // Home exists but is not chosen, so only the typed Work is shown and, after saving,
        // stored.
        editor.findViewById(R.id.tag_container).performClick();
        pickTags(ShadowDialog.getLatestDialog(), "Work");
        assertEquals("Work", ((TextView) editor.findViewById(R.id.tag_names)).getText().toString());

        editor.findViewById(R.id.save).performClick();
        assertTrue(editor.isFinishing());
        // Spinner positions map to stored values: priority position 0 is stored as 1, and
        // completion position 3 as percentage_complete 3, a value in tenths that the info screen
        // shows as 30%.
        assertEquals("title=Pay rent;description=by transfer;starred=1;priority=1;percentage_complete=3;"
                + "is_completed=0;reminder_status=0", row(Tasks.Events.CONTENT_URI, COLUMNS, null));
        // Because the later start was refused, utc_start holds the fixed value asserted here and
        // not that day. The reminder is read back in minutes by an SQL expression: (utc_end -
        // reminder_time) / 60000 = 15 for the default.
        assertEquals("utc_start=1152921504606846975;minutes_before=15", row(Tasks.Events.CONTENT_URI,
                new String[] {"utc_start", "(utc_end - reminder_time) / 60000 AS minutes_before"}, null));
        assertEquals("name=Work", row(Tasks.Associations.CONTENT_URI, new String[] {"tag_name"}, null));
    }

    @Test
    public void aNewTasksPickersOpenOnTodayAndATimeAloneGivesTodaysDate() {
        // the pickers start at the next quarter hour: today's date, or tomorrow's from 23:45
        Calendar day = Calendar.getInstance();
        // Adding 15 minutes to now lands on the same day as the next quarter hour, since that mark
        // is at most 15 minutes away: at 23:50 both fall on tomorrow, and at 23:40 both fall on
        // today.
        day.add(Calendar.MINUTE, 15);
        EditEvent editor = Robolectric.buildActivity(EditEvent.class).setup().get();
        editor.findViewById(R.id.end_date).performClick();
        DatePicker datePicker = ((DatePickerDialog) ShadowDialog.getLatestDialog()).getDatePicker();
        // DatePicker months are zero based like Calendar.MONTH, so the two strings compare
        // directly.
        assertEquals(day.get(Calendar.YEAR) + "-" + day.get(Calendar.MONTH) + "-" + day.get(Calendar.DAY_OF_MONTH),
                datePicker.getYear() + "-" + datePicker.getMonth() + "-" + datePicker.getDayOfMonth());
        ShadowDialog.getLatestDialog().cancel();

        ((EditText) editor.findViewById(R.id.title)).setText("Call the bank");
        // Only the time is set, so the saved date must come from the picker's starting day.
        editor.findViewById(R.id.end_time).performClick();
        TimePickerDialog timePicker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        timePicker.updateTime(18, 30);
        timePicker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        editor.findViewById(R.id.save).performClick();
        Calendar due = Calendar.getInstance();
        // substring(8) drops the "utc_end=" prefix that row puts before the value.
        due.setTimeInMillis(Long.parseLong(row(Tasks.Events.CONTENT_URI, new String[] {"utc_end"}, null).substring(8)));
        // Day of year and year together fix the date; the hour and minute print unpadded, so 18:30
        // compares as "18:30".
        assertEquals(day.get(Calendar.DAY_OF_YEAR) + " 18:30", due.get(Calendar.DAY_OF_YEAR) + " "
                + due.get(Calendar.HOUR_OF_DAY) + ":" + due.get(Calendar.MINUTE));
        assertEquals(day.get(Calendar.YEAR), due.get(Calendar.YEAR));
    }

    @Test
    public void discardSavesNothingAndBackSavesAnUntaggedTask() {
        EditEvent editor = Robolectric.buildActivity(EditEvent.class).setup().get();
        ((EditText) editor.findViewById(R.id.title)).setText("Thrown away");
        editor.findViewById(R.id.discard).performClick();
        Robolectric.buildActivity(EditEvent.class).setup().get();
        // Discard leaves no stored task.
        assertNull(row(Tasks.Events.CONTENT_URI, new String[] {"title"}, null));

        editor = Robolectric.buildActivity(EditEvent.class).setup().get();
        ((EditText) editor.findViewById(R.id.title)).setText("Kept");
        // Back saves instead of discarding: the task is stored with reminder_status 3, and its
        // association row is marked untagged.
        editor.onBackPressed();
        assertEquals("title=Kept;reminder_status=3", row(Tasks.Events.CONTENT_URI,
                new String[] {"title", "reminder_status"}, null));
        assertEquals("is_untagged=1", row(Tasks.Associations.CONTENT_URI, new String[] {"is_untagged"}, null));
    }

    @Test
    public void aNewTaskAutosavedWhenItsScreenIsRecreatedIsSavedOnce() {
        // started as the dashboard starts it; a recreated screen is handed the same intent
        ActivityController<EditEvent> controller =
                Robolectric.buildActivity(EditEvent.class, new Intent(Intent.ACTION_EDIT)).setup();
        ((EditText) controller.get().findViewById(R.id.title)).setText("Once");
        // The recreated screen gets the same ACTION_EDIT intent with no data URI, and the count of
        // one shows that the later save did not add a second row beside the one stored on
        // recreation.
        controller.recreate();
        controller.get().findViewById(R.id.save).performClick();
        assertEquals(1, TestData.count(Tasks.Events.CONTENT_URI, null));
    }

    @Test
    public void editShowsTheStoredTaskSavesAndDeletes() {
        int home = tag("Home");
        ContentValues account = new ContentValues();
        account.put("account_name", "Mail");
        // The account id is the last path segment of the URI the insert returns; it is kept to
        // check that saving preserves account_id.
        String other = TestData.context().getContentResolver().insert(Tasks.Accounts.CONTENT_URI, account)
                .getLastPathSegment();
        int id = TestData.taggedTask("Water plants", new Object[] {"utc_end", System.currentTimeMillis() + 3 * TestData.DAY,
                "priority", 5, "percentage_complete", 4, "description", "balcony",
                "account_id", Integer.parseInt(other)}, home);
        Intent intent = new Intent(Intent.ACTION_EDIT, uri(id));
        EditEvent editor = Robolectric.buildActivity(EditEvent.class, intent).setup().get();
        assertEquals("Water plants", ((EditText) editor.findViewById(R.id.title)).getText().toString());
        // Stored priority 5 shows as spinner position 2, and percentage_complete 4 as position 4.
        assertEquals(2, ((Spinner) editor.findViewById(R.id.priority_spinner)).getSelectedItemPosition());
        assertEquals(4, ((Spinner) editor.findViewById(R.id.complete_spinner)).getSelectedItemPosition());
        assertEquals("Home", ((TextView) editor.findViewById(R.id.tag_names)).getText().toString());

        ((EditText) editor.findViewById(R.id.title)).setText("Water all plants");
        ((Spinner) editor.findViewById(R.id.complete_spinner)).setSelection(10);
        editor.findViewById(R.id.tag_container).performClick();
        pickTags(ShadowDialog.getLatestDialog(), "Garden");
        editor.findViewById(R.id.save).performClick();
        assertEquals("title=Water all plants;is_completed=1;account_id=" + other,
                row(uri(id), new String[] {"title", "is_completed", "account_id"}, null));
        // Two associations remain: the earlier Home plus the picked Garden.
        assertEquals(2, TestData.count(Tasks.Associations.CONTENT_URI, "event_id=" + id));

        editor = Robolectric.buildActivity(EditEvent.class, intent).setup().get();
        // Deleting needs the confirmation dialog's positive button, and idling lets the posted
        // work finish before the checks.
        editor.findViewById(R.id.delete).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(editor.isFinishing());
        assertEquals(0, TestData.count(Tasks.Events.CONTENT_URI, null));
    }
}
