/*
 * Robolectric tests for EventInfoActivity, opened with ACTION_VIEW on a task URI. Changes made on
 * that screen through the star checkbox, the completed box and the tag picker are written to the
 * provider at once, and the tests read them back with TestData.row and count. The title bar
 * buttons open the editor and share the task as an .ics file, while menu items 0 and 1 open the
 * task list and delete. With the import extras the same screen offers Save or Update and Cancel,
 * and the tests check the provider after the activity has been destroyed.
 */
package com.motorola.blur.tasks;

import static com.motorola.blur.tasks.TestData.count;
import static com.motorola.blur.tasks.TestData.row;
import static com.motorola.blur.tasks.TestData.tag;
import static com.motorola.blur.tasks.TestData.task;
import static com.motorola.blur.tasks.TestData.uri;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.motorola.blur.tasks.provider.Tasks;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class EventInfoActivityTest {

    /**
     * Text of the TextView with the given id.
     */
    private static String text(EventInfoActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static EventInfoActivity open(Intent intent) {
        return Robolectric.buildActivity(EventInfoActivity.class, intent).setup().get();
    }

    @Test
    public void showsTheTaskAndSavesChangesAtOnce() {
        // A due date two days back makes the task overdue, and the start a day earlier makes both
        // Start and Due lines appear.
        long due = System.currentTimeMillis() - 2 * TestData.DAY;
        int id = TestData.taggedTask("Pay rent", new Object[] {"utc_start", due - TestData.DAY, "utc_end", due,
                "priority", 1, "percentage_complete", 3, "description", "by transfer",
                "reminder_status", 0, "reminder_time", due - 15 * 60000L}, tag("Home"), tag("Work"));
        EventInfoActivity info = open(new Intent(Intent.ACTION_VIEW, uri(id)));
        TextView title = (TextView) info.findViewById(R.id.title);
        // The title color and the overdue row follow the task's state: completing it below changes
        // the color and hides the row.
        assertEquals(0xFFC00000, title.getCurrentTextColor());
        // Priority 1 reads as High priority, and percentage_complete 3 as 30% complete.
        assertEquals("High priority; 30% complete", text(info, R.id.priority_percentage_data));
        assertTrue(text(info, R.id.start_end_time).startsWith("Start: "));
        assertTrue(text(info, R.id.start_end_time).contains("\nDue: "));
        assertEquals(View.VISIBLE, info.findViewById(R.id.overdue_container).getVisibility());
        assertEquals("by transfer", text(info, R.id.description));
        // A reminder_time 15 minutes before utc_end is shown as that difference.
        assertEquals("15 minutes before", text(info, R.id.reminder_value));
        // The label carries the tag count, here 2.
        assertEquals("Tags(2)", text(info, R.id.tag_label));
        assertEquals("Home, Work", text(info, R.id.tag_names));

        info.findViewById(R.id.int_titlebar_checkbox).performClick();
        info.findViewById(R.id.completed).performClick();
        // Completing also sets percentage_complete to 10, the full value in tenths.
        assertEquals("starred=1;is_completed=1;percentage_complete=10",
                row(uri(id), new String[] {"starred", "is_completed", "percentage_complete"}, null));
        assertEquals(0xFF808080, title.getCurrentTextColor());
        assertEquals(View.GONE, info.findViewById(R.id.overdue_container).getVisibility());

        // the tag picker's choice is saved: untick Home
        info.findViewById(R.id.tag_container).performClick();
        android.app.Dialog picker = ShadowDialog.getLatestDialog();
        ListView tags = (ListView) picker.findViewById(R.id.corpus_list);
        // Item 0 is Home. Clicking it unticks it, and the abwidget's first child applies the
        // choice, which is saved to the associations at once and leaves Work.
        tags.getAdapter().getView(0, null, tags).performClick();
        ((ViewGroup) picker.findViewById(R.id.abwidget)).getChildAt(0).performClick();
        assertEquals("Work", text(info, R.id.tag_names));
        assertEquals("name=Work", row(Tasks.Associations.CONTENT_URI, new String[] {"tag_name"}, "event_id=" + id));

        info.findViewById(R.id.int_titlebar_button1).performClick();
        Intent edit = shadowOf(info).getNextStartedActivity();
        assertEquals(EditEvent.class.getName(), edit.getComponent().getClassName());
        assertEquals(uri(id), edit.getData());
        // Menu id 0 starts TaskListActivity. Id 1 asks for confirmation, and its positive button
        // deletes the task and finishes the screen.
        info.onOptionsItemSelected(new RoboMenuItem(0));
        assertEquals(TaskListActivity.class.getName(),
                shadowOf(info).getNextStartedActivity().getComponent().getClassName());
        info.onOptionsItemSelected(new RoboMenuItem(1));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(info.isFinishing());
        assertEquals(0, count(Tasks.Events.CONTENT_URI, null));
    }

    @Test
    public void sharesTheTaskAsAnIcsFile() throws Exception {
        int id = TestData.taggedTask("Pay rent", new Object[] {"utc_end", 1767225600000L, "priority", 5,
                "percentage_complete", 4, "description", "rent, flat 2", "uid", "UID-1"}, tag("Home"));
        ActivityController<EventInfoActivity> controller =
                Robolectric.buildActivity(EventInfoActivity.class, new Intent(Intent.ACTION_VIEW, uri(id))).setup();
        EventInfoActivity info = controller.get();
        // With external storage removed, sharing only shows a toast.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        info.findViewById(R.id.int_titlebar_button2).performClick();
        assertEquals("Insert an SD card to share the task", ShadowToast.getTextOfLatestToast());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        info.findViewById(R.id.int_titlebar_button2).performClick();
        // The started activity carries the ACTION_SEND intent in EXTRA_INTENT, so the send intent
        // is read from that extra.
        Intent send = shadowOf(info).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri file = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The file is named "Task_" plus the title, and its path comes from the stream URI, so the
        // test can read the written bytes back.
        assertTrue(file.getPath().endsWith("Task_Pay rent.ics"));
        String ics = new String(Files.readAllBytes(Paths.get(file.getPath())), "UTF-8");
        // Lines end in CRLF. utc_end becomes a UTC DUE value ending in Z, percentage_complete 4
        // becomes PERCENT-COMPLETE 40, the comma in the description is escaped as "\," and the tag
        // becomes CATEGORIES.
        assertTrue(ics, ics.startsWith("BEGIN:VCALENDAR\r\nMETHOD:REQUEST\r\n"));
        assertTrue(ics, ics.contains("BEGIN:VTODO\r\nDUE:20260101T000000Z\r\nPRIORITY:5\r\nDTSTAMP:"));
        assertTrue(ics, ics.contains("UID:UID-1\r\nPERCENT-COMPLETE:40\r\nSUMMARY:Pay rent\r\n"
                + "DESCRIPTION:rent\\, flat 2\r\nCATEGORIES:Home\r\nEND:VTODO\r\nEND:VCALENDAR\r\n"));
        // The plain-text version ends with a blank line followed by the description, unescaped.
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith("\n\nrent, flat 2"));

        // a description cleared in the editor is no longer shared
        ContentValues cleared = new ContentValues();
        cleared.put("description", "");
        TestData.context().getContentResolver().update(uri(id), cleared, null, null);
        // Pausing and resuming makes the screen read the task again, so the empty description is
        // picked up before the next share.
        controller.pause().resume();
        info.findViewById(R.id.int_titlebar_button2).performClick();
        send = shadowOf(info).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertFalse(send.getStringExtra(Intent.EXTRA_TEXT).contains("flat 2"));
    }

    /**
     * Builds the import form of the view intent: the boolean extra marks the task as coming from
     * another app, and tags are the tag names it brings.
     */
    private static Intent importIntent(int id, String... tags) {
        return new Intent(Intent.ACTION_VIEW, uri(id)).putExtra("key_view_from_other_app", true)
                .putExtra("key_extra_tags_string_array", tags);
    }

    @Test
    public void importSavesANewTaskWithItsTags() {
        tag("Home");
        // The imported task is already a row; the screen decides whether to keep it as new or
        // merge it into a task with the same uid.
        int imported = task("Imported", "uid", "U-1");
        ActivityController<EventInfoActivity> c = Robolectric.buildActivity(EventInfoActivity.class,
                importIntent(imported, "Home", "Trip")).setup();
        // No other task has uid U-1, so the button reads Save.
        assertEquals("Save", text(c.get(), R.id.savebutton));
        c.get().findViewById(R.id.savebutton).performClick();
        // The lifecycle runs through destroy before counting, so the checks see the provider after
        // the screen is gone.
        c.pause().stop().destroy();
        // The imported row itself remains as the only task.
        assertEquals(1, count(Tasks.Events.CONTENT_URI, null));
        // Home is reused and Trip is created, giving two tags that are not marked untagged.
        assertEquals(2, count(Tasks.Tags.CONTENT_URI, "is_untagged=0"));
        assertEquals(3, count(Tasks.Associations.CONTENT_URI, "event_id=" + imported));
    }

    @Test
    public void importUpdatesTheTaskWithTheSameUid() {
        int home = tag("Home");
        int existing = TestData.taggedTask("Old title", new Object[] {"uid", "U-1", "priority", 3}, home);
        int imported = task("New title", "uid", "U-1", "priority", 1, "description", "changed");
        ActivityController<EventInfoActivity> c = Robolectric.buildActivity(EventInfoActivity.class,
                importIntent(imported, "Work")).setup();
        // An existing task with the same uid turns the button into Update.
        assertEquals("Update", text(c.get(), R.id.savebutton));
        c.get().findViewById(R.id.savebutton).performClick();
        c.pause().stop().destroy();
        // Updating copies the imported fields onto the existing row, removes the imported row and
        // gives the existing task the imported tags.
        assertEquals("title=New title;priority=1;description=changed",
                row(uri(existing), new String[] {"title", "priority", "description"}, null));
        assertEquals(0, count(uri(imported), null));
        assertEquals("name=Work", row(Tasks.Associations.CONTENT_URI, new String[] {"tag_name"},
                "event_id=" + existing));

        // cancel drops the imported row
        int again = task("Again", "uid", "U-2");
        c = Robolectric.buildActivity(EventInfoActivity.class, importIntent(again)).setup();
        c.get().findViewById(R.id.cancelbutton).performClick();
        c.pause().stop().destroy();
        assertEquals(0, count(uri(again), null));
    }
}
