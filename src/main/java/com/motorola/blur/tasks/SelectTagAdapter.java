/*
 * Backs a checkable list of tags: rows bound from a caller-supplied cursor show tag names, while a
 * parallel boolean array records which ones are checked. initializeArrays queries all tags with
 * is_untagged = 0 sorted by name, and marks a position true when that tag's name equals the name
 * of any entry passed in. The constructor and rebuildAdapter both refresh this array. Row clicks
 * and checkbox changes write back through handleChecked, and callers read the result with
 * getCurrentSelect. Checkbox state lines up with rows only when the adapter's cursor lists the
 * same tags in the same order as that query.
 */
package com.motorola.blur.tasks;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CursorAdapter;
import android.widget.TextView;

import com.motorola.blur.tasks.provider.Tasks;

import java.util.ArrayList;

public class SelectTagAdapter extends CursorAdapter{

    private Context context;
    /**
     * Names of the tags to start out checked; only getName is used, to match against names in the
     * database.
     */
    private ArrayList<TagInformation> mTagArray = new ArrayList<TagInformation>();
    private LayoutInflater mInflater;

    /**
     * One flag per row of the is_untagged = 0 query, indexed by row position; it is replaced, not
     * updated, on each refresh.
     */
    private boolean[] mCurrentSelections;

    private final float[] CORNERS = new float[] { 0, 0, 5, 5, 5, 5, 0, 0 };

    public SelectTagAdapter(Context context, Cursor c, ArrayList<TagInformation> tagValue) {
        super(context, c);
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.context = context;
        mTagArray.clear();
        // A copy, so rebuildAdapter never clears the caller's list.
        mTagArray.addAll(tagValue);
        initializeArrays();
    }
     /**
      * Returns the live array, so callers see later checkbox changes, but an array fetched before
      * rebuildAdapter keeps the old values.
      */
     public boolean[] getCurrentSelect() {
         return mCurrentSelections;
     }
    /**
     * Replaces the names to check and recomputes mCurrentSelections, while the bound cursor stays
     * as it is.
     */
    public void rebuildAdapter(ArrayList<TagInformation> tagValue){
        mTagArray.clear();
        Log.d("rebuildadapter","the tagValuse size is "+Integer.toString(tagValue.size()));
        for(int i=0;i<tagValue.size();i++){
            TagInformation mTag=tagValue.get(i);
            String tag=mTag.getName();
            Log.d("tag select adapter","the tagname is "+tag);
            mTagArray.add(mTag);
        }
        Log.d("tag select adapter","begin to rebuild the tagarray");
        initializeArrays();
    }
    /**
     * Returns the internal list itself, so changes by the caller alter what a later refresh
     * compares against.
     */
    public ArrayList<TagInformation> getTagArray(){
        return mTagArray;
    }


    private void initializeArrays() {

        String selection = "is_untagged = 0";
        Log.d("tag select adapter","in the initializeArrays the mTagArray size is "+Integer.toString(mTagArray.size()));

        // Tags are read by name in ascending order, and the row index becomes the array index used
        // by getView.
        Cursor tagCursor = context.getContentResolver().query(Tasks.Tags.CONTENT_URI, null, selection, null,"name ASC");
        if(tagCursor == null){
          Log.d("select adapter","the cursor is null");
        }
        else{
            // Sized from the query count; if the query returns null, the previous array is kept.
            mCurrentSelections = new boolean[tagCursor.getCount()];
            int pos_count=0;
            if(tagCursor != null){
                Log.d("tag select adapter","the cursor is not null");
                String tagName;
                tagCursor.moveToFirst();
                while(!tagCursor.isAfterLast()){
                    //get the name column
                    int nameColumn = tagCursor.getColumnIndexOrThrow("name");
                    tagName=tagCursor.getString(nameColumn);

                    boolean checked=false;

                    // A tag is checked if any entry has the same name, and the loop stops at the
                    // first match; example: entries {"work"} against rows "home", "work" give
                    // {false, true}.
                    for(int i=0;i<mTagArray.size() && checked==false;i++){
                      TagInformation mTag=mTagArray.get(i);
                      Log.d("task adapter","the checked item name is "+mTag.getName());
                      Log.d("11111","the tagName in db is "+tagName);
                      if(mTag.getName().equals(tagName) ){
                          mCurrentSelections[pos_count]=true;
                          Log.d("task adapter","the selection status is true the index is "+Integer.toString(pos_count));
                          checked=true;
                      }                      
                    }
                    if(checked==false){
                        mCurrentSelections[pos_count]=false;
                    }
                    pos_count++;
                    tagCursor.moveToNext();
                }
            }
            if (tagCursor != null){
                tagCursor.close();
            }
        }
    }
  
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The base class binds the row and attaches the listeners before the checkbox is set
        // below.
        ViewGroup v = (ViewGroup) super.getView(position, convertView, parent);

        CheckBox checkbox = (CheckBox) v.findViewById(R.id.checkbox);

        // Sets the box from the array so a recycled view cannot show another row's state; the
        // position must be lower than the array length. The listener is already attached, so this
        // also calls handleChecked with the value it already holds.
        checkbox.setChecked(mCurrentSelections[position]);

        return v;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View v = mInflater.inflate(R.layout.select_tag_listview_item,  parent, false);
        return v;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {

        final int nameColumn = cursor.getColumnIndexOrThrow("name");

        // The tag name is shown in the view with id calendar in the row layout.
        TextView tvTagName = (TextView) view.findViewById(R.id.calendar);
        String tagName= cursor.getString(nameColumn);
        tvTagName.setText(tagName);
        
        // The position is captured at bind time and given to fresh listeners on every bind, so
        // recycled views report their current row.
        final int position = cursor.getPosition();

        CheckBox box = (CheckBox) view.findViewById(R.id.checkbox);
        box.setOnCheckedChangeListener(new CheckBoxListener(position));

        Log.d("task adapter","the array size is "+Integer.toString(mTagArray.size()));
        Log.d("task adapter","the position is "+Integer.toString(position));
        view.setOnClickListener(new ListItemOnClickListener(position));

    }
    /**
     * Every row reports id 0.
     */
    @Override
    public long getItemId(int position){
        return 0;
    }

    /**
     * The position is the cursor row index and must be inside mCurrentSelections.
     */
    public void handleChecked(int position, boolean isChecked) {
        mCurrentSelections[position] = isChecked;
    }

    private class ListItemOnClickListener implements View.OnClickListener {
        private final int mPosition;

        private ListItemOnClickListener(int position) {
            mPosition = position;
            Log.d("Task ", "The click item position is" + Integer.toString(position));
        }

        @Override
        public void onClick(View view) {
        // Toggling the box already calls handleChecked through CheckBoxListener, so the call below
        // stores the same value a second time.
        CheckBox checkbox = (CheckBox) view.findViewById(R.id.checkbox);
        checkbox.setChecked(!checkbox.isChecked());
        boolean isChecked = checkbox.isChecked();
        handleChecked(mPosition, isChecked);

        }
    }
    /**
     * Stores each checkbox change directly in mCurrentSelections at the row's position.
     */
    private class CheckBoxListener implements CompoundButton.OnCheckedChangeListener {
        private final int mPosition;

        private CheckBoxListener(int position) {
             mPosition = position;
         }

        @Override
         public void onCheckedChanged(CompoundButton buttonView,
                                      boolean isChecked) {
            handleChecked(mPosition, isChecked);
         }
    }
 }
