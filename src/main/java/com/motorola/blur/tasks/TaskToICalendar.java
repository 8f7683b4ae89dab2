/*
 * Exports one task row as iCalendar text containing a single VTODO and writes it to a .ics file in
 * the app's external files directory, returning a file Uri for it. CreateIcsFileFromTaskId checks
 * that external storage is mounted, then calls getICalendarData. That method reads the row through
 * EVENT_PROJECTION, collects the task's tags, and streams properties through ICalBuilder. If the
 * row has no DTSTAMP or UID, one is generated and written back to the provider so later exports
 * reuse it. Before the new file is written, existing .ics files in that directory are deleted.
 */
package com.motorola.blur.tasks;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;
import android.text.format.Time;
import android.util.Log;
import android.widget.Toast;

import com.motorola.blur.calendar.sync.activesync.common.ICalBuilder;
import com.motorola.blur.tasks.provider.Tasks;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.UUID;

public class TaskToICalendar
{
    private static final String TAG = "TaskToICalendar";
    
    // The indices for the projection array below.
    private static final int EVENT_ID_INDEX = 0;
    private static final int EVENT_ACCOUNT_ID_INDEX = 1;
    private static final int EVENT_ACCOUNT_NAME_INDEX = 2;
    private static final int EVENT_ACCOUNT_TYPE_INDEX = 3;
    private static final int EVENT_TITLE_INDEX = 4;
    private static final int EVENT_DESCRIPTION_INDEX = 5;
    private static final int EVENT_STARRED_INDEX = 6;
    private static final int EVENT_DTSTART_INDEX = 7;
    private static final int EVENT_DTEND_INDEX = 8;
    private static final int EVENT_PRIORITY_INDEX = 9;
    private static final int EVENT_IS_COMPLETED_INDEX = 10;
    private static final int EVENT_PER_COMPLETE_INDEX = 11;
    private static final int EVENT_REMINDER_STATUS_INDEX = 12;
    private static final int EVENT_REMINDER_TIME_INDEX = 13;
    private static final int EVENT_UID_INDEX = 14;
    private static final int EVENT_DTSTAMP_INDEX = 15;
    
    /**
     * Each column's position must equal its *_INDEX constant, because the cursor getters below
     * read by index; reordering or inserting a column without updating the constants shifts every
     * read.
     */
    private static final String[] EVENT_PROJECTION = new String[] {
        "_id",                                      // 0
        "account_id",                               // 1
        "account_name",                             // 2
        "account_type",                             // 3
        "title",                                    // 4
        "description",                              // 5
        "starred",                                  // 6
        "utc_start",                                // 7
        "utc_end",                                  // 8
        "priority",                                 // 9
        "is_completed",                             // 10
        "percentage_complete",                      // 11
        "reminder_status",                          // 12
        "reminder_time",                            // 13
        "uid",                                      // 14
        "dtstamp",                                  // 15
    };
    
    /**
     * Emitted unchanged as the PRODID value of every exported calendar.
     */
    private static final String PRODUCT_ID = "Motorola Blur Task";
    
