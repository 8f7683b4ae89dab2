/*
 * Exposes a task store held in a SQLite database through a content provider whose URIs address
 * events, tags, tag associations, accounts, alerts and widgets. Each of query, insert, update and
 * delete matches the URI to a code, builds SQL for the matching tables, and then notifies
 * observers of that URI. Event writes also keep the alerts table in step with each event's
 * completion flag, reminder status and reminder time, and then ask the alarm code to schedule the
 * next alarm. Queries can attach grouped counts, or a sectioned dashboard view, as cursor extras
 * when certain URI query parameters are set. onCreate must run before any other call, because
 * every method reaches the database through the helper it creates.
 */
package com.motorola.blur.tasks.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.database.MergeCursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.BaseColumns;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;

import com.motorola.blur.tasks.TaskAlarmAdapter;
import com.motorola.blur.tasks.TaskNotificationService;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.UUID;

/**
 * Any URI not registered in the matcher makes every operation throw IllegalArgumentException. A
 * registered URI that an operation has no case for, such as tagged_events for delete or insert, or
 * widgets/# for insert, gets the same exception.
 */
public class TasksProvider extends ContentProvider {
    private static final String LOG_TAG = "TasksProvider";

    private static final String DATABASE_NAME = "tasks.db";
    /**
     * Raising this number makes DatabaseHelper.onUpgrade run on the next open. Only the step up
     * from version 2 keeps existing data; every other older version is wiped and rebuilt.
     */
    private static final int DATABASE_VERSION = 3;

    /**
     * Projection maps turn the column names that clients ask for into SQL for SQLiteQueryBuilder.
     * Columns that exist in more than one joined table, such as _id and the _sync_ columns, are
     * qualified and aliased so that the joined query stays unambiguous.
     */
    private static HashMap<String, String> sEventsProjectionMap;
    private static HashMap<String, String> sTaggedEventsProjectionMap;
    private static HashMap<String, String> sAccountsProjectionMap;
    private static HashMap<String, String> sTagsProjectionMap;
    private static HashMap<String, String> sAssociationsProjectionMap;
    private static HashMap<String, String> sAlertsProjectionMap;
    private static HashMap<String, String> sWidgetsProjectionMap;

    /**
     * Codes returned by sUriMatcher. Each collection code is followed by the code for a single row
     * of that table, and tagged_events has no single-row form.
     */
    private static final int EVENTS = 1;
    private static final int EVENT_ID = 2;
    private static final int TAGS = 3;
    private static final int TAG_ID = 4;
    private static final int ASSOCIATIONS = 5;
    private static final int ASSOCIATION_ID = 6;
    private static final int ACCOUNTS = 7;
    private static final int ACCOUNT_ID = 8;
    private static final int TAGGED_EVENTS = 9;
    private static final int ALERTS = 10;
    private static final int ALERT_ID = 11;
    private static final int WIDGETS = 12;
    private static final int WIDGETS_ID = 13;

    /**
     * Subqueries that wrap a caller's selection for writes that must be able to filter on joined
     * columns. The selection becomes the WHERE of the join, and only the ids that the join returns
     * are touched. Rows whose foreign key finds no partner row, such as an event with no account
     * or an association with no tag, never match, so they cannot be changed through these URIs.
     */
    private static String EVENT_JOIN_QUERY = "select events._id as _id from events inner join accounts on events.account_id = accounts._id";
    private static String ASSOCIATION_JOIN_QUERY =
            "select associations._id as _id from associations inner join tags on associations.tag_id = tags._id";

    /**
     * This join links associations to events and accounts but not to tags. A selection used with
     * it can therefore name only association, event and account columns.
     */
    private static String TAGGED_EVENT_JOIN_QUERY =
            "select events._id as _id from associations "
            + "inner join  events on associations.event_id = events._id "
            + "inner join accounts on events.account_id = accounts._id";

    /**
     * A projection of just the row id, used when the code only needs to walk rows by id.
     */
    private static final String[] ID_ONLY_PROJECTION =
        new String[] {BaseColumns._ID};

    /**
     * Shared by all provider instances and filled once in the static block below. A '#' segment
     * matches only digits, so the value read with getPathSegments().get(1) in the single-row cases
     * is always a string of digits.
     */
    private static final UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    /**
     * Created in onCreate. Each provider method fetches the readable or writable database from it
     * on every call.
     */
    private DatabaseHelper mOpenHelper;

    static {
        // All paths share one authority. A path of the form name/# yields the single-row code for
        // that table, with the row id in the second path segment.
        sUriMatcher.addURI("com.motorola.blur.tasks.provider", "events", EVENTS);
        sUriMatcher.addURI("com.motorola.blur.tasks.provider", "events/#", EVENT_ID);
        sUriMatcher.addURI("com.motorola.blur.tasks.provider", "tags", TAGS);
        sUriMatcher.addURI("com.motorola.blur.tasks.provider", "tags/#", TAG_ID);
        sUriMatcher.addURI("com.motorola.blur.tasks.provider", "accounts", ACCOUNTS);
        sUriMatcher.addURI("com.motorola.blur.tasks.provider", "accounts/#", ACCOUNT_ID);
        sUriMatcher.addURI("com.motorola.blur.tasks.provider", "associations", ASSOCIATIONS);
        sUriMatcher.addURI("com.motorola.blur.tasks.provider", "associations/#", ASSOCIATION_ID);
        sUriMatcher.addURI("com.motorola.blur.tasks.provider", "tagged_events", TAGGED_EVENTS);
        sUriMatcher.addURI("com.motorola.blur.tasks.provider", "alerts", ALERTS);
        sUriMatcher.addURI("com.motorola.blur.tasks.provider", "alerts/#", ALERT_ID);
        sUriMatcher.addURI("com.motorola.blur.tasks.provider", "widgets", WIDGETS);
        sUriMatcher.addURI("com.motorola.blur.tasks.provider", "widgets/#", WIDGETS_ID);

        // Events are always queried joined to accounts. This is why account_name and account_type
        // appear in this map even though the events table has no such columns.
        sEventsProjectionMap = new HashMap<String, String>();

        sEventsProjectionMap.put("_id", "events._id AS _id");
        sEventsProjectionMap.put("title", "title");
        sEventsProjectionMap.put("description", "description");

        sEventsProjectionMap.put("utc_start", "utc_start");
        sEventsProjectionMap.put("utc_end", "utc_end");
        sEventsProjectionMap.put("timezone", "timezone");
        sEventsProjectionMap.put("start_date", "start_date");
        sEventsProjectionMap.put("end_date", "end_date");

        sEventsProjectionMap.put("is_completed", "is_completed");
        sEventsProjectionMap.put("percentage_complete", "percentage_complete");
        sEventsProjectionMap.put("completed_date", "completed_date");
        sEventsProjectionMap.put("reminder_status", "reminder_status");
        sEventsProjectionMap.put("reminder_time", "reminder_time");
        sEventsProjectionMap.put("priority", "priority");
        sEventsProjectionMap.put("starred", "starred");
        sEventsProjectionMap.put("sensitivity", "sensitivity");
        sEventsProjectionMap.put("rrule", "rrule");
        sEventsProjectionMap.put("rtf", "rtf");
        sEventsProjectionMap.put("uid", "uid");
        sEventsProjectionMap.put("dtstamp", "dtstamp");
        sEventsProjectionMap.put("account_id", "account_id");
        sEventsProjectionMap.put("account_name", "account_name");
        sEventsProjectionMap.put("account_type", "account_type");
        sEventsProjectionMap.put("_sync_id", "events._sync_id AS _sync_id");
        sEventsProjectionMap.put("_sync_time", "events._sync_time AS _sync_time");
        sEventsProjectionMap.put("_sync_version", "events._sync_version AS _sync_version");
        sEventsProjectionMap.put("_sync_local_id", "events._sync_local_id AS _sync_local_id");
        sEventsProjectionMap.put("_sync_mark", "events._sync_mark AS _sync_mark");
        sEventsProjectionMap.put("_sync_dirty", "events._sync_dirty AS _sync_dirty");

        // Tagged events take every event column and add the tag columns that come from the
        // four-table join.
        sTaggedEventsProjectionMap = new HashMap<String, String>(sEventsProjectionMap);
        sTaggedEventsProjectionMap.put("name", "name");
        sTaggedEventsProjectionMap.put("is_untagged", "is_untagged");

        sAccountsProjectionMap = new HashMap<String, String>();
        sAccountsProjectionMap.put("_id", "_id");
        sAccountsProjectionMap.put("account_name", "account_name");
        sAccountsProjectionMap.put("account_type", "account_type");
        sAccountsProjectionMap.put("_sync_id", "_sync_id");
        sAccountsProjectionMap.put("_sync_time", "_sync_time");
        sAccountsProjectionMap.put("_sync_version", "_sync_version");
        sAccountsProjectionMap.put("_sync_local_id", "_sync_local_id");
        sAccountsProjectionMap.put("_sync_mark", "_sync_mark");
        sAccountsProjectionMap.put("_sync_dirty", "_sync_dirty");

        sTagsProjectionMap = new HashMap<String, String>();
        sTagsProjectionMap.put("_id", "_id");
        sTagsProjectionMap.put("name", "name");
        sTagsProjectionMap.put("is_untagged", "is_untagged");
        sTagsProjectionMap.put("account_id", "account_id");

        sAssociationsProjectionMap = new HashMap<String, String>();
        sAssociationsProjectionMap.put("_id", "associations._id AS _id");
        sAssociationsProjectionMap.put("event_id", "event_id");
        sAssociationsProjectionMap.put("tag_id", "tag_id");

        // Clients read the tag's name through the alias tag_name. insert strips tag_name and
        // is_untagged because the associations table does not store them.
        sAssociationsProjectionMap.put("tag_name", "name");
        sAssociationsProjectionMap.put("is_untagged", "is_untagged");

        // Alert rows take the event columns because alert queries join events and accounts. _id is
        // then overridden so that it holds the alert's own id, and the event's id is read from
        // event_id.
        sAlertsProjectionMap = new HashMap<String, String>(sEventsProjectionMap);
        sAlertsProjectionMap.put("_id", "alerts._id AS _id");
        sAlertsProjectionMap.put("event_id", "event_id");

        sAlertsProjectionMap.put("begin", "begin");
        sAlertsProjectionMap.put("end", "end");
        sAlertsProjectionMap.put("alarmTime", "alarmTime");
        sAlertsProjectionMap.put("creationTime", "creationTime");
        sAlertsProjectionMap.put("notifyTime", "notifyTime");
        sAlertsProjectionMap.put("state", "state");
        sAlertsProjectionMap.put("minutes", "minutes");

        // Widget rows are read from the widgets table alone, with no join.
        sWidgetsProjectionMap = new HashMap<String, String>();
        sWidgetsProjectionMap.put("_id", "_id");
        sWidgetsProjectionMap.put("widget_id", "widget_id");
        sWidgetsProjectionMap.put("data", "data");
    }

