/*
 * Drives the dashboard over tasks seeded through the provider, checking its count cells, its
 * sectioned list and the screens its cells, rows and menus open. The list adapter includes a list
 * header at position 0, so task rows start at position 1. Provider changes reach the counts once
 * the main looper is idled, while the tags cell and day-dependent counts need a pause and resume.
 * One test moves the clock for the app's own classes to cross midnight.
 */
package com.motorola.blur.tasks;

import static com.motorola.blur.tasks.TestData.due;
import static com.motorola.blur.tasks.TestData.tag;
import static com.motorola.blur.tasks.TestData.task;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Instrumentation;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;

import com.motorola.blur.tasks.provider.Tasks;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class TaskDashboardTest {

    /**
     * Reads a TextView's text under a given root, e.g. the count bubble inside a cell.
     */
    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void showsCountsSectionsAndOpensScreens() {
        // Seven tasks due two days ago, one today and one in three days: overdue counts 7, due
        // today 1, and the later task is in neither.
        for (int i = 0; i < 7; i++) task("late " + i, due(-2));
        task("today", due(0));
        task("later", due(3));
        ActivityController<TaskDashboard> controller = Robolectric.buildActivity(TaskDashboard.class).setup();
        TaskDashboard dashboard = controller.get();
        assertEquals("7", text(dashboard.findViewById(R.id.filter2), R.id.count_bubble));
        assertEquals("1", text(dashboard.findViewById(R.id.filter3), R.id.count_bubble));
        // no tag exists yet: the tags cell is hidden
        assertEquals(View.INVISIBLE, dashboard.findViewById(R.id.filter6).getVisibility());

        // two sections: six overdue rows, the sixth replaced by "see all", then due today
        ListView list = dashboard.getListView();
        // One list header, six overdue rows at positions 1 to 6, and the today row at 7; the later
        // task is not listed.
        assertEquals(1 + 7, list.getAdapter().getCount());
        View sixth = list.getAdapter().getView(6, null, list);
        assertEquals(View.VISIBLE, sixth.findViewById(R.id.see_all_item).getVisibility());
        sixth.findViewById(R.id.see_all_item).performClick();
        Intent seeAll = shadowOf(dashboard).getNextStartedActivity();
        assertEquals(TaskListActivity.class.getName(), seeAll.getComponent().getClassName());
        // See all opens the list in mode 1, the mode that lists overdue tasks.
        assertEquals(1, seeAll.getIntExtra("START_QUERY_MODE", -1));
        View seventh = list.getAdapter().getView(7, null, list);
        assertEquals("Due today", text(seventh, R.id.tasks_list_sections_header));

        // a cell opens the list in its mode, a row opens the task, the title button a new task
        dashboard.findViewById(R.id.filter5).performClick();
        // filter5 opens the list in mode 4.
        assertEquals(4, shadowOf(dashboard).getNextStartedActivity().getIntExtra("START_QUERY_MODE", -1));
        shadowOf(list).performItemClick(7);
        Intent view = shadowOf(dashboard).getNextStartedActivity();
        assertEquals(EventInfoActivity.class.getName(), view.getComponent().getClassName());
        // The seven late tasks were inserted first with ids 1 to 7, so the today row at position 7
        // is task 8.
        assertEquals(Tasks.Events.CONTENT_URI + "/8", view.getData().toString());
        dashboard.findViewById(R.id.int_titlebar_button1).performClick();
        assertEquals(EditEvent.class.getName(),
                shadowOf(dashboard).getNextStartedActivity().getComponent().getClassName());
        // The menu item with id 1 opens settings.
        dashboard.onOptionsItemSelected(new RoboMenuItem(1));
        assertEquals(TaskSettingActivity.class.getName(),
                shadowOf(dashboard).getNextStartedActivity().getComponent().getClassName());

        // counts and the tags cell follow changes made elsewhere
        tag("Home");
        task("also today", due(0));
        // Idling delivers the provider changes, so the due today count becomes 2 without a resume.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("2", text(dashboard.findViewById(R.id.filter3), R.id.count_bubble));
        // The tags cell is refreshed only on resume.
        controller.pause().resume();
        assertEquals(View.VISIBLE, dashboard.findViewById(R.id.filter6).getVisibility());
    }

    @Test
    @Config(qualifiers = "h1200dp")
    public void longPressMenuViewsEditsDeletesAndCreates() {
        int first = task("first", due(-1));
        task("second", due(-1));
        // worked by touch, as on a phone, so the list keeps no selected row
        new Instrumentation().setInTouchMode(true);
        ActivityController<TaskDashboard> controller = Robolectric.buildActivity(TaskDashboard.class).setup();
        TaskDashboard dashboard = controller.get();
        ListView list = dashboard.getListView();
        shadowOf(Looper.getMainLooper()).idle();
        // Child 0 is the list header, so child 1 is the first task row; both tasks share a due day
        // and "first" was inserted first.
        list.getChildAt(1).performLongClick();
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("first", shadowOf(menu).getTitle().toString());
        StringBuilder items = new StringBuilder();
        for (int i = 0; i < menu.getListView().getAdapter().getCount(); i++) {
            items.append(((android.view.MenuItem) menu.getListView().getAdapter().getItem(i)).getTitle()).append(';');
        }
        assertEquals("View task;Edit task;Delete task;New task;", items.toString());
        // Item 1 is Edit task, which must open the long-pressed task's own URI.
        shadowOf(menu).clickOnItem(1);
        Intent edit = shadowOf(dashboard).getNextStartedActivity();
        assertEquals(EditEvent.class.getName(), edit.getComponent().getClassName());
        assertEquals(TestData.uri(first), edit.getData());

        // the screen goes off and on while the menu is open: the rows are bound again
        list.getChildAt(1).performLongClick();
        // The pause and resume rebind the rows while the menu is open; Delete must still target
        // the pressed task.
        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, TestData.count(TestData.uri(first), null));
        // Only "second" remains.
        assertEquals(1, TestData.count(Tasks.Events.CONTENT_URI, null));
    }

    @Test
    // the app's own classes read the host's clock, which the test moves on
    @Config(instrumentedPackages = "com.motorola.blur.tasks")
    public void countsOnResumeFollowTheDayAfterMidnight() {
        task("tomorrow", due(1));
        ActivityController<TaskDashboard> controller = Robolectric.buildActivity(TaskDashboard.class).setup();
        View dueToday = controller.get().findViewById(R.id.filter3);
        // A task due tomorrow gives a zero count for today, and the bubble is hidden.
        assertEquals(View.INVISIBLE, dueToday.findViewById(R.id.count_bubble).getVisibility());
        // A day passes on the main looper's clock, so the task becomes due today.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofDays(1));
        // Counts are recomputed on resume; without it the bubble would stay hidden.
        controller.pause().resume();
        assertEquals("1", text(dueToday, R.id.count_bubble));
        assertEquals(View.VISIBLE, dueToday.findViewById(R.id.count_bubble).getVisibility());
    }

    @Test
    public void noDateHeadsTheFirstUndatedTaskAfterAFullUpcomingSection() {
        // Seven tasks due in 2 to 8 days fill the upcoming section, which shows only five of them.
        for (int i = 2; i <= 8; i++) task("later " + i, due(i));
        task("someday");
        task("sometime");
        ListView list = Robolectric.buildActivity(TaskDashboard.class).setup().get().getListView();
        // the list's header, five upcoming rows, then the two undated tasks
        assertEquals(1 + 5 + 2, list.getAdapter().getCount());
        assertEquals("No date", text(list.getAdapter().getView(6, null, list), R.id.tasks_list_sections_header));
        // The second undated task shares the No date section, so its header is gone.
        assertEquals(View.GONE, list.getAdapter().getView(7, null, list)
                .findViewById(R.id.tasks_list_sections_header).getVisibility());
    }

    @Test
    public void withNoTasksShowsTheHint() {
        TaskDashboard dashboard = Robolectric.buildActivity(TaskDashboard.class).setup().get();
        assertEquals(View.VISIBLE, dashboard.findViewById(R.id.empty_area).getVisibility());
        // The empty hint shows and nothing else is started.
        assertNull(shadowOf(dashboard).getNextStartedActivity());
    }
}
