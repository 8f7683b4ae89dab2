package com.motorola.blur.tasks.provider;

import android.net.Uri;
import android.provider.BaseColumns;

import java.util.TimeZone;

/**
 * Holds only constants: the provider authority, the table URIs, the column names and the stored
 * values. It cannot be instantiated.
 */
public final class Tasks {

    /**
     * Every CONTENT_URI below is built from this string. It must match the authority the provider
     * is registered under, or the URIs will not resolve.
     */
    public static final String AUTHORITY = "com.motorola.blur.tasks.provider";

    // This class cannot be instantiated
    private Tasks() {
    }

    /**
     * TYPE and NAME use the same column strings as Events.ACCOUNT_TYPE and Events.ACCOUNT_NAME, so
     * one key reads either table.
     */
    public static final class Accounts implements BaseColumns, SyncColumns {
        /**
         * The content:// style URL for this table
         */
        public static final Uri CONTENT_URI = Uri.parse("content://"
                + AUTHORITY + "/accounts");

        /**
         * The MIME type of {@link #CONTENT_URI} providing a directory of
         * accounts.
         */
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/accounts";

        /**
         * The MIME type of a {@link #CONTENT_URI} sub-directory of a single
         * account.
         */
        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/accounts";

        /**
         * The type of account
         * <P>
         * Type: TEXT
         * </P>
         */
        public static final String TYPE = "account_type";

        /**
         * The name of account
         * <P>
         * Type: TEXT
         * </P>
         */
        public static final String NAME = "account_name";

        /**
         * These three values together mark the account kept on the phone itself. Rows already
         * stored with them stop matching if any one changes.
         */
        public static final String LOCAL_ACCOUNT_NAME = "Phone";
        public static final String LOCAL_ACCOUNT_TYPE = "com.motorola.blur.tasks";
        public static final int    LOCAL_ACCOUNT_ID = 99;

    }

    /**
     * Holds the tasks table despite the name; its MIME types say "task". DTSTART and DTEND are UTC
     * milliseconds, while AS_DTSTART and AS_DTEND hold the same dates as text.
     */
    public static final class Events implements BaseColumns, SyncColumns {
 
        /** Defines the start time as string
         * <P>Type: STRING (date and time)</P>
         */
        public static final String AS_DTSTART = "start_date";
        /** Defines the due time as string
         * <P>Type: STRING (date and time)</P>
         */
        public static final String AS_DTEND = "end_date";
 
        /**
         * Sentinel stored in DTSTART or DTEND when a task has no date. It equals
         * 1152921504606846975, far later than any real timestamp, so undated rows sort after dated
         * ones in ascending order. Adding an offset such as OFFSET_TIME_IN_MILLSECONDS to it stays
         * well inside the long range, so it does not overflow.
         */
        public static final long VALUE_NO_DATE = Long.MAX_VALUE / 8;
        /**
         * Text counterpart of VALUE_NO_DATE for the AS_DTSTART and AS_DTEND columns. It does not
         * name the same instant as VALUE_NO_DATE, so compare against this string rather than
         * parsing it into a time.
         */
        public static final String STRING_VALUE_NO_DATE = "1970-01-01";
 
        /**
         * The content:// style URL for this table
         */
        public static final Uri CONTENT_URI = Uri.parse("content://"
                + AUTHORITY + "/events");

        /**
         * The content:// style URL for this table
         */
        public static final Uri TAGGED_CONTENT_URI = Uri.parse("content://"
                + AUTHORITY + "/tagged_events");

        /**
         * The MIME type of {@link #CONTENT_URI} providing a directory of tasks.
         */
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/task";

        /**
         * MIME type for TAGGED_CONTENT_URI, the tasks listed together with their tag.
         */
        public static final String TAGGED_CONTENT_TYPE = "vnd.android.cursor.dir/tagged_task";

        /**
         * The MIME type of a {@link #CONTENT_URI} sub-directory of a single
         * task.
         */
        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/task";