    /**
     * Creates the schema on the first open and migrates it when DATABASE_VERSION rises. The open
     * itself is deferred until a provider method first asks for the database.
     */
    private static class DatabaseHelper extends SQLiteOpenHelper {

        public DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // utc_start and utc_end default to the same large literal that getDashBoardEventCursor
            // tests for in its nodate section. reminder_status defaults to 3, the value for which
            // the alert methods below create no alert and remove any existing ones.
            db.execSQL("CREATE TABLE events ("
                    + "_id INTEGER PRIMARY KEY,"
                    + "title TEXT,"
                    + "description TEXT,"

                    + "utc_start LONG NOT NULL DEFAULT 1152921504606846975,"
                    + "utc_end LONG NOT NULL DEFAULT 1152921504606846975,"
                    + "timezone TEXT,"

                    + "start_date LONG,"
                    + "end_date LONG,"

                    + "is_completed INTEGER NOT NULL DEFAULT 0,"
                    + "percentage_complete INTEGER NOT NULL DEFAULT 0,"
                    + "completed_date LONG,"
                    + "reminder_status INTEGER NOT NULL DEFAULT 3,"
                    + "reminder_time LONG,"
                    + "priority INTEGER NOT NULL DEFAULT 3,"
                    + "starred INTEGER NOT NULL DEFAULT 0,"
                    + "sensitivity INTEGER NOT NULL DEFAULT 0,"
                    + "rrule TEXT,"
                    + "rtf TEXT,"
                    + "uid TEXT,"
                    + "dtstamp LONG,"

                    + "account_id INTEGER NOT NULL DEFAULT 0,"
                    + "_sync_id TEXT,"
                    + "_sync_time TEXT,"
                    + "_sync_version TEXT,"
                    + "_sync_local_id INTEGER,"
                    + "_sync_mark INTEGER,"
                    + "_sync_dirty INTEGER"
                    + ");");

            // Account rows carry the same _sync_ columns that events do. This is why the events
            // projection map must alias those columns.
            db.execSQL("CREATE TABLE accounts ("
                    + "_id INTEGER PRIMARY KEY,"
                    + "account_name TEXT,"
                    + "account_type TEXT,"

                    + "_sync_id TEXT,"
                    + "_sync_time TEXT,"
                    + "_sync_version TEXT,"
                    + "_sync_local_id INTEGER,"
                    + "_sync_mark INTEGER,"
                    + "_sync_dirty INTEGER"
                    + ");");

            // The accounts_insert trigger creates a tag with is_untagged = 1 for each new account.
            // deleteTagById looks that tag up and moves events onto it.
            db.execSQL("CREATE TABLE tags ("
                    + "_id INTEGER PRIMARY KEY,"
                    + "name TEXT,"
                    + "account_id INTEGER,"
                    + "is_untagged INTEGER"
                    + ");");

            // An association links one event to one tag, and an event may have several of them.
            // deleteTagById makes sure every event it touches keeps at least one association.
            db.execSQL("CREATE TABLE associations ("
                    + "_id INTEGER PRIMARY KEY,"
                    + "event_id INTEGER,"
                    + "tag_id INTEGER"
                    + ");");

            // Alert rows are derived from events by UpdateAlertTable and TryInsertToAlertTable.
            // alarmTime copies the event's reminder_time.
            db.execSQL("CREATE TABLE alerts ("
                    + "_id INTEGER PRIMARY KEY,"
                    + "event_id INTEGER,"

                    + "begin LONG,"
                    + "end LONG,"
                    + "alarmTime LONG,"
                    + "creationTime LONG,"
                    + "notifyTime LONG,"
                    + "state INTEGER,"
                    + "minutes INTEGER"
                    + ");");

            // Deleting an event removes its tag links and alerts in the same statement. For this
            // reason delete() does not clean those tables up itself.
            db.execSQL("CREATE TRIGGER events_cleanup_delete DELETE ON events"
                    + " BEGIN"
                    + " DELETE FROM associations"
                    + " WHERE event_id = old._id;"
                    + "DELETE FROM alerts"
                    + " WHERE event_id = old._id;"
                    + "END");

            // Deleting an account removes its events and tags. This is why delete() on accounts
            // does no further work of its own.
            db.execSQL("CREATE TRIGGER accounts_cleanup_delete DELETE ON accounts"
                    + " BEGIN"
                    + " DELETE FROM events"
                    + " WHERE account_id = old._id;"
                    + "DELETE FROM tags"
                    + " WHERE account_id = old._id;"
                    + "END");

