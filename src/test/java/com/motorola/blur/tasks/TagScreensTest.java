/*
 * Exercises the tag screens end to end against the provider: the tag editor's checks, rename and
 * delete, the picker dialog that hands checked tags back to its owner, and the small add dialog.
 * Helpers read the latest alert through its shadow and confirm dialogs by clicking the positive
 * button, then idling the main looper. Rows are built fresh with getView(i, null, list) and
 * clicked directly, so no layout pass is needed. Results are checked in both the views and the
 * provider tables.
 */
package com.motorola.blur.tasks;

import static com.motorola.blur.tasks.TestData.count;
import static com.motorola.blur.tasks.TestData.row;
import static com.motorola.blur.tasks.TestData.tag;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.motorola.blur.tasks.provider.Tasks;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class TagScreensTest {

    /**
     * Reads the most recently shown alert, so it must be called straight after the click that
     * raised it.
     */
    private static String latestAlertTitle() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString();
    }

    /**
     * The idle lets work posted by the button's handler finish before the caller checks the
     * provider.
     */
    private static void ok(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void tagEditorAddsRenamesAndDeletesTags() {
        TagEditActivity editor = Robolectric.buildActivity(TagEditActivity.class).setup().get();
        // With no tags yet the empty hint shows; it is hidden once the first tag is added.
        assertEquals(View.VISIBLE, editor.findViewById(R.id.empty_area).getVisibility());
        EditText field = (EditText) editor.findViewById(R.id.edit_tag);
        editor.findViewById(R.id.button).performClick();
        assertEquals("Empty tag", latestAlertTitle());
        // Whitespace-only text gets its own "Blank tag" alert, distinct from the empty case.
        field.setText("   ");
        editor.findViewById(R.id.button).performClick();
        assertEquals("Blank tag", latestAlertTitle());
        field.setText("Home");
        editor.findViewById(R.id.button).performClick();
        // A successful add clears the field, which lets the next setText start from scratch.
        assertEquals("", field.getText().toString());
        assertEquals(View.GONE, editor.findViewById(R.id.empty_area).getVisibility());
        field.setText("Home");
        editor.findViewById(R.id.button).performClick();
        assertEquals("Duplicate tag", latestAlertTitle());
        // The duplicate was refused, so only one real tag exists.
        assertEquals(1, count(Tasks.Tags.CONTENT_URI, "is_untagged=0"));

        // rename from the row
        ListView list = editor.getListView();
        // The only tag sits at position 0; clicking its row opens the rename dialog.
        list.getAdapter().getView(0, null, list).performClick();
        AlertDialog rename = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) rename.findViewById(R.id.edt_input)).setText("House");
        ok(rename);
        // row renders the single matching row as column=value.
        assertEquals("name=House", row(Tasks.Tags.CONTENT_URI, new String[] {"name"}, "is_untagged=0"));

        // delete: the task left without a tag becomes untagged
        int task = TestData.taggedTask("Clean", new Object[0], TestData.tagIdOf("House"));
        list.getAdapter().getView(0, null, list).findViewById(R.id.btn_delete).performClick();
        assertEquals("Delete the tag \"House\"?",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        ok(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(0, count(Tasks.Tags.CONTENT_URI, "is_untagged=0"));
        // Deleting the tag leaves the task's association marked untagged, not removed.
        assertEquals("is_untagged=1", row(Tasks.Associations.CONTENT_URI, new String[] {"is_untagged"},
                "event_id=" + task));

        // Done adds the pending text and closes
        field.setText("Work");
        ((ViewGroup) editor.findViewById(R.id.abwidget)).getChildAt(0).performClick();
        assertTrue(editor.isFinishing());
        assertEquals("name=Work", row(Tasks.Tags.CONTENT_URI, new String[] {"name"}, "is_untagged=0"));
    }

    /**
     * Clicks the first row showing the from name; if no row matches, nothing happens and the later
     * asserts fail instead.
     */
    private static void rename(ListView list, String from, String to) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (((TextView) row.findViewById(R.id.edit_tag_name)).getText().toString().equals(from)) {
                row.performClick();
                AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
                ((EditText) dialog.findViewById(R.id.edt_input)).setText(to);
                ok(dialog);
                return;
            }
        }
    }

    /**
     * Two renames in a row must each hit the tapped tag, not one remembered from the first rename.
     */
    @Test
    public void secondRenameRenamesTheTappedTag() {
        tag("Garden");
        tag("Home");
        // The Work tag carries a task so its association can be checked after the other tags
        // change.
        int task = TestData.taggedTask("Mow", new Object[0], tag("Work"));
        ListView list = Robolectric.buildActivity(TagEditActivity.class).setup().get().getListView();
        rename(list, "Garden", "Yard");
        rename(list, "Home", "House");
        StringBuilder shown = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            shown.append(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.edit_tag_name))
                    .getText()).append(';');
        }
        // Rows come out sorted by name: House, Work, Yard.
        assertEquals("House;Work;Yard;", shown.toString());
        StringBuilder stored = new StringBuilder();
        Cursor c = TestData.context().getContentResolver().query(Tasks.Tags.CONTENT_URI,
                new String[] {"name"}, "is_untagged=0", null, "name");
        while (c.moveToNext()) stored.append(c.getString(0)).append(';');
        c.close();
        // The stored names, queried in name order, must match the shown list exactly.
        assertEquals(shown.toString(), stored.toString());
        // The renames left the untouched Work tag's association as it was.
        assertEquals("name=Work", row(Tasks.Associations.CONTENT_URI, new String[] {"tag_name"}, "event_id=" + task));
    }

    @Test
    public void tagPickerHandsBackTheCheckedTags() {
        tag("Home");
        int work = tag("Work");
        // The list passed in marks which tags start checked.
        ArrayList<TagInformation> own = new ArrayList<TagInformation>();
        own.add(new TagInformation(work, "Work", false));
        final ArrayList<String> handedBack = new ArrayList<String>();
        EditEvent owner = Robolectric.buildActivity(EditEvent.class).setup().get();
        TagSelectionDialog picker = new TagSelectionDialog(owner, own, tags -> {
            for (TagInformation t : tags) handedBack.add(t.getName());
        });
        picker.show();
        ListView list = (ListView) picker.findViewById(R.id.corpus_list);
        // With Home and Work listed, Work sits at position 1 and starts checked because it is in
        // own.
        assertTrue(((android.widget.CheckBox) list.getAdapter().getView(1, null, list)
                .findViewById(R.id.checkbox)).isChecked());
        ((EditText) picker.findViewById(R.id.edit_tag)).setText("Trip");
        // The typed tag is added and checked along with Work.
        picker.findViewById(R.id.button).performClick();
        // Backing out delivers the checked tags to the callback; Home was never checked, so it is
        // left out.
        picker.onBackPressed();
        assertEquals("[Trip, Work]", handedBack.toString());
    }

    @Test
    public void tagEditDialogAddsATag() {
        TagEditActivity owner = Robolectric.buildActivity(TagEditActivity.class).setup().get();
        Dialog dialog = new TagEditDialog(owner);
        dialog.show();
        ((EditText) dialog.findViewById(R.id.edittext_tag)).setText("Errands");
        dialog.findViewById(R.id.btn_add_tag).performClick();
        assertEquals("name=Errands", row(Tasks.Tags.CONTENT_URI, new String[] {"name"}, "is_untagged=0"));

        // D-pad up from the list's top closes it
        dialog.onKeyDown(KeyEvent.KEYCODE_DPAD_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP));
        // The dialog closed on the key, not through a button.
        assertFalse(dialog.isShowing());
    }
}
