package com.motorola.blur.tasks;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DashboardTest {
    @Test
    public void opens() {
        TaskDashboard a = Robolectric.buildActivity(TaskDashboard.class).setup().get();
        assertEquals("Tasks", ((TextView) a.findViewById(R.id.int_titlebar_label)).getText().toString());
    }
}
