/*
 * Queries the Tasks content provider straight through the ContentResolver. The tests check
 * cascading deletes for accounts, tasks and tags, and deleting associations by their untagged
 * column. They also check the count bundles the provider attaches to cursor extras when a flag
 * query parameter is set, and the widgets and tagged-events tables. TestData makes every row, so
 * all tasks and tags belong to account 99 unless a test sets account_id itself.
 */
package com.motorola.blur.tasks;

import static com.motorola.blur.tasks.TestData.context;
import static com.motorola.blur.tasks.TestData.count;
import static com.motorola.blur.tasks.TestData.due;
import static com.motorola.blur.tasks.TestData.row;
import static com.motorola.blur.tasks.TestData.tag;
import static com.motorola.blur.tasks.TestData.task;
import static com.motorola.blur.tasks.TestData.uri;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import com.motorola.blur.tasks.provider.Tasks;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TasksProviderTest {
    /**
     * Only _id is asked for; the results under test come back in the cursor's extras, not its
     * columns.
     */
    private static final String[] ID = {"_id"};

    private static ContentResolver resolver() {
        return context().getContentResolver();
    }

    private static Bundle extras(String param, String sort) {
        // The flag parameter is set to "true" and the query covers only incomplete tasks, so the
        // returned bundle counts just those.
        Uri uri = Tasks.Events.CONTENT_URI.buildUpon().appendQueryParameter(param, "true").build();
        Cursor c = resolver().query(uri, ID, "is_completed = 0", null, sort);
        try {
            // The extras are read before the cursor closes, and the finally block closes it even
            // when getExtras throws.
            return c.getExtras();
        } finally {
            c.close();
        }
    }

    @Test
    public void accountsGetTheirOwnUntaggedTagAndTakeTheirRowsAlong() {
        ContentValues account = new ContentValues();
        account.put("account_name", "Work");
        account.put("account_type", "exchange");
        // Inserting an account is expected to create exactly one untagged tag for that account.
        long id = ContentUris.parseId(resolver().insert(Tasks.Accounts.CONTENT_URI, account));
        assertEquals(1, count(Tasks.Tags.CONTENT_URI, "account_id=" + id + " AND is_untagged=1"));
        task("Work task", "account_id", (int) id);
        // Deleting the account must also remove its tags and its task. getType is then asked for
        // row 1, which no longer exists, and must still answer the single-task type.
        resolver().delete(ContentUris.withAppendedId(Tasks.Accounts.CONTENT_URI, id), null, null);
        assertEquals(0, count(Tasks.Tags.CONTENT_URI, "account_id=" + id));
        assertEquals(0, count(Tasks.Events.CONTENT_URI, null));
        assertEquals("vnd.android.cursor.item/task", resolver().getType(uri(1)));
    }

    @Test
    public void deletingATaskRemovesItsAssociationsAndAlerts() {
        // Reminder status 0 with a reminder ten minutes ahead is expected to give one alert row.
        // task() adds the untagged association, so one association exists before the delete.
        int id = task("Pay rent", "utc_end", System.currentTimeMillis() + 3600000L, "reminder_status", 0,
                "reminder_time", System.currentTimeMillis() + 600000L);
        assertEquals(1, count(Tasks.Alerts.CONTENT_URI, "event_id=" + id));
        assertEquals(1, count(Tasks.Associations.CONTENT_URI, "event_id=" + id));
        resolver().delete(uri(id), null, null);
        assertEquals(0, count(Tasks.Alerts.CONTENT_URI, null));
        assertEquals(0, count(Tasks.Associations.CONTENT_URI, null));
    }

    @Test
    public void associationsAreDeletedByTheirTagsColumns() {
        int loose = task("Loose");
        int kept = TestData.taggedTask("Kept", new Object[0], tag("Home"));
        // Exactly one row matches: Loose's untagged association. Kept's Home association must
        // survive the delete.
        assertEquals(1, resolver().delete(Tasks.Associations.CONTENT_URI,
                Tasks.Associations.IS_UNTAGGED + "=1 AND event_id=" + loose, null));
        assertEquals(0, count(Tasks.Associations.CONTENT_URI, "event_id=" + loose));
        assertEquals(1, count(Tasks.Associations.CONTENT_URI, "event_id=" + kept));
    }

    @Test
    public void deletingATagLeavesItsTasksUntaggedAndTheUntaggedTagStays() {
        int home = tag("Home");
        int work = tag("Work");
        int onlyHome = TestData.taggedTask("Only home", new Object[0], home);
        int both = TestData.taggedTask("Both", new Object[0], home, work);
        // After Home is deleted, Only home falls back to an untagged association and Both keeps
        // Work. The projection asks for tag_name, but row prints the cursor's own column name,
        // which comes back as "name".
        resolver().delete(ContentUris.withAppendedId(Tasks.Tags.CONTENT_URI, home), null, null);
        assertEquals("is_untagged=1", row(Tasks.Associations.CONTENT_URI, new String[] {"is_untagged"},
                "event_id=" + onlyHome));
        assertEquals("name=Work", row(Tasks.Associations.CONTENT_URI, new String[] {"tag_name"},
                "event_id=" + both));
        // The untagged tag is taken from the end of the account's tag list, so this relies on it
        // being listed last.
        java.util.ArrayList<TagInformation> all = TagInformation.getTagsAllByAccountId(context(), 99);
        int untagged = all.get(all.size() - 1).getId();
        try {
            // Deleting the untagged tag must throw IllegalArgumentException and leave exactly one
            // untagged tag.
            resolver().delete(ContentUris.withAppendedId(Tasks.Tags.CONTENT_URI, untagged), null, null);
            fail("the untagged tag was deleted");
        } catch (IllegalArgumentException expected) {
            assertEquals(1, count(Tasks.Tags.CONTENT_URI, "is_untagged=1"));
        }
    }

    @Test
    public void countParametersHandTheSectionsToTheList() {
        // Four tasks: two days late with priority 1, due today, three days ahead with priority 5,
        // and no date. The dashboard counts list only overdue and duetoday, with one task each.
        task("late", "utc_end", System.currentTimeMillis() - 2 * TestData.DAY, "priority", 1);
        task("today", due(0));
        task("later", "utc_end", System.currentTimeMillis() + 3 * TestData.DAY, "priority", 5);
        task("someday");
        Bundle dashboard = extras("GetDashboardSectionCount", null);
        assertArrayEquals(new String[] {"overdue", "duetoday"}, dashboard.getStringArray("CATEGORY_VALUE_SPEC"));
        assertArrayEquals(new int[] {1, 1}, dashboard.getIntArray("CATEGORY_COUNT_SPEC"));

        // The two tasks without a priority are counted under 3, giving values {1, 3, 5} with
        // counts {1, 2, 1}.
        Bundle priority = extras("GetPriorityCount", "priority");
        assertArrayEquals(new int[] {1, 3, 5}, priority.getIntArray("PRIORITY_VALUE_SPEC"));
        assertArrayEquals(new int[] {1, 2, 1}, priority.getIntArray("PRIORITY_COUNT_SPEC"));

        // Sorted by utc_end, each task falls on its own day, and the undated task comes last under
        // "1970-01-01".
        Bundle date = extras("GetDateCount", "utc_end");
        String[] days = date.getStringArray("DATE_VALUE_SPEC");
        assertEquals(4, days.length);
        assertEquals("1970-01-01", days[3]);
        assertArrayEquals(new int[] {1, 1, 1, 1}, date.getIntArray("DATE_COUNT_SPEC"));

        // Every task here is untagged, so the tagged query reports a single group with a null tag
        // value counting all 4 tasks.
        Uri tagged = Tasks.Events.TAGGED_CONTENT_URI.buildUpon().appendQueryParameter("GetTagCount", "true").build();
        Cursor c = resolver().query(tagged, ID, null, null, "is_untagged, name");
        assertArrayEquals(new String[] {null}, c.getExtras().getStringArray("TAG_VALUE_SPEC"));
        assertArrayEquals(new int[] {4}, c.getExtras().getIntArray("TAG_COUNT_SPEC"));
        c.close();
    }

    @Test
    public void dashboardWithOnlyLaterTasksShowsUpcomingThenNoDate() {
        // With seven tasks two days out and one undated task, the counts report upcoming 7 and
        // nodate 1, but the cursor holds only 6 rows (5 + 1).
        for (int i = 0; i < 7; i++) task("later " + i, due(2));
        task("someday");
        Uri uri = Tasks.Events.CONTENT_URI.buildUpon().appendQueryParameter("GetDashboardSectionCount", "true").build();
        Cursor c = resolver().query(uri, ID, null, null, null);
        assertArrayEquals(new String[] {"upcoming", "nodate"}, c.getExtras().getStringArray("CATEGORY_VALUE_SPEC"));
        assertArrayEquals(new int[] {7, 1}, c.getExtras().getIntArray("CATEGORY_COUNT_SPEC"));
        assertEquals(5 + 1, c.getCount());
        c.close();
    }

    @Test
    public void widgetsAndTaggedEventsTables() {
        ContentValues widget = new ContentValues();
        widget.put("widget_id", 7);
        // A widget row holds a blob; update through the row's own URI and delete by widget_id must
        // each report one row.
        widget.put("data", new byte[] {1, 2});
        Uri row = resolver().insert(Tasks.Widgets.CONTENT_URI, widget);
        widget.put("data", new byte[] {3});
        assertEquals(1, resolver().update(row, widget, null, null));
        assertEquals(1, resolver().delete(Tasks.Widgets.CONTENT_URI, "widget_id=7", null));

        int home = tag("Home");
        int id = TestData.taggedTask("Shopping", new Object[0], home);
        ContentValues star = new ContentValues();
        star.put("starred", 1);
        // An update through the tagged URI, selected by tag_id, must change the underlying task,
        // so Shopping reads back starred=1.
        resolver().update(Tasks.Events.TAGGED_CONTENT_URI, star, "tag_id=" + home, null);
        assertEquals("starred=1", row(uri(id), new String[] {"starred"}, null));
        // A tag id one past Home is expected to match no tagged row, so row returns null.
        assertNull(row(Tasks.Events.TAGGED_CONTENT_URI, ID, "tag_id=" + (home + 1)));
    }
}
