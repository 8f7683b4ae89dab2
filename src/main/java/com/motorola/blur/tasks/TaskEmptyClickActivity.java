/*
 * Adds a create-task shortcut to a home-screen widget's empty-area menu, and only when launched
 * with the display-options action. The new item goes to the front of the list and opens EditEvent
 * in a new or reset task. Every item is then scanned, and any with one icon id has it replaced by
 * another.
 */
package com.motorola.blur.tasks;

import android.content.ComponentName;
import android.content.Intent;
import android.util.Log;

import com.motorola.blur.home.widget.AbstractEmptyClickActivity;

import java.util.List;

public class TaskEmptyClickActivity extends AbstractEmptyClickActivity {

    @Override
    protected void addEmptyClickItems(int appWidgetId, List<EmptyClickItem> items) {
        Log.d("TaskEmptyCLickActivity", "in add EmptyClickItems activity");
        if ("com.motorola.blur.tasks.DISPLAY_WIDGET_OPTIONS".equals(
            getIntent().getAction())) {
            Log.d("TaskEmptyCLickActivity","receive the click intent");
            EmptyClickItem item = new EmptyClickItem();
            item.iconId = 50463353;
            item.textId = R.string.create_task;
            Intent intent = new Intent();
            intent.setComponent(new ComponentName("com.motorola.blur.tasks", "com.motorola.blur.tasks.EditEvent"));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            item.intent = intent;
            // Inserted at index 0, so it comes before any items already in the list.
            items.add(0, item);
            // swap the combined widget icon for its full variant
            for (int i = 0; i < items.size(); i++) {
                item = items.get(i);
                // The inserted item's icon id differs from the one matched here, so it stays
                // unchanged.
                if(item.iconId == 50463426) {
                    item.iconId = 50463132;
                }
            }
        }
    }

}