    /**
     * Returns null when the query yields no cursor or no row, or when the builder throws
     * IOException; otherwise returns the full VCALENDAR text. It may also update the row's
     * "dtstamp" and "uid" columns as a side effect.
     */
    private static String getICalendarData(Context context, int rowId)
    {
        String iCalendar = null;
        int taskId = rowId;
        Uri mUri = ContentUris.withAppendedId(Tasks.Events.CONTENT_URI, taskId);
        ContentResolver cr = context.getContentResolver();
        
        Cursor cursor = cr.query(mUri,
                                 EVENT_PROJECTION,
                                 null /* selection */, 
                                 null /* selectionArgs */,
                                 null /* sortOrder */);
        
        if (cursor == null) {
            return null;
        }
        
        if (cursor.getCount() == 0) {
            cursor.close();
            return null;
        }
        
        // Moves from before-first to the first row; only that row is read, since the Uri addresses
        // a single id.
        cursor.moveToNext();
        
        String event_title = cursor.getString(EVENT_TITLE_INDEX);
        String event_description = cursor.getString(EVENT_DESCRIPTION_INDEX);
        long dtstart = cursor.getLong(EVENT_DTSTART_INDEX);
        long dtend = cursor.getLong(EVENT_DTEND_INDEX);
        int event_priority = cursor.getInt(EVENT_PRIORITY_INDEX);
        int event_percentage_completed = cursor.getInt(EVENT_PER_COMPLETE_INDEX);
        String event_uid = cursor.getString(EVENT_UID_INDEX);
        long event_dtstamp = cursor.getLong(EVENT_DTSTAMP_INDEX);
        
        // All needed values are already copied into locals, so the cursor is closed before the tag
        // lookup and the provider updates that follow.
        cursor.close();
        
        ArrayList<TagInformation> tags = TagInformation.getTagsByEventId(context, taskId);
        
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ICalBuilder builder = new ICalBuilder(out);
            // VCALENDAR wraps VTODO; the END lines near the bottom close them in reverse order,
            // and that nesting must be kept when adding properties.
            builder.appendProperty("BEGIN", "VCALENDAR", new String[] { });
            builder.appendProperty("METHOD", "REQUEST", new String[] { });
            builder.appendProperty("PRODID", PRODUCT_ID, new String[] { });
            builder.appendProperty("VERSION", "2.0", new String[] { });
            builder.appendProperty("BEGIN", "VTODO", new String[] { });
            
            // DTSTART and DUE are silently omitted when the stored time is 0 or VALUE_NO_DATE, as
            // appendDateTime filters those out.
            appendDateTime("DTSTART", dtstart, builder);
            appendDateTime("DUE", dtend, builder);
            
            builder.appendProperty("PRIORITY", String.valueOf(event_priority), new String[] { });
            // When no stamp is stored, the current time is used and saved to the row, so the next
            // export of the same task emits the same DTSTAMP.
            if (event_dtstamp == 0 || event_dtstamp == Tasks.Events.VALUE_NO_DATE) {
                long time = System.currentTimeMillis();
                appendDateTime("DTSTAMP", time, builder);
                ContentValues cv = new ContentValues();
                cv.put("dtstamp", time);
                cr.update(mUri, cv, null, null);
            } else {
                appendDateTime("DTSTAMP", event_dtstamp, builder);
            }
            if (!TextUtils.isEmpty(event_uid)) {
                builder.appendProperty("UID", event_uid, new String[] { });
            } else {
                // A random UUID is uppercased and persisted to "uid", so repeated exports keep one
                // identity for the task.
                String mUID = UUID.randomUUID().toString().toUpperCase();
                builder.appendProperty("UID", mUID, new String[] { });
                ContentValues cv = new ContentValues();
                cv.put("uid", mUID);
                cr.update(mUri, cv, null, null);
            }
            // The stored value is multiplied by ten, so a stored 7 is written as "70".
            builder.appendProperty("PERCENT-COMPLETE",
                                    String.valueOf(event_percentage_completed * 10),
                                    new String[] { });
            if (!TextUtils.isEmpty(event_title)) {
                builder.appendProperty("SUMMARY", event_title, new String[] { });
            }
            if (!TextUtils.isEmpty(event_description)) {
                builder.appendProperty("DESCRIPTION", event_description, new String[] { });
            }
            // Each tag with a non-empty name becomes its own CATEGORIES line, in list order; empty
            // names are skipped.
            if (tags.size() > 0) {
                for (int i = 0; i < tags.size(); i++) {
                    String tagName = tags.get(i).getName();
                    if (!TextUtils.isEmpty(tagName)) {
                        builder.appendProperty("CATEGORIES", tagName, new String[] { });
                    }
                }
            }
        
            builder.appendProperty("END", "VTODO", new String[] { });
            builder.appendProperty("END", "VCALENDAR", new String[] { });
            out.flush();
            // The builder wrote into the byte buffer, which is decoded as UTF-8, matching the
            // encoding used when the file is written.
            iCalendar = out.toString("utf-8");
        } catch (IOException e) {
            e.printStackTrace();
        }
        