        /**
         * The unique ID of the account for this task
         * <P>
         * Type: INTEGER (long)
         * </P>
         */
        public static final String ACCOUNT_ID = "account_id";

        /**
         * The name of account for this task
         * <P>
         * Type: TEXT
         * </P>
         */
        public static final String ACCOUNT_NAME = "account_name";

        /**
         * The type of account for this task
         * <P>
         * Type: TEXT
         * </P>
         */
        public static final String ACCOUNT_TYPE = "account_type";

        /**
         * The universal ID of this task
         * <P>
         * Type: TEXT
         * </P>
         */
        public static final String UID = "uid";

        /**
         * The ID of the tag
         * <P>
         * Type: INTEGER
         * </P>
         */
        public static final String TAGGED_ID = "tag_id";

        /**
         * Whether a task is starred.
         * <P>
         * Type: INTEGER
         * </P>
         */
        public static final String STARRED = "starred";

        /**
         * The RTF text for an event
         * <P>
         * Type: TEXT
         * </P>
         */
        public static final String RTF = "rtf";

        /**
         * The title of the task
         * <P>
         * Type: TEXT
         * </P>
         */
        public static final String TITLE = "title";

        /**
         * The description of the task
         * <P>
         * Type: TEXT
         * </P>
         */
        public static final String DESCRIPTION = "description";

        /**
         * The date and time of this task (server time, GMT)
         * <P>
         * Type: INTEGER (long, msec since Epoch)
         * </P>
         */
        public static final String DTSTAMP = "dtstamp";

        /**
         * The dtstart field is used to specify the starting time for a task.
         * <P>
         * Type: INTEGER (long, msec UTC)
         * </P>
         */
        public static final String DTSTART = "utc_start";

        /**
         * The dtend field is used to specify the due time for a task.
         * <P>
         * Type: INTEGER (long, msec UTC)
         * </P>
         */
        public static final String DTEND = "utc_end";

        /**
         * The date and time for completion of this task (the status of the task
         * must be "COMPLETED", GMT).
         * <P>
         * Type: INTEGER (long, msec UTC)
         * </P>
         */
        public static final String DTCOMPLETED = "completed_date";

        /**
         * The priority of this task, one of the VALUE_PRIORITY_* values below.
         */
        public static final String PRIORITY = "priority";
        /**
         * Whether an event should somehow be treated as private or public.
         * <P>
         * Type: INTEGER
         * </P>
         */
        public static final String SENSITIVITY = "sensitivity";

        /**
         * The percentage of a task that is complete.
         * <P>
         * Type: INTEGER
         * </P>
         */
        public static final String PER_COMPLETE = "percentage_complete";

        /**
         * Whether a task is completed.
         * <P>
         * Type: INTEGER
         * </P>
         */
        public static final String IS_COMPLETED = "is_completed";

        /**
         * The timezone for a task
         * <P>
         * Type: TEXT (the type identification, i.e. "America/Los_Angeles")
         * </P>
         */
        public static final String TIMEZONE = "timezone";

        /**
         * The reminder status for a task
         * <P>Type: INTEGER</P>
         */
        public static final String REMINDER_STATUS = "reminder_status";
        /**
         * The reminder time for a task
         * <P>Type: INTEGER</P>
         */
        public static final String REMINDER_TIME = "reminder_time";
 
        /**
         * The recurrence rule of this task
         * <P>
         * Type: TEXT
         * </P>
         */
        public static final String RRULE = "rrule";
        
        /**
         * These bounds limit PER_COMPLETE to 0 through 10, not 0 through 100.
         */
        public static final int VALUE_PERCENTAGE_START = 0;
        public static final int VALUE_PERCENTAGE_END = 10;
        /**
         * Values for IS_COMPLETED.
         */
        public static final int VALUE_COMPLETED = 1;
        public static final int VALUE_NOT_COMPLETED = 0;
 
        /**
         * Values for STARRED.
         */
        public static final int VALUE_STARRED = 1;
        public static final int VALUE_NOT_STARRED = 0;
 
