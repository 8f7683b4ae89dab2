/*
 * Drives the task list widget through Robolectric's ShadowAppWidgetManager. Each created widget
 * renders the provider's RemoteViews into real views. rows reads the list back as text, and taps
 * are checked through the next activity the application starts. The tests cover the empty state,
 * row content and tap targets, per-widget filters saved by TaskWidgetPreferenceActivity, refresh
 * through TaskWidgetService when a task is added, and the options menu that creates a task. All
 * data is made through TestData, so it belongs to account 99.
 */
package com.motorola.blur.tasks;

import static com.motorola.blur.tasks.TestData.context;
import static com.motorola.blur.tasks.TestData.tag;
import static com.motorola.blur.tasks.TestData.task;
import static com.motorola.blur.tasks.TestData.uri;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.motorola.blur.home.widget.ChipWidgetProvider;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAppWidgetManager;

@RunWith(RobolectricTestRunner.class)
public class TaskWidgetTest {

    /** The host: it applies each update into a widget host view, as a home screen does. */
    private static ShadowAppWidgetManager widgets() {
        // Each call returns the shadow for the same application context; setting the flag every
        // time is harmless and keeps getViewFor returning views rebuilt from the latest update.
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(context()));
        widgets.setAlwaysRecreateViewsDuringUpdate(true);
        return widgets;
    }

    /** Each row of the widget's list as "title|tags|due" (due empty when hidden). */
    private static List<String> rows(int widgetId) {
        View widget = widgets().getViewFor(widgetId);
        ListView list = (ListView) widget.findViewById(R.id.task_list_widget_view);
        List<String> rows = new ArrayList<String>();
        // A widget that has not received a remote adapter yet yields an empty list instead of a
        // NullPointerException.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            // Rows are built straight from the adapter with no convertView, so every row is read,
            // including rows the ListView has not laid out.
            View row = list.getAdapter().getView(i, null, list);
            TextView due = (TextView) row.findViewById(R.id.tasks_list_widget_descriptions_data3);
            rows.add(((TextView) row.findViewById(R.id.tasks_list_widget_descriptions_data1)).getText() + "|"
                    + ((TextView) row.findViewById(R.id.tasks_list_widget_descriptions_data2)).getText() + "|"
                    + (due.getVisibility() == View.VISIBLE ? due.getText() : ""));
        }
        return rows;
    }

    private static Intent nextActivity() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void theWidgetShowsTasksAndOpensThem() {
        // This widget is created before any task exists, so it must show no_task_view.
        int empty = widgets().createWidget(TaskWidgetProvider.class, R.layout.widgetlistview);
        assertEquals(View.VISIBLE, widgets().getViewFor(empty).findViewById(R.id.no_task_view).getVisibility());

        int home = tag("Home");
        // The due time 1768478400000L is expected to render as "Due Jan 15, 2026" in the row
        // assertion below.
        int rent = TestData.taggedTask("Pay rent", new Object[] {"utc_end", 1768478400000L}, home);
        task("Read book");
        // The completed task must not appear; the untagged task shows "Untagged", and Pay rent is
        // listed before Read book.
        task("Done", "is_completed", 1);
        int id = widgets().createWidget(TaskWidgetProvider.class, R.layout.widgetlistview);
        View widget = widgets().getViewFor(id);
        assertEquals("TASKS", ((TextView) widget.findViewById(R.id.titlebar_Details)).getText().toString());
        assertEquals("[Pay rent|Home|Due Jan 15, 2026, Read book|Untagged|]", rows(id).toString());
        // Creating a widget is also expected to start TaskWidgetService.
        assertEquals(TaskWidgetService.class.getName(), shadowOf(RuntimeEnvironment.getApplication())
                .getNextStartedService().getComponent().getClassName());

        ListView list = (ListView) widget.findViewById(R.id.task_list_widget_view);
        // The ListView has no children until it is measured and laid out; a 480 by 480 box makes
        // room for at least the first row, so getChildAt(0) is not null.
        widget.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY));
        widget.layout(0, 0, 480, 480);
        // The click goes through the list's pending intent template filled in with the row's data,
        // so the started intent must be ACTION_VIEW on the Pay rent task's URI.
        list.getChildAt(0).findViewById(R.id.tasks_list_widget_descriptions_data1).performClick();
        Intent open = nextActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals(uri(rent), open.getData());
        widget.findViewById(R.id.titlebar_area).performClick();
        assertEquals("com.android.motorola.tasks.TASK_DASHBOARD", nextActivity().getAction());
    }

    @Test
    public void configuringAWidgetSavesAndAppliesItsFilter() {
        // Two Home tasks, one starred, plus a starred task with no tag; with no filter saved, all
        // three rows show.
        int home = tag("Home");
        TestData.taggedTask("Starred at home", new Object[] {"starred", 1}, home);
        TestData.taggedTask("Plain at home", new Object[0], home);
        task("Starred elsewhere", "starred", 1);
        int id = widgets().createWidget(TaskWidgetProvider.class, R.layout.widgetlistview);
        assertEquals(3, rows(id).size());

        // The configure intent carries the widget id, as a launcher does when a widget is placed.
        Intent configure = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
        ActivityController<TaskWidgetPreferenceActivity> c =
                Robolectric.buildActivity(TaskWidgetPreferenceActivity.class, configure).setup();
        TaskWidgetPreferenceActivity settings = c.get();
        android.preference.ListPreference tags =
                (android.preference.ListPreference) settings.findPreference("preferences_show_tags");
        // The tag list starts with "All tags", then lists the account's user tags, and ends with
        // "Untagged".
        assertEquals("[All tags, Home, Untagged]", java.util.Arrays.toString(tags.getEntries()));
        // onPreferenceChange is called directly, without opening the dialogs. Show-task "3" later
        // reads back as "Starred", and combined with the Home tag it leaves only "Starred at
        // home".
        settings.onPreferenceChange(settings.findPreference("preferences_show_task"), "3");
        settings.onPreferenceChange(tags, String.valueOf(home));
        // Done is expected to save and update the widget through posted work, so the main looper
        // is idled before the result code and rows are checked.
        settings.findViewById(R.id.settings_done).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());
        assertEquals("[Starred at home|Home|]", rows(id).toString());

        // opened from the widget's URI it edits the saved settings
        Intent edit = new Intent(Intent.ACTION_EDIT, ChipWidgetProvider.getWidgetUri("com.motorola.blur.tasks", id));
        // A new activity built from the ACTION_EDIT widget URI must load the saved filter and show
        // it as preference summaries.
        settings = Robolectric.buildActivity(TaskWidgetPreferenceActivity.class, edit).setup().get();
        assertEquals("Starred", settings.findPreference("preferences_show_task").getSummary().toString());
        assertEquals("Home", settings.findPreference("preferences_show_tags").getSummary().toString());
    }

    @Test
    public void taskChangesRefreshEveryWidget() throws Exception {
        int id = widgets().createWidget(TaskWidgetProvider.class, R.layout.widgetlistview);
        // The service is created and started with flags 0 and start id 1, so it is running when
        // the task is inserted.
        Robolectric.buildService(TaskWidgetService.class).create().startCommand(0, 1);
        task("New task");
        // The refresh arrives asynchronously. The loop polls up to 50 times at 100 ms (about five
        // seconds), idling the main looper each time so posted widget updates apply, and stops as
        // soon as a row appears.
        for (int i = 0; i < 50 && rows(id).isEmpty(); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("[New task|Untagged|]", rows(id).toString());
    }

    @Test
    public void theOptionsMenuCreatesATask() {
        int id = widgets().createWidget(TaskWidgetProvider.class, R.layout.widgetlistview);
        // The options button must start the DISPLAY_WIDGET_OPTIONS action; that intent is then
        // handed to TaskEmptyClickActivity as if the system had resolved it.
        widgets().getViewFor(id).findViewById(R.id.imageButtonWidgetOptions).performClick();
        Intent options = nextActivity();
        assertEquals("com.motorola.blur.tasks.DISPLAY_WIDGET_OPTIONS", options.getAction());
        TaskEmptyClickActivity menu = Robolectric.buildActivity(TaskEmptyClickActivity.class, options).setup().get();
        ListView list = menu.getListView();
        // The first menu item's view is the TextView itself, not a layout that contains one.
        assertEquals("Create task", ((TextView) list.getAdapter().getView(0, null, list)).getText().toString());
        // Tapping "Create task" must start EditEvent and finish the menu.
        shadowOf(list).performItemClick(0);
        assertEquals(EditEvent.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
        assertTrue(menu.isFinishing());
    }
}