            // every new account gets its own "untagged" tag
            db.execSQL("CREATE TRIGGER accounts_insert AFTER INSERT ON accounts"
                    + " BEGIN"
                    + " INSERT INTO tags"
                    + " (account_id,is_untagged)"
                    + "VALUES (new._id,1);"
                    + "END");

            // The accounts_insert trigger already exists when this seed account with id 99 is
            // inserted, so the account also gets its untagged tag. If the insert ran before the
            // trigger was created, the account would lack the untagged tag that deleteTagById
            // looks up.
            db.execSQL("INSERT INTO accounts"
                    + " ( _id,account_name,account_type)"
                    + "VALUES (99,'Phone','com.motorola.blur.tasks')");

            // The same widgets definition is also created by upgradeDatabaseToVersion3. Both
            // places must be kept identical, or fresh installs and upgraded databases would
            // differ.
            db.execSQL("CREATE TABLE widgets ("
                    + "_id INTEGER PRIMARY KEY,"
                    + "widget_id INTEGER,"
                    + "data BLOB "
                    + ");");
        }

        /**
         * Only an upgrade from version 2 keeps data: it adds the widgets table inside a
         * transaction and returns. Any other old version, or a failure during the version 2 step,
         * falls through to dropping every table and trigger and rebuilding the schema, which loses
         * all stored tasks.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Log.w(LOG_TAG, "Upgrading database from version " + oldVersion + " to "
                    + newVersion);

            // A call whose new version is not above the old one changes nothing.
            if (newVersion <= oldVersion)
                return;

            switch (oldVersion) {
                case 2:
                    // upgrade from version 2
                    if (newVersion > 2) {
                        db.beginTransaction();
                        try {
                            // add widget table
                            upgradeDatabaseToVersion3(db);
                            db.setTransactionSuccessful();
                            Log.d(LOG_TAG, "Updated to version3, add widget table");
                        }catch(Throwable ex) {
                            Log.e(LOG_TAG, ex.getMessage(), ex);
                            break;
                        }finally {
                            db.endTransaction();
                        }
                        return;
                    }
                    return;

                default:
                    break;
            }
            Log.w(LOG_TAG, "Destroying all old data.");
            dropAll(db);
            onCreate(db);
        }

        /**
         * IF EXISTS lets this run against any partial schema that an older version left behind.
         * onCreate can then recreate every table and trigger without a name clash.
         */
        private void dropAll(SQLiteDatabase db) {
            db.execSQL("DROP TABLE IF EXISTS events");
            db.execSQL("DROP TABLE IF EXISTS accounts");
            db.execSQL("DROP TABLE IF EXISTS tags");
            db.execSQL("DROP TABLE IF EXISTS associations");
            db.execSQL("DROP TABLE IF EXISTS alerts");
            db.execSQL("DROP TABLE IF EXISTS widgets");

            db.execSQL("DROP TRIGGER IF EXISTS events_cleanup_delete");
            db.execSQL("DROP TRIGGER IF EXISTS accounts_cleanup_delete");
            db.execSQL("DROP TRIGGER IF EXISTS accounts_insert");
        }