        /**
         * Values for REMINDER_STATUS. A reminder moves from to-raise, to raised, to notification
         * cleared. VALUE_ALARM_NONE means the task has no reminder.
         */
        public static final int VALUE_ALARM_TO_RAISE = 0;
        public static final int VALUE_ALARM_RAISED = 1;    
        public static final int VALUE_ALARM_NOTI_CLEAR = 2;
        public static final int VALUE_ALARM_NONE = 3;
        
        /**
         * Values for PRIORITY. A smaller number means a higher priority, so an ascending sort puts
         * high-priority tasks first. Values 2 and 4 have no name here.
         */
        public static final int VALUE_PRIORITY_HIGH = 1;
        public static final int VALUE_PRIORITY_NORMAL = 3;
        public static final int VALUE_PRIORITY_LOW = 5;
        /**
         * Not final because the static block below assigns it, which also means any code in the
         * process can reassign it.
         */
        public static long OFFSET_TIME_IN_MILLSECONDS; 

        static {
            // Read once when the class loads. The raw offset leaves out daylight saving, so in
            // summer it can be an hour off the zone's real offset. It is not updated if the device
            // time zone changes while the process runs. For a zone eight hours behind UTC it is
            // -28800000.
            OFFSET_TIME_IN_MILLSECONDS = TimeZone.getDefault().getRawOffset();
        }

        // This class cannot be instantiated
        private Events() {
        }
    }

    /**
     * Each tag belongs to one account through ACCOUNT_ID.
     */
    public static final class Tags implements BaseColumns {
        /**
         * The content:// style URL for this table
         */
        public static final Uri CONTENT_URI = Uri.parse("content://"
                + AUTHORITY + "/tags");

        /**
         * The MIME type of {@link #CONTENT_URI} providing a directory of tags.
         */
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/tags";

        /**
         * The MIME type of a {@link #CONTENT_URI} sub-directory of a single
         * tag.
         */
        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/tags";

        /**
         * The unique ID of the account for this tag
         * <P>
         * Type: INTEGER (long)
         * </P>
         */
        public static final String ACCOUNT_ID = "account_id";

        /**
         * The name of this tag
         * <P>
         * Type: TEXT
         * </P>
         */
        public static final String NAME = "name";

        /**
         * Whether this tag is untagged.
         * <P>
         * Type: INTEGER
         * </P>
         */
        public static final String IS_UNTAGGED = "is_untagged";

        /**
         * Values for IS_UNTAGGED. A value of 1 marks the tag that stands for tasks without a tag.
         */
        public static final int VALUE_IS_UNTAGGED = 1;

        public static final int VALUE_NOT_UNTAGGED = 0;
    }

    /**
     * Only holds column names, and Accounts and Events implement it to inherit them. Go by the
     * string values: _SYNC_DATA names the "_sync_local_id" column.
     */
    public interface SyncColumns {
        /**
         * The sync id of this account
         * <P>
         * Type: TEXT
         * </P>
         */
        public static final String _SYNC_ID = "_sync_id";

        /**
         * The last time that this account was checked for new events
         * <P>
         * Type: INTEGER (long)
         * </P>
         */
        public static final String _SYNC_TIME = "_sync_time";

        /**
         * The server version of this account
         * <P>
         * Type: TEXT
         * </P>
         */
        public static final String _SYNC_VERSION = "_sync_version";

        /**
         * Used only in the results returned by a sync adapter's
         * ContentProvider. For any particular row, a value of 1 means the sync
         * adapter has more detailed information for this row, and clients
         * should issue a query for this item in order to see these details.
         * <P>
         * Type: INTEGER (int)
         * </P>
         */
        public static final String _SYNC_MARK = "_sync_mark";

        /**
         * Used to indicate that local, unsynced changes are present
         * <P>
         * Type: INTEGER
         * </P>
         */
        public static final String _SYNC_DIRTY = "_sync_dirty";

        /**
         * Used to store an optional data blob for use by the sync adapter.
         * <P>
         * Type: BLOB
         * </P>
         */
        public static final String _SYNC_DATA = "_sync_local_id";
    }

