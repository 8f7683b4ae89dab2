/*
 * Shows a dialog that lists every tag from the Tasks provider whose is_untagged is 0, sorted by
 * name, with check boxes, and lets the user type a new tag name to add to the local account. The
 * constructor queries the tags and builds the adapter, onCreate attaches it to the list, and
 * onStart shows or hides the empty-list hint from the cursor's row count. Done, Cancel and Back
 * each collect the checked rows into tagArray, close the cursor and hand tagArray to the
 * OnSelectTagDoneListener. AddTag inserts the new name, queries again and rebuilds the adapter.
 */
package com.motorola.blur.tasks;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;

import com.motorola.android.widget.ActionBar;
import com.motorola.blur.tasks.provider.Tasks;

import java.util.ArrayList;

public class TagSelectionDialog extends Dialog {
    public interface OnCorpusSelectedListener {
        
    }
      
    private static final int NUM_COLUMNS = 3;
    private static final String TAG = "Task.TagSelectionDialog";
        
    private SelectTagAdapter mAdapter;    
    public ListView corpusList;

    /**
     * Tag rows shown in the list; replaced after each insert and closed by Done, Cancel, Back and
     * onStop.
     */
    private Cursor mSelectTagCursor;
  
    private TagInformation tagInfo;
    public EditText  mTagEdit;
      
    Context mContext = null;
      
    private  View mEmptyListHint = null;
   
    /**
     * Result list handed to the callback; getCheckedTagInfo rebuilds it from the checked rows and
     * AddTag then appends the newly added tag.
     */
    private ArrayList<TagInformation> tagArray = new  ArrayList<TagInformation>();
    /**
     * Status codes returned by both AddTag methods; only VAILD_TAG lets callers clear the text
     * field.
     */
    private int INVAILD_TAG = 0;
    private int VAILD_TAG = 1;
      
    private OnSelectTagDoneListener callBack;
      
    public interface OnSelectTagDoneListener {
        void OnSelectTagDoneListener( ArrayList<TagInformation> arrayInfo);
    }
    
    /**
     * The adapter is built here, before onCreate runs, so onCreate has it ready to attach to the
     * list.
     */
    public TagSelectionDialog(Context context,ArrayList<TagInformation> selectedTag, OnSelectTagDoneListener callback) {

        super(context);
        mContext = context;
        callBack = callback;
        getAdapter(selectedTag);
        getContext().setTheme(R.style.TasksTheme_ActiveNoTitle);
    }
    
    /**
     * When the query returns null, mAdapter stays null and the list in onCreate gets a null
     * adapter.
     */
    private void getAdapter(ArrayList<TagInformation> selectedTag ) {
          
        String where = "is_untagged = 0";

        mSelectTagCursor = mContext.getContentResolver().query(
                   Tasks.Tags.CONTENT_URI, null, where, null, "name ASC");  
        if (mSelectTagCursor != null) {
            mAdapter = new SelectTagAdapter(mContext, mSelectTagCursor, selectedTag);
            
        } else {
            Log.d("selection tag", "cursor is null");     
        }
        
    }
    
    
    /**
     * Whitespace-only input shows the space warning but still returns VAILD_TAG, because mReturn
     * starts as VAILD_TAG; for example "   " gives the warning and the caller clears the field.
     */
    private int AddTag(String mTagValue) {
        
        String trimEditTag = mTagValue.trim();
        int mReturn = VAILD_TAG;
        
        if ( trimEditTag.length() == 0 ) {
            
            String TagTitle = mContext.getString(R.string.space_tag_title);
            String TagInfo = mContext.getString(R.string.space_tag_message);
            this.showDialog(TagTitle, TagInfo); 
            
        } else if (  trimEditTag != null) {                   
       
            String where = "name =?";
      
            Log.d("tag dialog", "edittext is " + trimEditTag); 
          
            // Looks the trimmed name up in the local account only; -1 means no tag of that name
            // exists there.
            int tagId = TagInformation.getTagIdByTagName(mContext, Tasks.Accounts.LOCAL_ACCOUNT_ID, trimEditTag);
              
            // A duplicate name shows an alert and returns INVAILD_TAG without inserting, so the
            // typed text stays in the field.
            if ( tagId != -1) {
                Log.d("tag dialog", "cursor is null" + where);  
                AlertDialog.Builder ad = new AlertDialog.Builder(getContext());      
                ad.setIcon(android.R.drawable.ic_dialog_alert);
                ad.setTitle(R.string.duplicate_tag_title);   
                ad.setMessage(R.string.duplicate_tag_message);       
                ad.setNegativeButton(R.string.OK, new OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                     
                        dialog.dismiss();
                    }});
          
                ad.setCancelable(true);
                ad.show();  
                mReturn =  INVAILD_TAG;
                return mReturn;
            }
            
