/*
 * Seeds tasks, starts a chosen screen, optionally clicks one view, then captures the topmost
 * window as an image and a text dump, all configured through system properties. Tasks are written
 * first so the screen finds them when it loads during setup. The main looper is idled after setup
 * and again after the click, so posted work has run before capture. A showing dialog wins over the
 * activity window, and the text dump walks only visible views, depth first.
 */
package com.motorola.blur.tasks;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The host's part of a start, left out of the ordinary test run: it makes the tasks given in
 * -Dtasks ("title[,due in days][,tag]" separated by ';'), creates -Dactivity (TaskDashboard when
 * none is named) with the optional -Daction and -Ddata URI, clicks the view named by -Dclick, then saves a PNG
 * of the top window under target/ and prints the texts it shows.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        // This plain activity only supplies a Context for the intent and the package name used in
        // the id lookup.
        Activity app = Robolectric.setupActivity(Activity.class);
        // An absent property splits to a single empty string, which the isEmpty check skips.
        for (String task : System.getProperty("tasks", "").split(";")) {
            if (!task.isEmpty()) {
                addTask(task.split(","));
            }
        }
        String name = System.getProperty("activity", "TaskDashboard");
        // The name is relative to this class's package, so "TaskListActivity" resolves within
        // com.motorola.blur.tasks.
        Intent intent = new Intent().setClassName(app, getClass().getPackage().getName() + "." + name);
        // With no -Daction property this passes null and the intent carries no action.
        intent.setAction(System.getProperty("action"));
        String data = System.getProperty("data");
        if (data != null) {
            intent.setData(Uri.parse(data));
        }
        // Class.forName fails for an unknown name and asSubclass for a class that is not an
        // Activity.
        Activity activity = Robolectric.buildActivity(
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent)
                .setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        String click = System.getProperty("click");
        if (click != null) {
            // The property is a resource id name such as "button", looked up among the id
            // resources of the app's package.
            activity.findViewById(activity.getResources().getIdentifier(click, "id", app.getPackageName()))
                    .performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The latest dialog may already be dismissed, hence the isShowing check before its window
        // is used.
        Dialog dialog = ShadowDialog.getLatestDialog();
        View root = (dialog != null && dialog.isShowing() ? dialog.getWindow() : activity.getWindow())
                .getDecorView();
        // The size comes from the decor view after layout; createBitmap rejects a zero width or
        // height.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The file is named after the activity, e.g. target/TaskDashboard.png, and a later run
        // with the same name overwrites it.
        String png = "target/" + name + ".png";
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved " + png);
        printTexts(root);
    }

    /** A task through the app's provider, as TestData makes them: "title[,due in days][,tag]". */
    private static void addTask(String[] fields) {
        // "Pay,2,Home" gives due(2) and the tag Home; "Pay" or "Pay, ,Home" give no due fields.
        // Long.parseLong throws on a non-numeric day count.
        Object[] due = fields.length > 1 && !fields[1].trim().isEmpty()
                ? TestData.due(Long.parseLong(fields[1].trim())) : new Object[0];
        if (fields.length > 2) {
            String name = fields[2].trim();
            // Only a positive id is taken as an existing tag; otherwise tag(name) creates one, so
            // repeated names share a tag.
            int tagId = TestData.tagIdOf(name);
            TestData.taggedTask(fields[0].trim(), due, tagId > 0 ? tagId : TestData.tag(name));
        } else {
            TestData.taggedTask(fields[0].trim(), due);
        }
    }

    private static void printTexts(View view) {
        // A hidden or gone view ends the walk for its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text.length() > 0) {
                // Newlines become spaces so each text prints as one indented line.
                System.out.println("  " + text.toString().replace('\n', ' '));
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