    /**
     * Links tasks to tags. TAG_ID is "tag_id", the same string as Events.TAGGED_ID, and EVENT_ID
     * refers to the Events _ID.
     */
    public static final class Associations implements BaseColumns {
        /**
         * The content:// style URL for this table
         */
        public static final Uri CONTENT_URI = Uri.parse("content://"
                + AUTHORITY + "/associations");

        /**
         * The MIME type of {@link #CONTENT_URI} providing a directory of
         * associations.
         */
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/associations";

        /**
         * The MIME type of a {@link #CONTENT_URI} sub-directory of a single
         * association.
         */
        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/associations";

        /**
         * The unique ID of the event for this task
         * <P>
         * Type: INTEGER (long)
         * </P>
         */
        public static final String EVENT_ID = "event_id";

        /**
         * The unique ID of the tag for this task
         * <P>
         * Type: INTEGER (long)
         * </P>
         */
        public static final String TAG_ID = "tag_id";

        /**
         * The name of the tag in this association
         * <P>
         * Type: TEXT
         * </P>
         */
        public static final String TAG_NAME = "tag_name";

        /**
         * Whether this tag is untagged.
         * <P>
         * Type: INTEGER
         * </P>
         */
        public static final String IS_UNTAGGED = "is_untagged";
    }

    /**
     * Many columns repeat the Events strings ("utc_start", "utc_end", "completed_date",
     * "priority", "starred" and others). The same key therefore reads a task field from either
     * table.
     */
    public static final class Alerts implements BaseColumns {
        /**
         * The content:// style URL for this table
         */
        public static final Uri CONTENT_URI = Uri.parse("content://"
                + AUTHORITY + "/alerts");

        /**
         * The MIME type of {@link #CONTENT_URI} providing a directory of alerts.
         */
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/alerts";

        /**
         * The MIME type of a {@link #CONTENT_URI} sub-directory of a single
         * alert.
         */
        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/alerts";

        /**
         * The ID of the event for this alert.
         * <P>
         * Type: INTEGER
         * </P>
         */
        public static final String EVENT_ID = "event_id";

        /**
         * The unique ID of the account for this alert.
         * <P>
         * Type: INTEGER (long)
         * </P>
         */
        public static final String ACCOUNT_ID = "account_id";

        /**
         * The name of account for this task
         * <P>
         * Type: TEXT
         * </P>
         */
        public static final String ACCOUNT_NAME = "account_name";

        /**
         * The type of account for this task
         * <P>
         * Type: TEXT
         * </P>
         */
        public static final String ACCOUNT_TYPE = "account_type";

        /**
         * The title of this alert.
         * <P>
         * Type: TEXT
         * </P>
         */
        public static final String TITLE = "title";

        /**
         * The description of this alert.
         * <P>
         * Type: TEXT
         * </P>
         */
        public static final String DESCRIPTION = "description";

        /**
         * The time when this alert should fire, in UTC milliseconds since the
         * epoch.
         * <P>
         * Type: INTEGER (long)
         * </P>
         */
        public static final String ALARM_TIME = "alarmTime";

        /**
         * The creation time of this alert, in UTC milliseconds since the epoch.
         * <P>
         * Type: INTEGER (long)
         * </P>
         */
        public static final String CREATION_TIME = "creationTime";

        /**
         * The time when this alert will be displayed on the screen, in UTC
         * milliseconds since the epoch.
         * <P>
         * Type: INTEGER (long)
         * </P>
         */
        public static final String NOTIFY_TIME = "notifyTime";

        /**
         * The state of this alert.
         * <P>
         * Type: INTEGER
         * </P>
         */
        public static final String STATE = "state";

        /**
         * The minutes of this alert.
         * <P>
         * Type: INTEGER
         * </P>
         */
        public static final String MINUTES = "minutes";

        /**
         * The timezone for this alert.
         * <P>
         * Type: TEXT
         * </P>
         */
        public static final String TIMEZONE = "timezone";