            // The check states are captured before the insert, while the adapter still holds the
            // old cursor whose row positions match its check array.
            getCheckedTagInfo();
            Log.d("tag dialog", "begin insert the name "+ trimEditTag); 
            // insert name to the database
            ContentValues values = new ContentValues();
            values.put("account_id", Tasks.Accounts.LOCAL_ACCOUNT_ID);
            values.put("name", trimEditTag);
            values.put("is_untagged", 0);
            getContext().getContentResolver().insert(Tasks.Tags.CONTENT_URI, values);
            Log.d("tag dialog", "after insert the name"); 
            mAdapter.notifyDataSetChanged();
            where = "is_untagged=0";
            // A fresh query picks up the inserted row in name order.
            mSelectTagCursor = getContext().getContentResolver().query(
                    Tasks.Tags.CONTENT_URI, null, where, null, "name ASC");             
            // The new tag gets id 0, not the id of the inserted row.
            TagInformation mTagInfo =  new TagInformation(0, trimEditTag, false);
            tagArray.add(mTagInfo);

            if ( mSelectTagCursor != null ) {
                // A count of 1 means the list has just gone from empty to one row, so the same
                // layout switch as in onStart is made here.
                if ( mSelectTagCursor.getCount() == 1) {
                    
                    mEmptyListHint.setVisibility(View.GONE);
                    corpusList.getLayoutParams().height = ViewGroup.LayoutParams.FILL_PARENT;
                    corpusList.requestLayout();

                }
                // The adapter is rebuilt from the checked tags plus the new one, and only then
                // given the new cursor.
                mAdapter = (SelectTagAdapter) corpusList.getAdapter();
                mAdapter.rebuildAdapter(tagArray);
                ((SelectTagAdapter) corpusList.getAdapter()).changeCursor(mSelectTagCursor);
                
            }
            
        }
        return mReturn;
        
    }
    
    /**
     * Empty text shows the empty-tag warning and returns INVAILD_TAG; any other text, including
     * spaces only, goes to AddTag(String).
     */
    private int AddTag() {
        
        String mTagValue = mTagEdit.getText().toString();
        int mReturn = INVAILD_TAG;
        
        if ( mTagValue.length() == 0 ) {
            
            String TagTitle = mContext.getString(R.string.empty_tag_title);
            String TagInfo = mContext.getString(R.string.empty_tag_message);
            showDialog(TagTitle, TagInfo); 
            

        } else {
              mReturn = AddTag(mTagValue);
        }
        
        return mReturn;
        
    }
    
    /**
     * Walks the adapter's cursor with index i kept in step with the row position, so
     * mCheckedTag[i] is the state of the current row; for example, rows A, B, C with states true,
     * false, true put A and C, with their _id values, into tagArray. The check array must have at
     * least as many entries as the cursor has rows. The adapter's cursor is closed at the end.
     */
    private void getCheckedTagInfo() {
        
        
        Cursor cursor = mAdapter.getCursor(); 
        if ( cursor != null) {
            
            int mNum = cursor.getCount();
            Log.d("tag select", "the cursor is not null and the number is " + Integer.toString(mNum));   
            boolean[] mCheckedTag = new boolean[mNum];
            mCheckedTag = mAdapter.getCurrentSelect();
           
            // clear the tag check state in the array
            tagArray.clear();
            cursor.moveToFirst();  
            int i=0;
            while (!cursor.isAfterLast()) { 
                
                if ( mCheckedTag[i] == true) {
                    
                    // get the all checked TAG,and get their infomation 
                  
                    int tagIndexOfName = cursor
                            .getColumnIndexOrThrow("name");
                    String mName = cursor.getString(tagIndexOfName);
                          
                    int  tagIndexID =  cursor.getColumnIndexOrThrow("_id");
                    int idTag = cursor.getInt(tagIndexID);
                    tagInfo = new TagInformation(idTag, mName, false);
                    tagArray.add(tagInfo);
                    
                }
                i++;
                cursor.moveToNext();
                
            }
                           
        }
        if ( cursor !=null) {
            cursor.close();
        }
        
  }
    
    /**
     * Inflates the layout and makes the Done and Cancel buttons in code, adding them to the action
     * bar.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.tag_selection_dialog);
        Log.d(TAG, "onCreate(), MAIL_OPTIONS ");
        mEmptyListHint = findViewById(R.id.empty_area);
        
        mContext.setTheme(android.R.style.Theme_Dialog);
   
        corpusList = (ListView)findViewById(R.id.corpus_list);
        ImageButton button=(ImageButton)findViewById(R.id.button);
        
        ActionBar ab = (ActionBar)findViewById(R.id.abwidget);
        
        Button mBtnDone  = new Button(mContext);
        mBtnDone.setText(R.string.tag_done_label);
  
        Button mBtnCancel  = new Button(mContext);
        mBtnCancel.setText(R.string.CANCEL);
        mTagEdit = ((EditText)findViewById(R.id.edit_tag));

        // The add button clears the field only when AddTag reports VAILD_TAG.
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
    
                int insertStatus = AddTag();  
                if ( insertStatus == VAILD_TAG) {    
                    mTagEdit.setText("");
                    
              }
               
            }
        });
        
        // Text still in the field is added first; if that add is refused, the dialog stays open
        // and no callback is made.
        mBtnDone.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
    
                String mTagValue = mTagEdit.getText().toString();
                if ( mTagValue.length() != 0 ) {
                    
                    int insertStatus = AddTag(mTagValue); 
                    if (insertStatus != VAILD_TAG) {
                        return;
                        
                    }
                    mTagEdit.setText("");

                }
                getCheckedTagInfo();
                dismiss();
                if ( mSelectTagCursor !=null) {
                    mSelectTagCursor.close();
                }
                if ( callBack != null) {
                    callBack.OnSelectTagDoneListener(tagArray);  
                }
                
              
            }
        });

        // Cancel takes the same path as Done but skips the typed text, so the callback still gets
        // the checked tags.
        mBtnCancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                getCheckedTagInfo();
                dismiss();
                if ( mSelectTagCursor !=null) {
                    mSelectTagCursor.close();
                }
                if ( callBack != null) {
                    callBack.OnSelectTagDoneListener(tagArray);  
                }
                
            }
        });

        ab.addButton(mBtnDone);
        ab.addButton(mBtnCancel);
        
        if (corpusList == null) {
            Log.d(TAG, "mListView == null");
        } else {
            corpusList.setAdapter(mAdapter);
            corpusList.setFocusable(false);
        }
    }
  
 
    /**
     * With no tags, the hint is shown and the list wraps its content; otherwise the hint is hidden
     * and the list fills the dialog.
     */
    @Override
    protected void onStart() {
        Log.d(TAG, "onStart()");
        super.onStart();
        
       
        if ( (mSelectTagCursor != null) && (mSelectTagCursor.getCount() != 0)) {  
            mEmptyListHint.setVisibility(View.GONE);
            corpusList.getLayoutParams().height = ViewGroup.LayoutParams.FILL_PARENT;
            corpusList.requestLayout();
 
          } else {

            mEmptyListHint.setVisibility(View.VISIBLE);
            corpusList.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
            corpusList.requestLayout();
            
          }
    }
   
    @Override
    protected void onStop() {
        super.onStop();

        if (mSelectTagCursor != null) {
            mSelectTagCursor.close();
        }
        
    }
    /**
     * Consumes only touch-down events.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean result = false;
        result = (event.getAction() == MotionEvent.ACTION_DOWN);
        return result;
    }
    

    
   

    /**
     * Back acts like Cancel: the checked tags are collected and passed to the callback after the
     * dialog closes.
     */
    @Override
    public void onBackPressed() {
        getCheckedTagInfo();
        this.cancel();
        dismiss();
        if (mSelectTagCursor != null) {
            mSelectTagCursor.close();
        }
        if ( callBack != null) {
            callBack.OnSelectTagDoneListener(tagArray);
           
        }  
                

        
    }
    /**
     * When done selecting items, dismiss this dialog.
     */
    protected void selectCorpusDone() {
        dismiss();
    }
    /**
     * Shows a simple alert with the given title and message and one OK button that dismisses it.
     */
    public void showDialog(String title, String msg) {
        
        AlertDialog.Builder ad = new AlertDialog.Builder(mContext);    
        ad.setIcon(android.R.drawable.ic_dialog_alert);
        ad.setTitle(title);   
        ad.setMessage(msg);   
     
        ad.setNegativeButton(R.string.OK, new OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();   
                }});
       
       ad.setCancelable(true);
       ad.show();
    }
}
