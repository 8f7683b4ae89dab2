/*
 * Checks the task list screen's modes, its filter and tag dialogs, and the section headers it
 * builds, over five tasks seeded before each test. Each test opens the activity with a query mode
 * and, optionally, a tag id in the intent. The rows helper flattens the list into header and title
 * strings, replacing date headers with DAY so the expected values do not depend on today's date.
 */
package com.motorola.blur.tasks;

import static com.motorola.blur.tasks.TestData.due;
import static com.motorola.blur.tasks.TestData.tag;
import static com.motorola.blur.tasks.TestData.task;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class TaskListActivityTest {
    /**
     * Id of the Home tag, set again before each test and used to open lists narrowed to it.
     */
    private int mHome;

    @Before
    public void makeTasks() {
        mHome = tag("Home");
        int work = tag("Work");
        TestData.taggedTask("late", new Object[] {"utc_end", System.currentTimeMillis() - 2 * TestData.DAY,
                "priority", 1}, mHome);
        TestData.taggedTask("today", new Object[] {"utc_end", System.currentTimeMillis(), "starred", 1}, work);
        task("later", "utc_end", System.currentTimeMillis() + 3 * TestData.DAY, "priority", 5);
        task("someday");
        task("done", "utc_end", System.currentTimeMillis() + 3 * TestData.DAY, "is_completed", 1);
    }

    /**
     * Without a tag id the intent carries no START_TAG_ID, and the list spans all tags.
     */
    private static TaskListActivity open(int mode, Integer tagId) {
        Intent intent = new Intent().putExtra("START_QUERY_MODE", mode);
        if (tagId != null) intent.putExtra("START_TAG_ID", tagId.intValue());
        return Robolectric.buildActivity(TaskListActivity.class, intent).setup().get();
    }

    /** Each section header as "[header]", then the titles of its rows. */
    private static List<String> rows(TaskListActivity list) {
        ListView view = list.getListView();
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < view.getAdapter().getCount(); i++) {
            View row = view.getAdapter().getView(i, null, view);
            TextView header = (TextView) row.findViewById(R.id.tasks_list_sections_header);
            // Only a row that opens a section shows its header; the rest keep it hidden.
            if (header.getVisibility() == View.VISIBLE) {
                // The regex turns a leading word and number, with an optional comma and number,
                // into DAY; the count in brackets stays.
                rows.add("[" + header.getText().toString().replaceAll("^\\w+ \\d+(, \\d+)?", "DAY") + "]");
            }
            rows.add(((TextView) row.findViewById(R.id.tasks_list_descriptions_data1)).getText().toString());
        }
        return rows;
    }

    private static String title(TaskListActivity list) {
        return ((TextView) list.findViewById(R.id.int_titlebar_label)).getText().toString();
    }

    @Test
    public void listsByModeAndChangesThroughTheDialogs() {
        TaskListActivity list = open(0, null);
        assertEquals("All tasks", title(list));
        // Completed tasks are hidden by default: one section per due day, then No date.
        assertEquals("[[DAY (1)], late, [DAY (1)], today, [DAY (1)], later, [No date (1)], someday]",
                rows(list).toString());

        // the filter dialog shows completed tasks and changes the mode
        list.findViewById(R.id.int_titlebar_button1).performClick();
        Dialog filter = ShadowDialog.getLatestDialog();
        ((ToggleButton) filter.findViewById(R.id.tasks_list_toggle_button)).setChecked(true);
        // Showing completed tasks adds done, giving 5; headers sit inside rows, not as extra
        // items.
        assertEquals(5, list.getListView().getAdapter().getCount());
        // Grid cell 4 switches the list to priority mode.
        shadowOf((GridView) filter.findViewById(R.id.corpus_grid)).performItemClick(4);
        assertEquals("Tasks by priority", title(list));
        // late, with priority 1, heads the High section and later, with priority 5, the Low one;
        // the other three fall under Normal.
        assertEquals("[[High priority (1)], late, [Normal priority (3)], today, done, someday, "
                + "[Low priority (1)], later]", rows(list).toString());

        // the tag dialog narrows the list to a tag and back to all tags
        list.findViewById(R.id.int_titlebar_button2).performClick();
        Dialog tags = ShadowDialog.getLatestDialog();
        // Tag cell 1 is Home and cell 0 goes back to all tags.
        shadowOf((GridView) tags.findViewById(R.id.corpus_grid)).performItemClick(1);
        assertEquals("Tasks by priority: Home", title(list));
        assertEquals("[[High priority (1)], late]", rows(list).toString());
        list.findViewById(R.id.int_titlebar_button2).performClick();
        shadowOf((GridView) ShadowDialog.getLatestDialog().findViewById(R.id.corpus_grid)).performItemClick(0);
        assertEquals("Tasks by priority", title(list));

        shadowOf(list.getListView()).performItemClick(0);
        assertEquals(EventInfoActivity.class.getName(),
                shadowOf(list).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void eachModeSelectsItsTasks() {
        // Mode 1 lists overdue and mode 2 due today; mode 3 shows only the starred task, under its
        // date header.
        assertEquals("[[Overdue (1)], late]", rows(open(1, null)).toString());
        assertEquals("[[Due today (1)], today]", rows(open(2, null)).toString());
        assertEquals("[[DAY (1)], today]", rows(open(3, null)).toString());
        // In mode 6 the untagged tasks later and someday share a section; done is hidden.
        assertEquals("[[Home (1)], late, [Work (1)], today, [Untagged (2)], later, someday]",
                rows(open(6, null)).toString());
        TaskListActivity tagged = open(0, mHome);
        assertEquals("All tasks: Home", title(tagged));
        assertEquals("[[DAY (1)], late]", rows(tagged).toString());
    }

    @Test
    public void tickingATaskByTagMovesTheHeaders() {
        // A task with two tags appears under both Home and Work.
        TestData.taggedTask("both", new Object[] {"utc_end", System.currentTimeMillis() + TestData.DAY},
                mHome, TestData.tagIdOf("Work"));
        TaskListActivity list = open(6, null);
        assertEquals("[[Home (2)], late, both, [Work (2)], today, both, [Untagged (2)], later, someday]",
                rows(list).toString());
        ListView view = list.getListView();
        // Row 0 is late; ticking it drops it from Home, whose count goes from 2 to 1, while Work
        // is unchanged.
        view.getAdapter().getView(0, null, view).findViewById(R.id.tasks_list_details_checkbox).performClick();
        assertEquals("[[Home (1)], both, [Work (2)], today, both, [Untagged (2)], later, someday]",
                rows(list).toString());
    }

    @Test
    public void anEmptyListSaysSo() {
        // Home's only task is not starred, so mode 3 narrowed to Home has no rows.
        TaskListActivity list = open(3, mHome);
        // The idle runs queued main-thread work before the empty view is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, list.findViewById(android.R.id.empty).getVisibility());
    }
}