        /**
         * The date and time of start.
         * <P>
         * Type: INTEGER (long, msec UTC)
         * </P>
         */

        public static final String DTSTART = "utc_start";

        /**
         * The dtend field is used to specify the due time for a task.
         * <P>
         * Type: INTEGER (long, msec UTC)
         * </P>
         */

        public static final String DTEND = "utc_end";

        /**
         * The date and time for completion of this task (the status of the task
         * must be "COMPLETED", GMT).
         * <P>
         * Type: INTEGER (long, msec UTC)
         * </P>
         */

        public static final String DTCOMPLETED = "completed_date";

        /**
         * The priority of this task
         * <P>
         * Type: INTEGER
         * </P>
         */
        public static final String PRIORITY = "priority";

        /**
         * Whether an event should somehow be treated as private or public.
         * <P>
         * Type: INTEGER
         * </P>
         */
        public static final String SENSITIVITY = "sensitivity";

        /**
         * The percentage of a task that is complete.
         * <P>
         * Type: INTEGER
         * </P>
         */
        public static final String PER_COMPLETE = "percentage_complete";

        /**
         * Whether a task is completed.
         * <P>
         * Type: INTEGER
         * </P>
         */
        public static final String IS_COMPLETED = "is_completed";

        /**
         * Whether an event is starred.
         * <P>
         * Type: INTEGER
         * </P>
         */
        public static final String STARRED = "starred";

        /**
         * The begin column of the alert
         * <P>
         * Type: INTEGER
         * </P>
         */
        public static final String BEGIN = "begin";
        /**
         * The reminder time for a task
         * <P>Type: INTEGER</P>
         */
        public static final String REMINDER_TIME = "reminder_time";
        /**
         * The reminder status for a task
         * <P>Type: INTEGER</P>
         */
        public static final String REMINDER_STATUS = "reminder_status";
        /**
         * Defines the start time
         * <P>Type: STRING (date and time)</P>
         */
        public static final String AS_DTSTART = "start_date";
        /**
         * Defines the due time
         * <P>Type: STRING (date and time)</P>
         */
        public static final String AS_DTEND = "end_date";
        /**
         * The end column of the alert
         * <P>Type: INTEGER</P>
         */
        public static final String END = "end";
	/**
	 * Values for STATE. They are separate from the Events VALUE_ALARM_* numbers even though both
	 * describe reminders, so do not mix the two sets.
	 */
	public static final int SCHEDULED = 0;
	public static final int FIRED = 1;
	public static final int DISMISSED = 2;
    }

    /**
     * Holds one row per home-screen widget, keyed by WIDGET_ID, with its settings kept as text in
     * DATA.
     */
    public static final class Widgets implements BaseColumns {
        /**
         * The content:// style URL for this table
         */
        public static final Uri CONTENT_URI = Uri.parse("content://"
                + AUTHORITY + "/widgets");

        /**
         * The MIME type of {@link #CONTENT_URI} providing a directory of tasks
         * widget information.
         */
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/widgets";

        /**
         * The MIME type of a {@link #CONTENT_URI} sub-directory of a single
         * widget information.
         */
        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/widgets";

        /**
         * The ID of the widget.
         * <P>
         * Type: INTEGER
         * </P>
         */
        public static final String WIDGET_ID = "widget_id";

        /**
         * The configurations of the widget.
         * <P>
         * Type: TEXT
         * </P>
         */
        public static final String DATA = "data";
    }

    /**
     * The action strings use a different prefix from AUTHORITY, so they cannot be built from it.
     * They must match the intent filters that receive them exactly.
     */
    public static final String ACTION_TASKS_DASHBOARD = "com.android.motorola.tasks.TASK_DASHBOARD";

    public static final String ACTION_TASKS_APPWIDGET_UPDATE = "com.android.motorola.tasks.APPWIDGET_UPDATE";

    public static final String ACTION_TASKS_NEW_TASK = "com.android.motorola.tasks.NEW_TASK";
}