        private void upgradeDatabaseToVersion3(SQLiteDatabase db) {
            // add the widgets table
            db.execSQL("CREATE TABLE widgets ("
                    + "_id INTEGER PRIMARY KEY,"
                    + "widget_id INTEGER,"
                    + "data BLOB "
                    + ");");
        }
    }

    /**
     * Returns the number of rows removed and notifies observers only when that number is above
     * zero. Single-row URIs reject any selection with UnsupportedOperationException and build the
     * WHERE clause from the id segment alone.
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        int count;
        Cursor cursor;
        switch (sUriMatcher.match(uri)) {
            case EVENTS:
                String eventSelection;
                if (TextUtils.isEmpty(selection)) {
                    // Example: a selection of is_completed = 1 becomes _id in (select events._id
                    // as _id from events inner join accounts on events.account_id = accounts._id
                    // where is_completed = 1). The caller may therefore filter on account columns
                    // as well, and selectionArgs bind inside the subquery.
                    eventSelection = "_id in (" + EVENT_JOIN_QUERY +")";
                } else {
                    eventSelection = "_id in (" + EVENT_JOIN_QUERY +" where "+selection+")";
                }
                Log.i(LOG_TAG, "delete evetns selection:" + eventSelection);
                count = db.delete("events", eventSelection, selectionArgs);
                // The events_cleanup_delete trigger has already removed the deleted events' alert
                // rows, so the next alarm is recomputed from the alerts that remain.
                scheduleNextAlarm();
                break;

            case EVENT_ID:
                String eventId = uri.getPathSegments().get(1);
                if (selection != null) {
                    throw new UnsupportedOperationException(
                            "TasksProvider" + "selection not supported for delete uri:" + uri);
                }
                count = db.delete("events", "_id=" + eventId, null);
                scheduleNextAlarm();
                break;

            case TAGS:
                // Tags are removed one at a time through deleteTagById, so that each tag's events
                // are moved to the untagged tag first. If an untagged tag is among the matches,
                // the call throws partway through. Tags handled before it stay deleted, because no
                // transaction surrounds the loop.
                cursor = db.query("tags", ID_ONLY_PROJECTION,
                        selection, selectionArgs, null, null, null, null);
                count = 0;
                try {
                    while (cursor.moveToNext()) {
                        int tagid = cursor.getInt(0);
                        count += deleteTagById(tagid);
                    }
                } finally {
                    cursor.close();
                }
                break;

            case TAG_ID:
                String tagId = uri.getPathSegments().get(1);
                if (selection != null) {
                    throw new UnsupportedOperationException(
                            "TasksProvider" + "selection not supported for delete uri:" + uri);
                }
                // The same event moving as in the collection case, applied to one tag. It returns
                // 0 when the id does not exist.
                count = deleteTagById(Long.valueOf(tagId));
                break;

            case ASSOCIATIONS:
                String newSelection;
                if (TextUtils.isEmpty(selection)) {
                    newSelection = "_id in (" + ASSOCIATION_JOIN_QUERY +")";
                } else {
                    newSelection = "_id in (" + ASSOCIATION_JOIN_QUERY +" where "+selection+")";
                }
                Log.i(LOG_TAG, "delete associations selection:" + newSelection);
                // Uses the associations-to-tags join, so a selection may name tag columns such as
                // name or is_untagged.
                count = db.delete("associations", newSelection, selectionArgs);
                break;

            case ASSOCIATION_ID:
                String associationId = uri.getPathSegments().get(1);
                if (selection != null) {
                    throw new UnsupportedOperationException(
                            "TasksProvider" + "selection not supported for delete uri:" + uri);
                }
                count = db.delete("associations", "_id=" + associationId, null);
                break;

            case ACCOUNTS:
                // Relies on the accounts_cleanup_delete trigger to remove each deleted account's
                // events and tags.
                count = db.delete("accounts", selection, selectionArgs);
                break;

            case ACCOUNT_ID:
                String accountId = uri.getPathSegments().get(1);
                if (selection != null) {
                    throw new UnsupportedOperationException(
                            "TasksProvider" + "selection not supported for delete uri:" + uri);
                }
                count = db.delete("accounts", "_id=" + accountId, null);
                break;

            case ALERTS:
                // Alerts are deleted directly with the caller's selection, and no alarm
                // rescheduling follows.
                count = db.delete("alerts", selection, selectionArgs);
                break;

            case ALERT_ID:
                String alertId = uri.getPathSegments().get(1);
                if (selection != null) {
                    throw new UnsupportedOperationException(
                            "TasksProvider" + "selection not supported for delete uri:" + uri);
                }
                count = db.delete("alerts", "_id=" + alertId, null);
                break;

            case WIDGETS:
                count = db.delete("widgets", selection, selectionArgs);
                break;

            case WIDGETS_ID:
                String widgetsId = uri.getPathSegments().get(1);
                if (selection != null) {
                    throw new UnsupportedOperationException(
                            "TasksProvider" + "selection not supported for delete uri:" + uri);
                }
                count = db.delete("widgets", "_id=" + widgetsId, null);
                break;

            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        if (count > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return count;
    }

    /**
     * Deletes one tag after moving any event that would be left with no tag onto its account's
     * untagged tag. It reads the tag's flag and account, refuses untagged tags, and finds the same
     * account's untagged tag. Then, for each association of the tag, it deletes that association
     * and adds one to the untagged tag when the event has no tag left. Example: tag 7 of account
     * 99 is linked to events 12 and 13, and 13 also has tag 5. Event 12 moves to the untagged tag,
     * 13 keeps tag 5, and the method returns 1.
     */
    private int deleteTagById(long tagId) {
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        String where;
        String[] projection;
        String tagWhere;
        Cursor cursor;
        where = "tag_id=" + tagId;
        projection = new String[] {
                "_id",     // 0
                "event_id" // 1
        };
        tagWhere = "_id = " + tagId;
        cursor = db.query("tags", new String[] {"is_untagged","account_id"}, tagWhere, null, null, null, null);
        int accountId;
        try {
            // An unknown tag id deletes nothing and returns 0 before any association is touched.
            if (!cursor.moveToNext()) {
                return 0;
            }
            // The untagged tag is where events without a tag are moved, so this path never deletes
            // it.
            if (cursor.getInt(0) == 1) {
                throw new IllegalArgumentException("TasksProvider" + "can not delete untagged");
            }
            accountId = cursor.getInt(1);
        } finally {
            cursor.close();
        }

        // Finds the untagged tag of the same account. The first row returned is taken as that tag.
        tagWhere = "account_id" + "=" + accountId + " AND " + "is_untagged" + "=" + 1;
        cursor = db.query("tags", new String[] {"_id"}, tagWhere, null, null, null, null);
        int untaggedId;
        try {
            cursor.moveToNext();
            untaggedId = cursor.getInt(0);
        } finally {
            cursor.close();
        }

        // events left without any tag are moved to the account's untagged tag
        cursor = db.query("associations", projection, where, null, null, null, null);
        try {
            while (cursor.moveToNext()) {
                int association_id = cursor.getInt(0);
                int event_id = cursor.getInt(1);
                // The association is removed first so that the inner query can tell whether the
                // event still has any other tag.
                db.delete("associations", "_id = " + String.valueOf(association_id), null);

                String whereInner = "event_id = " + event_id;
                Cursor cursorInner = db.query("associations", ID_ONLY_PROJECTION, whereInner, null, null, null, null);
                if (cursorInner.getCount() == 0) {
                    ContentValues values = new ContentValues();
                    values.put("event_id", event_id);
                    values.put("tag_id", untaggedId);

                    db.insert("associations",
                            "event_id",
                            values);
                }
                cursorInner.close();
            }
        } finally {
            cursor.close();
        }
        // The result is the number of tag rows deleted, 0 or 1, not the number of associations
        // that were moved.
        int count = db.delete("tags", "_id =" + tagId, null);
        return count;
    }

    /**
     * Collection codes return a vnd.android.cursor.dir type and single-row codes a
     * vnd.android.cursor.item type. tagged_events has only the dir form.
     */
    @Override
    public String getType(Uri uri) {
        switch (sUriMatcher.match(uri)) {
            case EVENTS:
                return "vnd.android.cursor.dir/task";

            case EVENT_ID:
                return "vnd.android.cursor.item/task";

            case TAGS:
                return "vnd.android.cursor.dir/tags";

            case TAG_ID:
                return "vnd.android.cursor.item/tags";

            case ASSOCIATIONS:
                return "vnd.android.cursor.dir/associations";

            case ASSOCIATION_ID:
                return "vnd.android.cursor.item/associations";

            case ACCOUNTS:
                return "vnd.android.cursor.dir/accounts";

            case ACCOUNT_ID:
                return "vnd.android.cursor.item/accounts";

            case TAGGED_EVENTS:
                return "vnd.android.cursor.dir/tagged_task";

            case ALERTS:
                return "vnd.android.cursor.dir/alerts";

            case ALERT_ID:
                return "vnd.android.cursor.item/alerts";

            case WIDGETS:
                return "vnd.android.cursor.dir/widgets";

            case WIDGETS_ID:
                return "vnd.android.cursor.item/widgets";

            default:
                throw new IllegalArgumentException("Unknown URL " + uri);
        }
    }

    /**
     * Copies the values so that the column stripping below never alters the caller's
     * ContentValues. Returns the collection URI with the new row id appended, or null when the
     * insert fails. Observers of the collection URI are notified only on success.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        ContentValues updatedValues = new ContentValues(values);

        long rowId;
        switch (sUriMatcher.match(uri)) {
            case EVENTS:
                // account_name and account_type come from the accounts join and are not columns of
                // events, so they are removed before inserting.
                if (updatedValues.containsKey("account_name")) {
                    updatedValues.remove("account_name");
                }

                if (updatedValues.containsKey("account_type")) {
                    updatedValues.remove("account_type");
                }

                // Each event gets an upper-case random UUID and a creation stamp in epoch
                // milliseconds, unless the caller supplies them.
                if (!updatedValues.containsKey("uid")) {
                    updatedValues.put("uid",
                            UUID.randomUUID().toString().toUpperCase());
                }
                if (!updatedValues.containsKey("dtstamp")) {
                    updatedValues.put("dtstamp", System.currentTimeMillis());
                }

                // The second argument names a column that SQLite may set to NULL when the values
                // are empty, so an empty insert still creates a row.
                rowId = db.insert("events", "title", updatedValues);
                // The alert is derived from the row as stored, so schema defaults such as
                // reminder_status 3 apply to fields the caller left out.
                if (rowId > 0) {
                    TryInsertToAlertTable(db,rowId);
                    scheduleNextAlarm();
                }
                break;

            case EVENT_ID:
            case TAG_ID:
            case ASSOCIATION_ID:
            case ACCOUNT_ID:
            case ALERT_ID:
                throw new UnsupportedOperationException("Cannot insert into that URL: " + uri);

            case TAGS:
                rowId = db.insert("tags", "name", updatedValues);
                break;

            case ASSOCIATIONS:
                if (updatedValues.containsKey("tag_name")) {
                    updatedValues.remove("tag_name");
                }
                if (updatedValues.containsKey("is_untagged")) {
                    updatedValues.remove("is_untagged");
                }
                rowId = db.insert("associations", "tag_id", updatedValues);
                break;

            case ACCOUNTS:
                rowId = db.insert("accounts", "account_name", updatedValues);
                break;

            case ALERTS:
                rowId = db.insert("alerts", "event_id", updatedValues);
                break;

            case WIDGETS:
                rowId = db.insert("widgets", "widget_id", updatedValues);
                break;

            default:
                throw new IllegalArgumentException("Unknown URL " + uri);
        }

        Uri insertUri;
        if (rowId > 0) {
            insertUri = ContentUris.withAppendedId(uri, rowId);
            getContext().getContentResolver().notifyChange(uri, null);
        } else {
            insertUri = null;
        }
        return insertUri;
    }

    /**
     * Only builds the helper. The database file is created or upgraded the first time a method
     * asks for it.
     */
    @Override
    public boolean onCreate() {
        mOpenHelper = new DatabaseHelper(getContext());
        return true;
    }

    /**
     * Each URI code fixes the tables, projection map and join conditions, and SQLiteQueryBuilder
     * ANDs the caller's selection with them. The result is either a sectioned dashboard cursor or
     * the plain query result. The plain result may be wrapped so that getExtras returns grouped
     * counts computed over the same tables and selection.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        SQLiteDatabase db = mOpenHelper.getReadableDatabase();
        String qpDashBoard;
        switch (sUriMatcher.match(uri)) {
            case EVENTS:
                // Listing both tables and putting the id match in the WHERE clause gives an inner
                // join, so events without an account row are never returned.
                qb.setTables("events" + "," + "accounts");
                qb.setProjectionMap(sEventsProjectionMap);
                qb.appendWhere("events.account_id = accounts._id");
                break;

            case EVENT_ID:
                String eventID = uri.getPathSegments().get(1);
                qb.setTables("events" + "," + "accounts");
                qb.setProjectionMap(sEventsProjectionMap);
                qb.appendWhere("events.account_id = accounts._id");
                // appendWhere concatenates raw text, so the leading ' AND ' is what joins this
                // condition to the one before it.
                qb.appendWhere(" AND events._id = " + eventID);
                break;

            case TAGS:
                qb.setTables("tags");
                qb.setProjectionMap(sTagsProjectionMap);
                break;

            case TAG_ID:
                String tagID = uri.getPathSegments().get(1);
                qb.setTables("tags");
                qb.setProjectionMap(sTagsProjectionMap);
                qb.appendWhere("_id = " + tagID);
                break;

            case ASSOCIATIONS:
                qb.setTables("associations" + "," + "tags");
                qb.setProjectionMap(sAssociationsProjectionMap);
                qb.appendWhere("associations.tag_id = tags._id");
                break;

            case ASSOCIATION_ID:
                String associationID = uri.getPathSegments().get(1);
                qb.setTables("associations" + "," + "tags");
                qb.setProjectionMap(sAssociationsProjectionMap);
                qb.appendWhere("associations.tag_id = tags._id");
                qb.appendWhere(" AND associations._id = "
                        + associationID);
                break;

            case ACCOUNTS:
                qb.setTables("accounts");
                qb.setProjectionMap(sAccountsProjectionMap);
                break;

            case ACCOUNT_ID:
                String accountID = uri.getPathSegments().get(1);
                qb.setTables("accounts");
                qb.setProjectionMap(sAccountsProjectionMap);
                qb.appendWhere("_id = " + accountID);
                break;

            case TAGGED_EVENTS:
                // Returns one row per association, so an event with two tags appears twice, each
                // time with a different tag name.
                qb.setTables("associations" + "," + "tags" + "," + "events" + ","
                        + "accounts");
                qb.setProjectionMap(sTaggedEventsProjectionMap);
                qb.appendWhere(" associations.event_id = events._id ");
                qb.appendWhere(" AND associations.tag_id = tags._id ");
                qb.appendWhere(" AND events.account_id = accounts._id ");
                break;

            case ALERTS:
                qb.setTables("alerts" + "," + "events" + "," + "accounts");
                qb.setProjectionMap(sAlertsProjectionMap);
                qb.appendWhere("alerts.event_id = events._id");
                qb.appendWhere(" AND events.account_id = accounts._id ");
                break;

            case ALERT_ID:
                String alertID = uri.getPathSegments().get(1);
                qb.setTables("alerts" + "," + "events" + "," + "accounts");
                qb.setProjectionMap(sAlertsProjectionMap);
                qb.appendWhere("alerts.event_id = events._id");
                qb.appendWhere(" AND events.account_id = accounts._id ");
                qb.appendWhere(" AND alerts._id = " + alertID);
                break;

            case WIDGETS:
                qb.setTables("widgets");
                qb.setProjectionMap(sWidgetsProjectionMap);
                break;

            case WIDGETS_ID:
                String widgetsID = uri.getPathSegments().get(1);
                qb.setTables("widgets");
                qb.setProjectionMap(sWidgetsProjectionMap);
                qb.appendWhere("_id = " + widgetsID);
                break;

            default:
                throw new IllegalArgumentException("Unknown URL " + uri);
        }

        Cursor rtCursor = null;
        // Setting GetDashboardSectionCount=true replaces the normal query entirely with the
        // dashboard cursor.
        qpDashBoard = uri.getQueryParameter("GetDashboardSectionCount");
        if (qpDashBoard != null && qpDashBoard.equals("true")) {
            rtCursor = getDashBoardEventCursor(qb, db, projection, selection,
                    selectionArgs, sortOrder);
        } else {
            rtCursor = qb.query(db, projection, selection, selectionArgs, null, null, sortOrder);
            if (rtCursor != null) {
                // Priority counts group the same filtered rows by priority in ascending order. The
                // two extras arrays are parallel, so PRIORITY_VALUE_SPEC[i] has
                // PRIORITY_COUNT_SPEC[i] tasks. Example: two priority 1 tasks and one priority 3
                // task give [1, 3] and [2, 1].
                String qp = uri.getQueryParameter("GetPriorityCount");
                if (qp != null && qp.equals("true")) {
                    String[] getCountColumns = { "priority",
                            "count(" + "priority" + ") as c" };
                    String getCountGroupBy = "priority";
                    String getCountSort = "priority" + " ASC";
                    Cursor getCountCursor = qb.query(db, getCountColumns, selection,
                            selectionArgs, getCountGroupBy, null, getCountSort);
                    if (getCountCursor != null && getCountCursor.getCount() > 0) {
                        final Bundle bundle = new Bundle();
                        int groupCount = getCountCursor.getCount();
                        int[] prioritySpecs = new int[groupCount];
                        int[] countsSpecs = new int[groupCount];

                        for (int i = 0; i < groupCount; i++) {
                            getCountCursor.moveToNext();
                            prioritySpecs[i] = getCountCursor.getInt(0);
                            countsSpecs[i] = getCountCursor.getInt(1);
                        }
                        bundle.putIntArray("PRIORITY_VALUE_SPEC", prioritySpecs);
                        bundle.putIntArray("PRIORITY_COUNT_SPEC", countsSpecs);
                        // The wrapper only adds extras. If another count parameter is also set,
                        // its wrapper encloses this one, and getExtras then returns only that
                        // later bundle.
                        rtCursor = new CursorWrapper(rtCursor) {
                            @Override
                            public Bundle getExtras() {
                                return bundle;
                            }
                        };
                    }

                    if (getCountCursor != null) {
                        getCountCursor.close();
                    }
                }

                qp = uri.getQueryParameter("GetDateCount");
                if (qp != null && qp.equals("true")) {
                    // Date counts group by the local calendar day of utc_end, which is first
                    // converted from milliseconds to seconds. The caller's sortOrder orders the
                    // groups, so it must be valid on the grouped result.
                    String[] getCountColumns = { "date(utc_end/1000, 'unixepoch', 'localtime') as day", "count(*) as c" };
                    String getCountGroupBy = "day";
                    Cursor getCountCursor = qb.query(db, getCountColumns, selection,
                            selectionArgs, getCountGroupBy, null, sortOrder);
                    if (getCountCursor != null && getCountCursor.getCount() > 0) {
                        final Bundle bundle = new Bundle();
                        int groupCount = getCountCursor.getCount();
                        String[] DateSpecs = new String[groupCount];
                        int[] countsSpecs = new int[groupCount];

                        Date date = null;
                        // Parses the yyyy-MM-dd text that SQLite's date function produced for each
                        // group.
                        SimpleDateFormat sdfSource = new SimpleDateFormat("yyyy-MM-dd");
                        int flags = DateUtils.FORMAT_SHOW_DATE;
                        for (int i = 0; i < groupCount; i++) {
                            getCountCursor.moveToNext();
                            String dayDesc = getCountCursor.getString(0);

                            try {
                                date = (dayDesc == null) ? null : sdfSource.parse(dayDesc);
                            } catch (ParseException pe) {
                                Log.e(LOG_TAG, "Parse Exception : " + pe);
                            }
                            // Days that are null, fail to parse, or are not later than one day
                            // past the epoch are labelled 1970-01-01. All other days are formatted
                            // for display with DateUtils using the date-only flag.
                            if (date != null && date.after(new Date(1000 * 60 * 60 * 24))) {
                                DateSpecs[i] = DateUtils.formatDateTime(getContext(),
                                        date.getTime(),
                                        flags);
                            } else {
                                DateSpecs[i] = "1970-01-01";
                            }
                            countsSpecs[i] = getCountCursor.getInt(1);
                        }
                        bundle.putStringArray("DATE_VALUE_SPEC", DateSpecs);
                        bundle.putIntArray("DATE_COUNT_SPEC", countsSpecs);
                        rtCursor = new CursorWrapper(rtCursor) {
                            @Override
                            public Bundle getExtras() {
                                return bundle;
                            }
                        };
                    }

                    if (getCountCursor != null) {
                        getCountCursor.close();
                    }
                }

                // Tag counts group by tag name. Named tags sort before the untagged tag because
                // is_untagged orders ascending. This needs a URI whose tables include tags, such
                // as tagged_events.
                qp = uri.getQueryParameter("GetTagCount");
                if (qp != null && qp.equals("true")) {
                    String[] getCountColumns = { "name", "count(*) as c" };
                    String getCountGroupBy = "name";
                    String getCountSort = "is_untagged" + ", " + "name";
                    Cursor getCountCursor = qb.query(db, getCountColumns, selection,
                            selectionArgs, getCountGroupBy, null, getCountSort);
                    if (getCountCursor != null && getCountCursor.getCount() > 0) {
                        final Bundle bundle = new Bundle();

                        int groupCount = getCountCursor.getCount();
                        String[] TagSpecs = new String[groupCount];
                        int[] countsSpecs = new int[groupCount];
                        for (int i = 0; i < groupCount; i++) {
                            getCountCursor.moveToNext();
                            TagSpecs[i] = getCountCursor.getString(0);
                            countsSpecs[i] = getCountCursor.getInt(1);
                        }
                        bundle.putStringArray("TAG_VALUE_SPEC", TagSpecs);
                        bundle.putIntArray("TAG_COUNT_SPEC", countsSpecs);
                        rtCursor = new CursorWrapper(rtCursor) {
                            @Override
                            public Bundle getExtras() {
                                return bundle;
                            }
                        };
                    }

                    if (getCountCursor != null) {
                        getCountCursor.close();
                    }
                }
            }
        }
        return rtCursor;
    }


    /**
     * Splits incomplete tasks into overdue, due-today, upcoming and no-date sections by comparing
     * each task's shifted day number with today's. Up to two non-empty sections are returned,
     * merged in that order. The first two sections keep at most 6 rows and the later two at most
     * 5, ordered by due minute and then priority, while CATEGORY_COUNT_SPEC holds each section's
     * full, untrimmed count. The caller's selection, arguments and sort order are not used; only
     * the URI's own conditions in qb apply.
     */
    private Cursor getDashBoardEventCursor(SQLiteQueryBuilder qb, SQLiteDatabase db,
            String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String uncompleted;
        String[] dashWhere = new String[4];
        Cursor cursorTemp;
        String sort;
        int sectionCount = 0;
        Cursor[] temCursors;
        int[] tempCountSpec;
        String[] temCategorySpec;

        uncompleted = "is_completed" + " = 0";
        sort = "utc_end/60000,priority";
        // Day numbers come from integer division of shifted milliseconds by one day. Example: if
        // nowday is 20000, a task whose shifted utc_end falls on day 19999 gives -1 and is
        // overdue. Day 20000 gives 0 and is due today, and day 20001 gives 1 and is upcoming.
        long nowday = (System.currentTimeMillis() + Tasks.Events.OFFSET_TIME_IN_MILLSECONDS) / DateUtils.DAY_IN_MILLIS;

        dashWhere[0] = "( (" + "utc_end" + " + "
                + Tasks.Events.OFFSET_TIME_IN_MILLSECONDS + ")/"
                + DateUtils.DAY_IN_MILLIS + " - " + nowday + ") < 0";
        dashWhere[1] = "((" + "utc_end" + " + "
                + Tasks.Events.OFFSET_TIME_IN_MILLSECONDS + ")/"
                + DateUtils.DAY_IN_MILLIS + " - " + " " + nowday + ") = 0";
        dashWhere[2] = "((" + "utc_end" + " + "
                + Tasks.Events.OFFSET_TIME_IN_MILLSECONDS + ")/"
                + DateUtils.DAY_IN_MILLIS + " - " + " " + nowday + ") > 0" + " and "
                + "utc_end" + " != " + Tasks.Events.VALUE_NO_DATE;
        // Matches the literal that the schema uses as the default for utc_end, so tasks stored
        // without a due time land in this section.
        dashWhere[3] = "utc_end = 1152921504606846975";

        String[] sections = new String[4];
        sections[0] = "overdue";
        sections[1] = "duetoday";
        sections[2] = "upcoming";
        sections[3] = "nodate";
        sectionCount = 0;
        tempCountSpec = new int[2];
        temCategorySpec = new String[2];
        temCursors = new Cursor[2];

        // at most two non-empty sections are returned
        for (int i = 0; i < 4 && sectionCount <= 1; i++) {
            // The limit is passed as text to the query builder: 6 rows for the overdue and
            // due-today sections, 5 for the later two.
            String count = "6";
            if (i > 1)
                count = "5";
            // A full, unlimited query runs first, so that empty sections can be skipped and the
            // untrimmed count can be reported.
            cursorTemp = qb.query(db, null, dashWhere[i] + " AND " + uncompleted, null, null,
                    null, null);

            if (cursorTemp != null && cursorTemp.getCount() > 0) {
                temCursors[sectionCount] = qb.query(db, projection, dashWhere[i] + " AND " + uncompleted, null, null,
                        null, sort, count);

                tempCountSpec[sectionCount] = cursorTemp.getCount();
                temCategorySpec[sectionCount] = sections[i];
                sectionCount++;
            }
            if (cursorTemp != null)
                cursorTemp.close();
        }

        Cursor rtCursor;
        final Bundle bundle;
        // When no section has tasks, the overdue query is returned. It is empty and carries no
        // extras.
        if (sectionCount == 0) {
            rtCursor = qb.query(db, null, dashWhere[0] + " AND " + uncompleted, null, null, null,
                    null);
        } else {
            int[] CountSpec;
            String[] CategorySpec;

            CategorySpec = new String[sectionCount];
            CountSpec = new int[sectionCount];

            for (int i = 0; i < sectionCount; i++) {
                CategorySpec[i] = temCategorySpec[i];
                CountSpec[i] = tempCountSpec[i];
            }
            // MergeCursor concatenates the section cursors in order, so the rows line up with the
            // entries of CATEGORY_VALUE_SPEC.
            rtCursor = new MergeCursor(temCursors);
            bundle = new Bundle();
            bundle.putStringArray("CATEGORY_VALUE_SPEC", CategorySpec);
            bundle.putIntArray("CATEGORY_COUNT_SPEC", CountSpec);
            rtCursor = new CursorWrapper(rtCursor) {
                @Override
                public Bundle getExtras() {
                    return bundle;
                }
            };
        }
        return rtCursor;
    }

    /**
     * Returns the number of rows changed and always notifies observers, even when nothing matched.
     * Event updates that touch is_completed, reminder_status or reminder_time also refresh alerts.
     * The single-row path does this at once on the calling thread, and the collection paths do it
     * on a background thread.
     */
    @Override
    public int update(Uri uri, ContentValues values, String selection,
            String[] selectionArgs) {
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        ContentValues updatedValues = new ContentValues(values);

        boolean updateAlert;
        int count;
        ArrayList<Integer> changdEventIds = new ArrayList<Integer>();


        switch (sUriMatcher.match(uri)) {
            case EVENTS:
                String eventSelection;
                if (TextUtils.isEmpty(selection))
                {
                    eventSelection = "_id in (" + EVENT_JOIN_QUERY +")";
                } else {
                    eventSelection = "_id in (" + EVENT_JOIN_QUERY +" where "+selection+")";
                }
                Log.i(LOG_TAG, "update events selection:" + eventSelection);
                if (updatedValues.containsKey("account_name")) {
                    updatedValues.remove("account_name");
                }
                if (updatedValues.containsKey("account_type")) {
                    updatedValues.remove("account_type");
                }


                // Ids must be read before the update, because the update may change the very
                // columns the selection filters on. After that, the same selection would match
                // different rows.
                updateAlert = isNeedUpdateAlerts(updatedValues);
                if(updateAlert) {
                    getUpdatedEventsIds(db,eventSelection, selectionArgs, changdEventIds);
                }

                count = db.update("events",
                        updatedValues,
                        eventSelection,
                        selectionArgs);
                if(updateAlert) {
                    // The alert refresh runs on a background thread, so update() returns before
                    // the alerts and the alarm reflect the change.
                    UpdateAlertsFromChangedEventIds(changdEventIds);
                }
                break;

            case EVENT_ID:
                String eventId = uri.getPathSegments().get(1);
                if (selection != null) {
                    throw new UnsupportedOperationException(
                            "TasksProvider" + "selection not supported for update uri:" + uri);
                }

                if (updatedValues.containsKey("account_name")) {
                    updatedValues.remove("account_name");
                }
                if (updatedValues.containsKey("account_type")) {
                    updatedValues.remove("account_type");
                }

                count = db.update("events",
                        updatedValues,
                        "_id=" + eventId,
                        null);

                // For a single event, the alerts are refreshed synchronously and the alarm is
                // rescheduled right after.
                if(isNeedUpdateAlerts(updatedValues)) {
                    UpdateAlertTable(db, Long.parseLong(eventId));
                    scheduleNextAlarm();
                }
                break;

            case TAGS:
                count = db.update("tags", updatedValues, selection, selectionArgs);
                break;

            case TAG_ID:
                String tagId = uri.getPathSegments().get(1);
                if (selection != null) {
                    throw new UnsupportedOperationException(
                            "TasksProvider" + "selection not supported for update uri:" + uri);
                }
                count = db.update("tags", updatedValues, "_id=" + tagId, null);
                break;

            // Associations can only be inserted or deleted, never edited in place.
            case ASSOCIATIONS:
            case ASSOCIATION_ID:
                throw new UnsupportedOperationException(
                        "TasksProvider" + "not supported for update associations:" + uri);

            case ACCOUNTS:
                count = db.update("accounts", updatedValues, selection, selectionArgs);
                break;

            case ACCOUNT_ID:
                String accountId = uri.getPathSegments().get(1);
                if (selection != null) {
                    throw new UnsupportedOperationException(
                            "TasksProvider" + "selection not supported for update uri:" + uri);
                }
                count = db.update("accounts", updatedValues, "_id=" + accountId, null);
                break;

            case TAGGED_EVENTS:
                String newSelection;
                if (TextUtils.isEmpty(selection))
                {
                    // The selection is wrapped in TAGGED_EVENT_JOIN_QUERY, but the update applies
                    // to the events table. Each matched event is therefore changed once, however
                    // many tags it has.
                    newSelection = "_id in (" + TAGGED_EVENT_JOIN_QUERY +")";
                } else {
                    newSelection = "_id in (" + TAGGED_EVENT_JOIN_QUERY +" where "+selection+")";
                }

                Log.i(LOG_TAG, "update tagged events selection:" + newSelection);
                if (updatedValues.containsKey("account_name")) {
                    updatedValues.remove("account_name");
                }
                if (updatedValues.containsKey("account_type")) {
                    updatedValues.remove("account_type");
                }
                // tag_id is not a column of events, so it is removed before the events update.
                if (updatedValues.containsKey("tag_id")) {
                    updatedValues.remove("tag_id");
                }
                updateAlert = isNeedUpdateAlerts(updatedValues);
                if(updateAlert) {
                    getUpdatedEventsIds(db, newSelection, selectionArgs, changdEventIds);
                }
                count = db.update("events",
                        updatedValues,
                        newSelection,
                        selectionArgs);
                if(updateAlert) {
                    UpdateAlertsFromChangedEventIds(changdEventIds);
                }
                break;

            case ALERTS:
                count = db.update("alerts", updatedValues, selection, selectionArgs);
                break;

            case ALERT_ID:
                String alertId = uri.getPathSegments().get(1);
                if (selection != null) {
                    throw new UnsupportedOperationException(
                            "TasksProvider" + "selection not supported for update uri:" + uri);
                }
                count = db.update("alerts", updatedValues, "_id=" + alertId, null);
                break;

            case WIDGETS:
                count = db.update("widgets", updatedValues, selection, selectionArgs);
                break;

            case WIDGETS_ID:
                String widgetsId = uri.getPathSegments().get(1);
                if (selection != null) {
                    throw new UnsupportedOperationException(
                            "TasksProvider" + "selection not supported for update uri:" + uri);
                }
                count = db.update("widgets", updatedValues, "_id=" + widgetsId, null);
                break;

            default:
                throw new IllegalArgumentException("Unknown URL " + uri);
        }

        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    /**
     * Brings the alerts of one event in line with its stored row. A completed event or
     * reminder_status 3 deletes its alerts. Otherwise, an existing alert gets the new time, and if
     * there is none, a new alert is made only when the time is still ahead. Example: a
     * reminder_time one hour ahead with no alert inserts one; the same time for an event that
     * already has alert 4 updates alert 4.
     */
    private void UpdateAlertTable(SQLiteDatabase db, long eventId) {
        String query = "SELECT events.is_completed,events.reminder_status,events.reminder_time FROM "
                + "events"
                + "  WHERE "
                + "events"
                + "."
                + "_id"
                + " = "
                + eventId;

        Cursor cursor = db.rawQuery(query, null);
        if (cursor != null) {
            cursor.moveToFirst();
            int isCompletedIndex = cursor.getColumnIndex("is_completed");
            int reminderStatusIndex = cursor.getColumnIndex("reminder_status");
            int reminderTimeIndex = cursor.getColumnIndex("reminder_time");

            int isCompleted = cursor.getInt(isCompletedIndex);
            int reminderStatus = cursor.getInt(reminderStatusIndex);
            long reminderTime = cursor.getLong(reminderTimeIndex);

            if (isCompleted == 1 || reminderStatus == 3) {
                db.delete("alerts", "event_id = " + eventId, null);
                cursor.close();
                Log.d(LOG_TAG, "delete original alert:" + eventId);
                Log.d(LOG_TAG, "completed:" + isCompleted + "status:" + reminderStatus);
                return;
            }

            // A negative reminder time or Tasks.Events.VALUE_NO_DATE leaves any existing alert
            // untouched and creates none.
            if (reminderTime < 0 || reminderTime == Tasks.Events.VALUE_NO_DATE) {
                cursor.close();
                return;
            }

            String query2 = "SELECT _id,alarmTime from " + "alerts"
                    + " where event_id = " + eventId;

            Cursor cursor2 = db.rawQuery(query2, null);

            int alertId = -1;
            if (cursor2 != null && cursor2.moveToFirst()) {
                int alertIDIndex = cursor2.getColumnIndex("_id");

                alertId = cursor2.getInt(alertIDIndex);
            }

            // alertId stays -1 when the event has no alert row. Only the first alert found for the
            // event is updated.
            if (alertId > 0) {
                UpdateAlertTime(db, alertId, reminderTime);
            } else {
                if (reminderTime > System.currentTimeMillis()) {
                    InsertNewToAlert(db, eventId, reminderTime);
                }
            }

            if (cursor2 != null) {
                cursor2.close();
            }

            cursor.close();
        }
    }

    /**
     * Runs right after an event insert, when the new event can have no alert yet. It adds an alert
     * only for an incomplete event whose reminder_status is not 3 and whose reminder_time is
     * neither VALUE_NO_DATE nor earlier than now. Unlike UpdateAlertTable, it never deletes or
     * updates alerts.
     */
    private void TryInsertToAlertTable(SQLiteDatabase db, long eventId) {
        String query = "SELECT events.is_completed,events.reminder_status,events.reminder_time FROM "
                + "events"
                + "  WHERE "
                + "events"
                + "."
                + "_id"
                + " = "
                + eventId;

        Cursor cursor = db.rawQuery(query, null);
        if (cursor != null) {
            cursor.moveToFirst();
            int isCompletedIndex = cursor.getColumnIndex("is_completed");
            int reminderStatusIndex = cursor.getColumnIndex("reminder_status");
            int reminderTimeIndex = cursor.getColumnIndex("reminder_time");

            int isCompleted = cursor.getInt(isCompletedIndex);
            int reminderStatus = cursor.getInt(reminderStatusIndex);
            long reminderTime = cursor.getLong(reminderTimeIndex);

            if (isCompleted == 1 || reminderStatus == 3) {
                cursor.close();
                Log.d(LOG_TAG, "ignore insert to alert");
                Log.d(LOG_TAG, "completed:" + isCompleted + "status:" + reminderStatus + "time:" + reminderTime);
                return;
            }

            if (reminderTime < System.currentTimeMillis() || reminderTime == Tasks.Events.VALUE_NO_DATE) {
                cursor.close();
                Log.d(LOG_TAG, "ignore insert to alert");
                Log.d(LOG_TAG, "completed:" + isCompleted + "status:" + reminderStatus + "time:" + reminderTime);
                return;
            }

            InsertNewToAlert(db, eventId, reminderTime);
            cursor.close();

        }
    }

    /**
     * Creates a fresh alert in state 0. Only alarmTime and creationTime hold real values; begin,
     * end, notifyTime and minutes are zeroed.
     */
    private void InsertNewToAlert(SQLiteDatabase db, long eventId, long reminderTime) {
        ContentValues value = new ContentValues();
        value.put("event_id", eventId);
        value.put("begin", 0);
        value.put("end", 0);
        value.put("alarmTime", reminderTime);
        value.put("creationTime", System.currentTimeMillis());
        value.put("notifyTime", 0);
        value.put("state", 0);
        value.put("minutes", 0);
        db.insert("alerts", "event_id", value);
        Log.d(LOG_TAG, "insert to alert,eventId:" + eventId + "time:" + reminderTime);
    }

    /**
     * Always stores the new alarm time, but resets state to 0 only when that time is still ahead.
     * An alert moved into the past keeps its current state.
     */
    private void UpdateAlertTime(SQLiteDatabase db, long alertId, long time) {
        ContentValues value = new ContentValues();
        if ( time  > System.currentTimeMillis()) {
            value.put("state", 0);
        }
        value.put("alarmTime", time);
        db.update("alerts", value, "_id = " + alertId, null);
        Log.d(LOG_TAG, "update alert,alertId:" + alertId + "time:" + time);
    }

    /**
     * Alert rows depend only on these three event columns, so updates that touch none of them skip
     * all alert work.
     */
    private boolean isNeedUpdateAlerts(ContentValues values) {
        return values.containsKey("is_completed")
                || values.containsKey("reminder_status")
                || values.containsKey("reminder_time");
    }

    /**
     * Reads the alerts-type preference, which defaults to "1" when unset. For any value other than
     * "2", it calls TaskNotificationService.showNotification with ALERT_OFF and then
     * TaskAlarmAdapter.scheduleAlarm.
     */
    private void scheduleNextAlarm() {
        Context context = getContext();
        String mAlertTypeValue = PreferenceManager.getDefaultSharedPreferences(context).
                getString("preferences_alerts_type", "1");
        Log.d(LOG_TAG,"the alarm type is the reminder type is "+mAlertTypeValue);
        // alert type "2" means alerts are disabled
        if (!mAlertTypeValue.equals("2")) {
            TaskNotificationService.showNotification(context,
                    TaskNotificationService.ALERT_OFF, null);
            TaskAlarmAdapter.scheduleAlarm(context);
        }
    }

    /**
     * Clears eventIds and then fills it with the positive ids matched by the given events
     * selection, binding the same selectionArgs. The selection is one of the _id in (...) forms
     * built by update().
     */
    private void getUpdatedEventsIds(SQLiteDatabase db,String selection,
            String[] selectionArgs, ArrayList<Integer> eventIds) {

        eventIds.clear();
        String sql = "SELECT " + "_id" + " from " + "events" + "  WHERE " + selection;
        Cursor cursor = db.rawQuery(sql, selectionArgs);
        if ( cursor != null && cursor.getCount() > 0) {
            int idIndex = cursor.getColumnIndex("_id");
            while(cursor.moveToNext()) {
                int id = cursor.getInt(idIndex);
                if ( id > 0 ) {
                    eventIds.add(id);
                }
            }
        }

        if(cursor != null) {
            cursor.close();
        }
    }

    /**
     * Runs the batch on a new background-priority thread so that update() is not held up. SQL,
     * argument and security errors are logged and dropped. Because the transaction then never
     * commits, the alerts stay as they were.
     */
    private void UpdateAlertsFromChangedEventIds(final ArrayList<Integer> eventIds) {
        new Thread() {
            @Override
            public void run() {
                try {
                    Log.d(LOG_TAG,"start alert batch update");
                    android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
                    UpdateAlertsFromChangedEventIdsLocked(eventIds);
                } catch (SQLException e) {
                    Log.e(LOG_TAG, "runScheduleNextAlarm() failed", e);
                } catch (IllegalArgumentException e) {
                    Log.e(LOG_TAG, "UpdateAlertsLocked failed", e);
                } catch (SecurityException e) {
                    Log.e(LOG_TAG, "UpdateAlertsLocked failed", e);
                }
            }
        }.start();
    }

    /**
     * Applies UpdateAlertTable to each id inside one transaction, so the whole batch commits or
     * none of it does. scheduleNextAlarm runs just before the commit, and only when the list is
     * non-empty.
     */
    private void UpdateAlertsFromChangedEventIdsLocked( ArrayList<Integer> eventIds) {
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        db.beginTransaction();
        try {

            if (eventIds == null || eventIds.isEmpty()) {
                Log.d(LOG_TAG, "ids is empty");
                return;
            }
            int count = eventIds.size();
            Log.d(LOG_TAG, "total updated count:" + count);
            for(int i = 0; i < count; i++) {
                int eventId = eventIds.get(i);
                UpdateAlertTable(db, eventId);
            }
            Log.d(LOG_TAG, "end alert batch update ");
            db.setTransactionSuccessful();
            scheduleNextAlarm();
        } finally {
            db.endTransaction();
        }
    }
}
