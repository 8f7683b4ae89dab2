/*
 * Provides the full-screen tag editor: a list of every ordinary tag, a text field, an add button,
 * and Done and Cancel buttons on the action bar. onCreate queries the tags, wraps the cursor in an
 * EditTagAdapter and puts it on the list. The add button and Done both go through AddTag. AddTag
 * rejects blank and duplicate names with an alert, inserts the new tag for the local account,
 * re-queries, and swaps in a new adapter. An empty-list hint and the list's height are switched
 * together in onResume, after the first add and in resetEmptyHint, and the current cursor is
 * closed in onDestroy.
 */
package com.motorola.blur.tasks;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ListView;

import com.motorola.android.widget.ActionBar;
import com.motorola.blur.tasks.provider.Tasks;

public class TagEditActivity extends ListActivity{

    private static final String TAG = "Task.TagEditDialog";
    private static final int NUM_COLUMNS = 3;
    public ListView corpusList;
    private EditTagAdapter mAdapter;
    /**
     * Cursor over every tag with is_untagged=0 sorted by name, backing mAdapter; AddTag replaces
     * it after each insert, and onDestroy closes whichever one is current.
     */
    private Cursor mSelectTagCursor;
    public EditText mTagEdit;
    Context mContext = null;
    EventInfoActivity mEvtInfoInstance = null;
    private GridView mCorpusGrid;
    /**
     * Return codes of both AddTag methods: INVAILD_TAG means nothing was added and the text stays,
     * VAILD_TAG lets the caller clear the field and, for Done, finish.
     */
    private int INVAILD_TAG = 0;
    private int VAILD_TAG = 1;
    /**
     * Hint view shown while no tag exists; while it shows, the list's height is wrap-content,
     * otherwise the list fills its parent.
     */
    private View mEmptyListHint = null;

    // Adds one tag to the database and refreshes the tag list.
    private int AddTag(String mTagValue) {
    	 // Trimming comes before the blank check, so input of only spaces counts as blank. That
    	 // case shows a dialog and returns INVAILD_TAG, so Done stays on the screen with it.
    	 mTagValue = mTagValue.trim();
         if(mTagValue.length() == 0){
         	String title = getString(R.string.space_tag_title);
         	String message = getString(R.string.space_tag_message);
         	showDialog(title, message);
         	return INVAILD_TAG;
         }
        if (mTagValue != null) {
            String select = "name =?";
            Log.d("tag dialog", "edittext is " + mTagValue);
            // A result other than -1 means a tag with this exact trimmed name already exists under
            // the local account, so the alert is shown and nothing is inserted.
            int tagID = TagInformation.getTagIdByTagName(TagEditActivity.this, Tasks.Accounts.LOCAL_ACCOUNT_ID, mTagValue);
            if(tagID != -1){
                Log.d("tag dialog", "cursor is null" + select);
                final AlertDialog.Builder ad = new AlertDialog.Builder(TagEditActivity.this);
                ad.setIcon(android.R.drawable.ic_dialog_alert);
                ad.setTitle(R.string.duplicate_tag_title);
                ad.setMessage(R.string.duplicate_tag_message);
                ad.setNegativeButton(R.string.OK, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    	dialog.dismiss();
                    }
                });
                ad.setCancelable(true);
                ad.show();
                return INVAILD_TAG;
            }
            
