/*
 * Checks that the sample screen fills the provider with generated tasks and tags from its menu,
 * then narrows the list by grid cell and by tag. Most expected counts are read back from the
 * provider, not hard-coded. The activity is driven only through its public entry points, and each
 * started activity is read from the shadow's intent queue.
 */
package com.motorola.blur.tasks;

import static com.motorola.blur.tasks.TestData.count;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Spinner;

import com.motorola.blur.tasks.provider.Tasks;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class SampleTaskListActivityTest {

    @Test
    public void fillsTheDatabaseAndFiltersByGridAndTag() {
        SampleTaskListActivity sample = Robolectric.buildActivity(SampleTaskListActivity.class).setup().get();
        // The menu item with id 0 must generate the data: the next two asserts require exactly 100
        // events and 10 real tags.
        sample.onOptionsItemSelected(new RoboMenuItem(0));
        assertEquals(100, count(Tasks.Events.CONTENT_URI, null));
        assertEquals(10, count(Tasks.Tags.CONTENT_URI, "is_untagged=0"));

        ListView list = sample.getListView();
        GridView grid = (GridView) sample.findViewById(R.id.gridview);
        shadowOf(grid).performItemClick(0);
        // The expected size is queried from the provider, so the assert holds whatever share of
        // the generated tasks is starred; grid cell 0 filters by star and cell 1 by completion.
        assertEquals(count(Tasks.Events.CONTENT_URI, "starred = 1"), list.getAdapter().getCount());
        shadowOf(grid).performItemClick(1);
        assertEquals(count(Tasks.Events.CONTENT_URI, "is_completed = 1"), list.getAdapter().getCount());

        // mytag1 holds the tasks i % 10 == 1 and those with four tags (i % 10 == 3)
        Spinner tags = (Spinner) sample.findViewById(R.id.tag_spinner);
        tags.setSelection(3);
        // Idling runs queued main-thread work, such as the selection callback, before the list is
        // counted.
        shadowOf(Looper.getMainLooper()).idle();
        // Of 100 tasks, each last digit occurs ten times, so the two digits give 10 + 10 = 20
        // rows.
        assertEquals(20, list.getAdapter().getCount());

        shadowOf(list).performItemClick(0);
        assertEquals(EventInfoActivity.class.getName(),
                shadowOf(sample).getNextStartedActivity().getComponent().getClassName());
        // getNextStartedActivity consumes the queued intent, so this reads only the start caused
        // by menu item id 2.
        sample.onOptionsItemSelected(new RoboMenuItem(2));
        assertEquals(EditEvent.class.getName(),
                shadowOf(sample).getNextStartedActivity().getComponent().getClassName());
    }
}
