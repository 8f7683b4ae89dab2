/*
 * Holds one tag as an id, a name and an untagged flag, and gathers the static queries that read
 * and write tags and event-tag associations through the Tasks provider. Lookups return lists of
 * these objects, and saving replaces an event's association rows with one row per given tag, or
 * with a single row for the untagged tag. The id -1 has two uses: it is ALL_TAGS_ID, the
 * pseudo-tag for all tags, and it is also the value returned when a lookup finds no tag. Each
 * method closes its cursor before returning.
 */
package com.motorola.blur.tasks;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.Log;

import com.motorola.blur.tasks.provider.Tasks;

import java.util.ArrayList;

public class TagInformation {
    private int id;
    private String name;
    /**
     * True only for the untagged tag, the one that an event with no tags is associated with.
     */
    private boolean is_untagged;

    /**
     * Id of the pseudo-tag standing for all tags; getTagInfoByTagId answers it without a query.
     */
    public static final int ALL_TAGS_ID = -1;    
    
     private static final String LOG_TAG = "TagInformation";
    
     TagInformation(int tagId, String tagName, boolean untagged) {
        id = tagId;
        name = tagName;
        is_untagged = untagged;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }
    
    public boolean checkUntagged() {
    	return is_untagged;
    }
    
    /**
     * Returns only the name, so the object shows as its tag name wherever it is turned into text.
     */
    public String toString() {
        return name;
    }
    
    // Returns the tags of one event.
    public static ArrayList<TagInformation> getTagsByEventId(Context context, int id) {
        ArrayList<TagInformation> tagArray = new ArrayList<TagInformation>();
        final String[] TAG_INFO_PROJECTION = new String[] {
                "_id", 
                "tag_id",
                "tag_name"
        };

        // Untagged rows are filtered out, so every tag built below gets is_untagged false; the
        // event id is joined directly into the where string.
        String where =  "is_untagged=0 AND "
                            + "event_id=" + id;

        Cursor cursor = context.getContentResolver().query(Tasks.Associations.CONTENT_URI, TAG_INFO_PROJECTION, where, null ,"name");
        if (cursor != null && cursor.getCount() != 0) {
            while (cursor.moveToNext()) {
                // Columns follow the projection: 1 is tag_id and 2 is tag_name; the _id in column
                // 0 is not read.
                TagInformation tag = new TagInformation(cursor.getInt(1), cursor.getString(2), false);
                tagArray.add(tag);
            }
            cursor.close();
            cursor = null;
        } else {
            // On a null or empty cursor the result is an empty list, never null.
            tagArray.clear();
            if (cursor != null)
                cursor.close();
            cursor = null;
            
        }

        return tagArray;
    }

    // Replaces the stored tag associations of an event with the given tags.
    public static boolean saveTagInfomation(Context context, int eventId,
            ArrayList<TagInformation> tags) {
        ContentValues values = new ContentValues();
    
        // Every existing association of the event is deleted first, so the list fully replaces
        // them; e.g. tags 5 and 8 for event 3 leave exactly the rows (3,5) and (3,8).
        String where = "event_id=" + eventId;
        context.getContentResolver().delete(Tasks.Associations.CONTENT_URI, where, null);
        if(tags.isEmpty()) {
            // No tags left: associate the event with the untagged tag.
            addUntaggedAssociation(context, eventId);
        } else {
            for (int i = 0; i < tags.size(); i++) {
                values.clear();
                values.put("event_id", eventId);
                values.put("tag_id", tags.get(i).getId());
                context.getContentResolver().insert(Tasks.Associations.CONTENT_URI, values);
            }
        }
        // Returns true in every case, whatever the inserts or addUntaggedAssociation reported.
        return true;
    }

    // Associates the event with the untagged tag; returns false if no untagged tag exists.
    public static boolean addUntaggedAssociation(Context context, int eventId) {
        ContentValues values = new ContentValues();
        // Looks up the untagged tag under account_id 99 rather than a parameter; the first
        // matching row is used.
        String where = "is_untagged=1 AND account_id=99";
        String[] projection = new String[] { "_id"};
        boolean sucessful =true;
        Cursor cursor = context.getContentResolver().query(Tasks.Tags.CONTENT_URI, projection, where,
                null, null);
        if(cursor != null && cursor.getCount() != 0) {
            cursor.moveToNext();
            int untaggedId = cursor.getInt(0);
            cursor.close();
            cursor = null;
            values.clear();
            values.put("event_id", eventId);
            values.put("tag_id", untaggedId);
            context.getContentResolver().insert(Tasks.Associations.CONTENT_URI, values);
            
        } else {
            sucessful = false;
            if(cursor != null) {
                cursor.close();
                cursor = null;
            }
        }
        return sucessful;
    }
    
    
    /**
     * Returns the _id of the first tag in the account whose name equals tagname, or -1 when the
     * name is null or empty, the cursor is null, or no row matches; the name goes in as a
     * selection argument.
     */
    public static int getTagIdByTagName(Context context, int accountid, String tagname) {
        final String[] ID_ONLY_PROJECTION = new String[] {"_id"};
        int id = -1;
        
        if (!TextUtils.isEmpty(tagname)) {
            String where =  "account_id=" + accountid+" AND name = ?";
            String []selectArgs = new String[] {tagname};
            Cursor cur = context.getContentResolver().query(
                    Tasks.Tags.CONTENT_URI, ID_ONLY_PROJECTION,
                    where, selectArgs, null);
            if (cur != null) {
                if(cur.moveToNext()) {
                    id = cur.getInt(0);
                }
                cur.close();
                cur = null;
            }
        }
        return id;
    }
    