            Log.d("tag dialog", "begin insert the name " + mTagValue);
            ContentValues values = new ContentValues();
            // New tags always belong to the local account and are ordinary tags, never the
            // untagged one.
            values.put("account_id", Tasks.Accounts.LOCAL_ACCOUNT_ID);
            values.put("name", mTagValue);
            values.put("is_untagged", Integer.valueOf(0));
            getContentResolver().insert(Tasks.Tags.CONTENT_URI, values);
            mAdapter.notifyDataSetChanged();
            Log.d("tag dialog", "after insert the name");
            select = "is_untagged=0";
            // The old cursor is closed before the fresh query replaces it; the query returns the
            // whole set of ordinary tags again, so the new tag appears in name order.
            if(mSelectTagCursor != null) {
				mSelectTagCursor.close();
			}
            mSelectTagCursor = getContentResolver().query(Tasks.Tags.CONTENT_URI, null,
                                                    select, null, "name ASC");
            if (mSelectTagCursor != null) {
                
    			// The first tag was just added: hide the empty hint.
    			if(mSelectTagCursor.getCount() == 1) {
    				mEmptyListHint.setVisibility(View.GONE);
    	        	corpusList.getLayoutParams().height = LayoutParams.MATCH_PARENT;
    	        	corpusList.requestLayout();
    			}
    			
                mAdapter = new EditTagAdapter(this, mSelectTagCursor);
                corpusList.setAdapter(mAdapter);
            }
        }
        return VAILD_TAG;
        
    }
    
    /**
     * Reads the raw text for the add button, where only truly empty text gets the empty-tag
     * dialog; e.g. "" shows empty_tag, "  " is passed on and gets space_tag, and " work " is
     * stored as "work".
     */
    private int AddTag() {
    	String mTagValue = mTagEdit.getText().toString();
        if(mTagValue.length() == 0){
        	String title = getString(R.string.empty_tag_title);
        	String message = getString(R.string.empty_tag_message);
        	showDialog(title, message);
        	return INVAILD_TAG;
        }else{
        	return AddTag(mTagValue);
        }    
    }
    

    /**
     * Closes the field's current cursor, which may be one AddTag swapped in rather than the one
     * opened in onCreate.
     */
    @Override
    protected void onDestroy() {
    	super.onDestroy();
        if(mSelectTagCursor != null) {
			mSelectTagCursor.close();
		}
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tag_edit_activity);
        Log.d(TAG, "onCreate(), MAIL_OPTIONS ");

        mEmptyListHint = findViewById(R.id.empty_area);
        String select = "is_untagged=0";
        // If this query returns null, no adapter is built and the list is later given a null
        // adapter.
        mSelectTagCursor = getContentResolver()
                .query(Tasks.Tags.CONTENT_URI, null, select, null, "name ASC");
        if (mSelectTagCursor != null) {
            Log.d("Task", "tag cursor is not null");
            mAdapter = new EditTagAdapter(this, mSelectTagCursor);
        }
        corpusList = (ListView) findViewById(android.R.id.list);
        ImageButton button = (ImageButton)findViewById(R.id.button);
        ActionBar ab = (ActionBar) findViewById(R.id.abwidget);
        // Done and Cancel are built in code and placed on the action bar, not taken from the
        // layout.
        Button mBtnDone = new Button(this);
        mBtnDone.setText(R.string.tag_done_label);
        Button mBtnCancel = new Button(this);
        mBtnCancel.setText(R.string.CANCEL);
        mTagEdit = (EditText) findViewById(R.id.edit_tag);
        
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The field is cleared only after a successful add, so duplicate or blank text
                // stays for editing.
                int result = AddTag();
                if(result == VAILD_TAG){
                	mTagEdit.setText("");
                }
            }
        });

        mBtnDone.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
            		// Done with an empty field just closes; any other text, blanks included, is
            		// added first, and the screen closes only when that add succeeds.
            		String mTagValue = mTagEdit.getText().toString();
            	    if(mTagValue.length() == 0){
            	    	finish();
            	    }else{
            	    	int result = AddTag(mTagValue);
                        if(result == VAILD_TAG){
                        	mTagEdit.setText("");
                        	finish();
                        }
            	    }
                }
        });
                
        mBtnCancel.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                finish();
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

    protected void onStart() {
        Log.d(TAG, "onStart()");
        super.onStart();
    }

    /**
     * Restores the empty-state layout, the same as the empty branch of onResume.
     */
    public void resetEmptyHint () {
    	mEmptyListHint.setVisibility(View.VISIBLE);
    	corpusList.getLayoutParams().height = LayoutParams.WRAP_CONTENT;
    	corpusList.requestLayout();
    }

	@Override
	public void onResume() {
		super.onResume();
		// Picks the layout from the current cursor; e.g. 0 tags shows the hint with a wrap-content
		// list, and 4 tags hides it and stretches the list.
		if(mSelectTagCursor != null && mSelectTagCursor.getCount() != 0){
			mEmptyListHint.setVisibility(View.GONE);
			corpusList.getLayoutParams().height = LayoutParams.MATCH_PARENT;
			corpusList.requestLayout();
		}else{
			mEmptyListHint.setVisibility(View.VISIBLE);
			corpusList.getLayoutParams().height = LayoutParams.WRAP_CONTENT;
			corpusList.requestLayout();
		}	
	}
    
	protected void onStop() {
        super.onStop();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Every ACTION_DOWN reaching the activity is consumed; all other actions are left
        // unhandled.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            return true;
        }
        return false;
    }
    
    

    public void onBackPressed() {
        finish();
    }

    

    protected void selectCorpusDone() {
        finish();
    }

    /**
     * Shows an alert with the given title and message and one OK button that only dismisses it;
     * AddTag uses it for empty and blank input.
     */
    public void showDialog(String title, String message){
		AlertDialog.Builder ad = new AlertDialog.Builder(TagEditActivity.this);
        ad.setIcon(android.R.drawable.ic_dialog_alert);
        ad.setTitle(title);
        ad.setMessage(message);
        ad.setNegativeButton(R.string.OK, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            	dialog.dismiss();
            }
        });
        ad.setCancelable(true);
        ad.show();
	}

}