        return iCalendar;
        
    }
    
    /**
     * Returns a file Uri on success, or null otherwise. It shows a toast when storage is not
     * mounted or writing fails, but returns null without a toast when the task has no data.
     */
    public static Uri CreateIcsFileFromTaskId(Context context, int rowId, String fileName)
    {
        Uri uri = null;
        BufferedWriter buf = null;
        Resources res = context.getResources();       
        String resToastStr = null;
        int duration = Toast.LENGTH_LONG;
        Toast toast;
        
        // Shows the insert_sdcard toast and stops before any query when external storage is not in
        // the mounted state.
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            resToastStr = res.getString(R.string.insert_sdcard);
            toast = Toast.makeText(context, resToastStr, duration);
            toast.show();
            Log.d(TAG, "no sd card");
            return null;
        }
        
        String iCalendar = getICalendarData(context, rowId);
        if (iCalendar == null) {
            return null;
        }
        
        // Logs the whole calendar text at debug level.
        Log.d(TAG, iCalendar);        
        
        File file = null;
        try {            
            File cacheDir = context.getExternalFilesDir(null);
            // Removes earlier .ics exports so the directory holds only the file about to be
            // written.
            deleteDirContent(cacheDir);
            
            file = new File(cacheDir, fileName);
            
            OutputStream fOut = new FileOutputStream(file);
            // Text is encoded as UTF-8 to match the decoding in getICalendarData.
            buf = new BufferedWriter(new OutputStreamWriter(fOut, "UTF-8"));
            buf.write(iCalendar);
        } catch (Exception e) {
            e.printStackTrace();
            resToastStr = res.getString(R.string.sdcard_error);
            toast = Toast.makeText(context, resToastStr, Toast.LENGTH_SHORT);
            toast.show();
            return null;
        }  finally {
            if (buf != null) {
                try {
                    buf.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // The success path has always assigned file by this point, so a Uri is produced whenever
        // the try block completes.
        if (file != null) {
            uri = Uri.fromFile(file);
        }
        
        return uri;
    }
    
    /**
     * Formats the millisecond time as a UTC Time with format2445 and appends it under the given
     * property name. A value of 0 or VALUE_NO_DATE adds nothing, so callers need not check.
     */
    private static void appendDateTime(String prefix, long dateTime, ICalBuilder builder)
    {
        if (dateTime != Tasks.Events.VALUE_NO_DATE && dateTime != 0) {
            Time date = new Time(Time.TIMEZONE_UTC);
        
            date.set(dateTime);
            builder.appendProperty(prefix, date.format2445(), new String[] { });
        }
    }
    
    /**
     * Deletes plain files whose text after the last dot is exactly "ics", compared
     * case-sensitively. Subdirectories and their contents are left alone, and a dir that is not a
     * directory is ignored.
     */
    private static boolean deleteDirContent(File dir)
    {
        boolean result = true;
        if (dir.isDirectory()) {
            File[] files = dir.listFiles();
            if (files != null) {
                for (File child : files) {
                    boolean bIsFile = !child.isDirectory();
                    String fileName = child.getName();
                    int lastPos = fileName.lastIndexOf('.');
                    // For "task.ics", lastPos is 4 and ext is "ics"; for a name with no dot,
                    // lastPos is -1 and ext is the whole name, so a file named just "ics" also
                    // matches.
                    String ext = fileName.substring(lastPos + 1);
                    if (bIsFile && ext.equals("ics")) {
                        child.delete();
                    }
                }
            }
        }
        // result is never changed, so the method returns true whatever each delete did.
        return result;
    }
}