    // Returns all tags of the account, without the untagged tag.
    public static ArrayList<TagInformation> getTagsByAccountId(Context context, int account_id) {
        ArrayList<TagInformation> arrays = new ArrayList<TagInformation>();

        String sort = "name";
        String[] projection = new String[] { "_id", "name"};
        
        // Sorted by name; a null or empty result gives an empty list.
        String where = "account_id = " + account_id + " and is_untagged = 0";
        Cursor cursor = context.getContentResolver().query(Tasks.Tags.CONTENT_URI, projection,where, null,sort);
        if (cursor != null) {
            if (cursor.getCount() == 0) {
                cursor.close();
                cursor = null;
            }else{
                while (cursor.moveToNext()) {
                    int id = cursor.getInt(0);
                    String name = cursor.getString(1);
                    TagInformation tag = new TagInformation(id, name, false);
                    arrays.add(tag);
                }
                cursor.close();
                cursor = null;
            }
            
        }
        return arrays;
    }
    
    // Returns the tags to choose from: "all tags", the account's tags, then "untagged".
    public static ArrayList<TagInformation> getTagsAllByAccountId(Context context, int account_id) {
        ArrayList<TagInformation> arrays = new ArrayList<TagInformation>();
        TagInformation defaultTag = new TagInformation(ALL_TAGS_ID, context.getResources().getString(R.string.all_tags), false);
        arrays.add(defaultTag);
        arrays.addAll(getTagsByAccountId(context, account_id));
        // If the account has no untagged tag this is -1, and the last entry then carries the same
        // id as the all-tags entry at the front.
        int untagged = getUntaggedIdByAccountId(context, account_id);
        TagInformation unTag = new TagInformation(untagged, context.getResources().getString(R.string.untagged), true);
        arrays.add(unTag);
        return arrays;
    }

    // Returns the id of the account's untagged tag, or -1 if there is none.
    private static int getUntaggedIdByAccountId(Context context, int account_id) {
        String where = "is_untagged=1 AND account_id=" + account_id;
        String[] projection = new String[] {"_id"};
        int untaggedId = -1;
        Cursor cursor = context.getContentResolver().query(Tasks.Tags.CONTENT_URI, projection, where,
                null, null);
        if(cursor != null && cursor.getCount() != 0) {
            cursor.moveToNext();
            untaggedId = cursor.getInt(0);
            cursor.close();
            cursor = null;
        } else {
            if(cursor != null) {
                cursor.close();
                cursor = null;
            }
            // A missing untagged tag is only logged, and -1 is returned.
            Log.e(LOG_TAG, "can not get untagged id");;
        }
        
        return untaggedId;
    }

    // Returns the tag with the given id, or null if it is not found.
    public static TagInformation getTagInfoByTagId(Context context, int tag_id) {
        TagInformation info = null;
        // ALL_TAGS_ID is answered from resources without querying the provider.
        if (tag_id == ALL_TAGS_ID) {
            info = new TagInformation(ALL_TAGS_ID, context.getResources().getString(R.string.all_tags), false);
        } else {
            String[] projection = new String[] { "name" , "is_untagged"};
            Cursor cursor = context.getContentResolver().query(Tasks.Tags.CONTENT_URI, projection,
                    "_id =" + tag_id, null, null);
            if (cursor != null && cursor.getCount() > 0) {
                if(cursor.moveToNext()) {
	                String name = cursor.getString(0);
	                int is_untagged = cursor.getInt(1); 
	                // An untagged row gets the localised untagged label in place of its stored
	                // name.
	                if(is_untagged == 1)
	                	name = context.getString(R.string.untagged);
	                info = new TagInformation(tag_id, name, is_untagged == 1);
                }
                cursor.close();
                cursor = null;
            } else if (cursor != null) {
                cursor.close();
            }
        }
        return info;
    }
}
