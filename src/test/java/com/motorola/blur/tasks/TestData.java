/*
 * Static helpers shared by the tests. Every task and tag is made in account 99, and ids are parsed
 * from the last segment of the URI the insert returns. task is taggedTask with no tag ids, which
 * adds an untagged association, so every task made here has at least one association. row and
 * count read results back and always close their cursor in a finally block.
 */
package com.motorola.blur.tasks;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.format.DateUtils;

import com.motorola.blur.tasks.provider.Tasks;

import org.robolectric.RuntimeEnvironment;

/** Makes tasks and tags through the app's provider, as other screens of the app do. */
final class TestData {
    static final long DAY = DateUtils.DAY_IN_MILLIS;

    static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** A task of account 99 with the given column/value pairs; untagged unless tagIds are given. */
    static int taggedTask(String title, Object[] columns, int... tagIds) {
        ContentValues values = new ContentValues();
        values.put("title", title);
        values.put("account_id", 99);
        // Columns alternate name and value. An odd length throws ArrayIndexOutOfBoundsException,
        // and a value that is not a Long or Integer is cast to String, so other types throw
        // ClassCastException. For example, {"utc_end", 1768478400000L, "priority", 1} uses the
        // Long put and then the Integer put.
        for (int i = 0; i < columns.length; i += 2) {
            Object v = columns[i + 1];
            if (v instanceof Long) values.put((String) columns[i], (Long) v);
            else if (v instanceof Integer) values.put((String) columns[i], (Integer) v);
            else values.put((String) columns[i], (String) v);
        }
        Uri uri = context().getContentResolver().insert(Tasks.Events.CONTENT_URI, values);
        // The id is the inserted URI's last segment, parsed as an int; a non-numeric segment
        // throws NumberFormatException.
        int id = Integer.parseInt(uri.getLastPathSegment());
        // An untagged association is added only when no tag ids are given. Tagged tasks get one
        // association row per tag id, including duplicates.
        if (tagIds.length == 0) {
            TagInformation.addUntaggedAssociation(context(), id);
        }
        for (int tagId : tagIds) {
            ContentValues a = new ContentValues();
            a.put("event_id", id);
            a.put("tag_id", tagId);
            context().getContentResolver().insert(Tasks.Associations.CONTENT_URI, a);
        }
        return id;
    }

    static int task(String title, Object... columns) {
        return taggedTask(title, columns);
    }

    /**
     * The returned pair fills task's varargs directly, so task("today", due(0)) sets utc_end to
     * now and due(2) sets it two days ahead.
     */
    static Object[] due(long inDays) {
        return new Object[] {"utc_end", System.currentTimeMillis() + inDays * DAY};
    }

    static int tag(String name) {
        ContentValues v = new ContentValues();
        v.put("account_id", 99);
        v.put("name", name);
        // is_untagged 0 makes this a user tag, never the account's untagged tag.
        v.put("is_untagged", 0);
        return Integer.parseInt(context().getContentResolver()
                .insert(Tasks.Tags.CONTENT_URI, v).getLastPathSegment());
    }

    static int tagIdOf(String name) {
        return TagInformation.getTagIdByTagName(context(), 99, name);
    }

    static Uri uri(int id) {
        return Uri.withAppendedPath(Tasks.Events.CONTENT_URI, String.valueOf(id));
    }

    /** The first row of a query as "col=value" pairs joined by ';'. */
    static String row(Uri uri, String[] projection, String where) {
        Cursor c = context().getContentResolver().query(uri, projection, where, null, null);
        try {
            // Returns null when no row matches. The output has one "col=value" per projection
            // entry, such as "starred=1", so the projection must not be null.
            if (!c.moveToFirst()) return null;
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < projection.length; i++) {
                sb.append(i == 0 ? "" : ";").append(c.getColumnName(i)).append('=').append(c.getString(i));
            }
            return sb.toString();
        } finally {
            c.close();
        }
    }

    static int count(Uri uri, String where) {
        // A null projection asks for all columns; only the row count is used.
        Cursor c = context().getContentResolver().query(uri, null, where, null, null);
        try {
            return c.getCount();
        } finally {
            c.close();
        }
    }
}
