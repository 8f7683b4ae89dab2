/*
 * Shows a dialog for adding tags, with a list of ordinary tags, a text field, an add button and a
 * Done button. The constructor queries the tags and builds the adapter before onCreate inflates
 * the layout and puts that adapter on the list. Each add checks for a tag with the same name,
 * inserts a new local-account tag, re-queries, and swaps in a new adapter. The shared
 * mSelectTagCursor is closed on Done and in onStop. Back, a printing key, or DPAD up from the
 * first rows cancels the dialog.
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
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import com.motorola.blur.tasks.provider.Tasks;

public class TagEditDialog extends Dialog {

    private static final String TAG = "Task.TagEditDialog";
    private static final int NUM_COLUMNS = 3;
    public ListView corpusList;
    private EditTagAdapter mAdapter;
    /**
     * Cursor behind mAdapter; a successful add reassigns it, and the previous one is closed
     * through the adapter.
     */
    private Cursor mSelectTagCursor;
    public EditText mTagEdit;
    Context mContext = null;
    EventInfoActivity mEvtInfoInstance = null;
    private GridView mCorpusGrid;

    // Builds the adapter over all tags currently in the database.
    private void getAdapter() {
        // Unlike the activity, no sort order is given, so rows come in the provider's default
        // order.
        String select = "is_untagged=0";
        mSelectTagCursor = mContext.getContentResolver().query(
                Tasks.Tags.CONTENT_URI, null, select, null, null);
        mAdapter = new EditTagAdapter(mContext, mSelectTagCursor);
    }
    
    // Adds one tag to the database and refreshes the tag list.
    private void AddTag() {
    	// The text is not trimmed; empty or blank text adds nothing.
    	String mTagValue = mTagEdit.getText().toString();
        if (mTagValue.trim().length() != 0) {
            String select = "name = ?";
            Log.d("tag dialog", "edittext is " + mTagValue);
            // The duplicate check compares the untrimmed text and is not limited to one account.
            Cursor duplicates = getContext().getContentResolver().query(
                    Tasks.Tags.CONTENT_URI, null, select, new String[] {mTagValue}, null);
            // A null cursor counts as no match, so the insert goes ahead.
            int found = (duplicates == null) ? 0 : duplicates.getCount();
            if (duplicates != null) {
                duplicates.close();
            }
            if (found > 0) {
                Log.d("tag dialog", "cursor is null" + select);
                AlertDialog.Builder ad = new AlertDialog.Builder(getContext());
                ad.setIcon(android.R.drawable.ic_dialog_alert);
                ad.setTitle("Duplicate tag");
                ad.setMessage("A tag wiht the same name already exists. Please enter a unique value");
                // The listener is empty; the alert's button closes the alert on its own.
                ad.setNegativeButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                });
                ad.setCancelable(true);
                ad.show();
            }
            else {
                Log.d("tag dialog", "begin insert the name " + mTagValue);
                ContentValues values = new ContentValues();
                values.put("account_id", Tasks.Accounts.LOCAL_ACCOUNT_ID);
                values.put("name", mTagValue);
                values.put("is_untagged", Integer.valueOf(0));
                
                getContext().getContentResolver().insert(Tasks.Tags.CONTENT_URI, values); 

                Log.d("tag dialog", "after insert the name");
                select = "is_untagged=0";
                mSelectTagCursor = getContext().getContentResolver().query(Tasks.Tags.CONTENT_URI, null,
                                                        select, null, null);
                if (mSelectTagCursor != null) {
                    // The previous cursor is taken from the current adapter and closed only after
                    // the list holds the new adapter, so the list never reads a closed cursor.
                    Cursor previous = mAdapter.getCursor();
                    mAdapter = new EditTagAdapter(getContext(), mSelectTagCursor);
                    corpusList.setAdapter(mAdapter);
                    previous.close();
                }
            }
            
        } 
    }
    
    /**
     * The adapter is built here so it exists before onCreate sets it on the list; setTheme is
     * applied to the passed context.
     */
    public TagEditDialog(Context context) {
        super(context);
        mContext = context;
        getAdapter();
        mContext.setTheme(android.R.style.Theme_Light);
        this.setTitle("Edit Tags");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.tag_edit_dialog);
        Log.d(TAG, "onCreate(), MAIL_OPTIONS ");

        corpusList = (ListView) findViewById(R.id.tag_list);
        Button button = (Button)findViewById(R.id.btn_add_tag);
        Button mBtnDone = (Button) findViewById(R.id.btn_edit_done);
        mTagEdit = (EditText) findViewById(R.id.edittext_tag);

        button.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                // The field is cleared after every press, including when AddTag rejected the text
                // as a duplicate.
                TagEditDialog.this.AddTag();
                TagEditDialog.this.mTagEdit.setText("");
            }
        });
        mBtnDone.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                if(mSelectTagCursor != null) {
					mSelectTagCursor.close();
				}
                TagEditDialog.this.dismiss();
            }
        });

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

    protected void onStop() {
        super.onStop();
        // Back, cancel and dismiss all end here, so the list's cursor is closed however it closes.
        if (mSelectTagCursor != null) {
            mSelectTagCursor.close();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN)
            return true;
        return false;
    }

    // Cancels on DPAD up from the first rows of the tag list or on any printing key.
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The superclass sees the key first; the cancel rules below apply only to keys it left
        // unhandled.
        boolean result = super.onKeyDown(keyCode, event);

        if (!result) {
            if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                int pos = corpusList.getSelectedItemPosition();
                // Integer division groups the rows by three: positions 0 to 2 give 0. Position -1
                // (nothing selected) also gives 0, because -1 / 3 is 0 in Java.
                if ((pos / NUM_COLUMNS) <= 0) {
                    cancel();
                    return true;
                }
            }

            // A printing key is one that yields a visible character, such as a letter.
            if (event.isPrintingKey()) {
                cancel();
                return true;
            }
        }

        return result;
    }

    /**
     * Uses cancel() rather than dismiss(), so a cancel listener, if one is set, runs before the
     * dialog closes.
     */
    public void onBackPressed() {
        cancel();
    }

    

    protected void selectCorpusDone() {
        // Closes with dismiss(), so no cancel listener runs.
        dismiss();
    }

}
