/*
 * Shows the user's named tags (rows with is_untagged=0) as an editable list, where tapping a row
 * opens a rename dialog and the delete area or button asks for confirmation and then removes the
 * tag through the tags content provider. Row text comes from tagArray, an in-memory list of names
 * loaded in ascending name order at construction; the cursor passed in only drives row inflation
 * and binding through the CursorAdapter base. mCount starts as that cursor's count and is reset to
 * tagArray's size after each delete. Renames find the database row by re-running the same
 * name-sorted query and moving to the row's list position, so tagArray is kept sorted after each
 * rename to keep positions aligned.
 */
package com.motorola.blur.tasks;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.motorola.blur.tasks.provider.Tasks;

import java.util.ArrayList;
import java.util.Collections;

public class EditTagAdapter extends CursorAdapter {

	/**
	 * Checked in getView, which returns no view while it is null.
	 */
	Cursor mCursor;
	private LayoutInflater mInflater;
	/**
	 * Row count reported to the list; it is the cursor's count at construction and tagArray's size
	 * after a delete, so removed rows disappear without a new cursor.
	 */
	int mCount;
	TextView tvTagName;
	Context mcontext;
	
	private final float[] CORNERS = { 0, 0, 5, 5, 5, 5, 0, 0};
	
	/**
	 * Tag names indexed by list position, in the same ascending name order as the provider query;
	 * getView reads it, delete removes from it, rename replaces and re-sorts it.
	 */
	private ArrayList<String> tagArray = new ArrayList<String>();	
	
	public EditTagAdapter(Context context, Cursor c) {
		super(context, c);
		
		mInflater = (LayoutInflater) context.getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
		
		mcontext = context;
		//initial the tag aray value
		initialTagArray();
		// getView reads tagArray at every position below this count, so the cursor must not hold
		// more rows than tagArray or the lookup throws.
		mCount = c.getCount();
		mCursor = c ;
	    mcontext.setTheme(android.R.style.Theme_Light);
		
		// dismiss the dialogs on the back key
		mKeyListener = new DialogInterface.OnKeyListener() {
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				// Returning true marks the back key as consumed after dismissing; any other key
				// returns false and gets the dialog's default handling.
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					dialog.dismiss();
					return true;
				}
				return false;
			}
		};
	}
	
	/**
	 * Uses the same selection and sort as updateTagDB, which is what lets a list position index
	 * both tagArray and that method's cursor; a null cursor leaves the array empty.
	 */
	private void initialTagArray(){
		String selection3 = "is_untagged=0";
		Cursor c = mcontext.getContentResolver().query(Tasks.Tags.CONTENT_URI, null, selection3, null, "name"+" ASC");	
		
		//clear the data in the tag array first
		tagArray.clear();
		
		if(c != null) {
			c.moveToFirst(); 
			// On an empty cursor moveToFirst fails and isAfterLast reports true, so the loop body
			// never runs.
			while (c.isAfterLast() == false) {  
	               
	                int nameColumn = c.getColumnIndexOrThrow("name");   
	               
	                String tagName = c.getString(nameColumn); 
	                tagArray.add(tagName);
	                

	                c.moveToNext();  
			}
			if (c != null) {
				c.close();
				c = null;
			}	
			
		}
		
	}
	
	/**
	 * Returns the adapter's own count rather than the cursor's, so deletions show up while the
	 * cursor is unchanged.
	 */
	@Override
	public int getCount() {
		return mCount;
	}

	@Override
	public Object getItem(int position) {
		return null;
	}
	
	
	@Override
	public long getItemId(int position) {
		return 0;
	}
	
	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		return mInflater.inflate(R.layout.edit_tag_listview_item, parent, false);
	}

	/**
	 * Each bound row gets a rename listener holding the cursor position at bind time, which it
	 * later uses as its index into tagArray and the re-queried cursor.
	 */
	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		int position = cursor.getPosition();
		view.setOnClickListener(new ListItemOnClickListener(position));
	}
	
	 /**
	  * The base class inflates or reuses the row through newView and bindView; the row's text and
	  * delete handling are then set here from tagArray.
	  */
	 @Override  
    public View getView(final int position, View convertView, ViewGroup parent) {  
		 if (mCursor == null) {
				return null;
			}
	        ViewGroup v = (ViewGroup) super.getView(position, convertView, parent);  
	               
	        final TextView tvTagName = (TextView) v.findViewById(R.id.edit_tag_name);  
	        final View mDeleteEventView = v.findViewById(R.id.delete_event); 
	        final View mEmptyListHint = v.findViewById(R.id.empty_area);
	        
	        Log.d("tag array ", " the piition is "+ Integer.toString(position) + 
	        		"the values is "+tagArray.get(position));
	        // Captured only for the confirmation message; the delete itself reads the row's
	        // TextView when OK is pressed, which shows the latest name after a rename.
	        final String currentText = tagArray.get(position);
	        tvTagName.setText(tagArray.get(position));
	        
	        final ImageButton bDelete = (ImageButton)v.findViewById(R.id.btn_delete);     	      
	        
	        final View.OnClickListener mDeleteEventListener = new View.OnClickListener(){
	            @Override
	            public void onClick(View v) {
	            	        	
	            	
	            	AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());
	            	builder.setCancelable(false);
	            	builder.setTitle(R.string.delet_tag_title);
	            	
	                

	            	String message = mContext.getString(R.string.tag_delete_message, currentText);
	            	builder.setMessage(message);
	            	
	            	
	            	// On OK the tag is deleted in the provider by name, the first equal entry is
	            	// removed from tagArray and the count recomputed; for example, deleting one of
	            	// three tags leaves mCount at 2.
	            	builder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
		     			    public void onClick(DialogInterface dialog, int whichButton) {
		     			        // get the name of the tag
		     			    	String mName =tvTagName.getText().toString();
		     			        
		     			       Log.d("tag array on click", "the delete name is "+mName);
		     			       deleteTag(mName);//delete tage in the database
		     			       // remove the tag in the array
		     			       tagArray.remove(mName);
		     			       mCount = tagArray.size();
		     			       
		     			       
		     			       // if the count is zero, show the empty hint area
		     			       if(mCount == 0){
		     			    	  Log.d("edit tag adapter", "the count is zero");
		     			    	  // The adapter's context must be a TagEditActivity here, or this
		     			    	  // cast throws once the last tag is deleted.
		     			    	  TagEditActivity tagEditActivity = (TagEditActivity) mcontext;
		     			    	  tagEditActivity.resetEmptyHint();
		     			    	  		     			    	 
		     			    	  if(mEmptyListHint != null){		     			    		 
		     			    		 mEmptyListHint.setVisibility(View.VISIBLE);
		     			    	  }else{
		     			    		 Log.d("edit tag adapter","the emptylist is null"); 
		     			    	  }
		     			    	 
		     			       }
		     			       
		     			       Log.d("tag edit ", "the currnt tag num is "+ Integer.toString(mCount) );
		     			    }
		     			});
	            	
	            	builder.setNegativeButton(R.string.CANCEL, new DialogInterface.OnClickListener() {
		     			    public void onClick(DialogInterface dialog, int whichButton) {
		     			        dialog.dismiss();
		     			    }
		     			});
	            	
	            	// The constructor assigns the back-key listener, so it is set for every dialog
	            	// built after construction.
	            	if (mKeyListener != null) {
	     	            builder.setOnKeyListener(mKeyListener);
	     	        }
		     			
	            	
	            	builder.show();
	            }	            
	        };
	        
	        // The same listener serves both the row's delete area and its delete button.
	        mDeleteEventView.setOnClickListener(mDeleteEventListener);
	        bDelete.setOnClickListener(mDeleteEventListener);   
	        
	          
	          
	        return v;  
	    }
	
	/**
	 * The null initializer runs before the constructor body no matter where the field is declared,
	 * so the constructor's assignment is kept and shared by all dialogs.
	 */
	DialogInterface.OnKeyListener mKeyListener = null;

	
	// click the item
	private class ListItemOnClickListener implements View.OnClickListener {
		
		/**
		 * List position of the row, used both as the tagArray index and as the row to move to in
		 * updateTagDB's re-queried cursor.
		 */
		private final int mPosition;
		
		
		private ListItemOnClickListener(int position) {
			mPosition = position;
			
			Log.d("Task ", "The click item position is"+ Integer.toString(position));
		}	
		
		/*** 
		 * UpdateTag(), pass the position and new string to update, 
		 * ****/
		private void UpdateTag(String mNewName){
			
			updateTagDB(mNewName,  mPosition);
		}		

		// the pop up dialog
		public void showDialog(String title, String message){
	        // Shows an error with a single OK button that only dismisses; back or outside touch
	        // also cancels it.
	        AlertDialog.Builder ad = new AlertDialog.Builder(mcontext);	        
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

		public void onClick(View view) {
			
			// The row's current text is taken as the old name and pre-filled into the edit field.
			final TextView tv = (TextView) view.findViewById(R.id.edit_tag_name);          
			final String oldTag = (String) tv.getText();           
	        
	        LayoutInflater factory = LayoutInflater.from(view.getContext());

			final View textEntryView = factory.inflate(R.layout.edit_tag_popdialog, null);
	     
			final EditText edtInput = (EditText) textEntryView.findViewById(R.id.edt_input); 
			//get the existing text    
			edtInput.setText(oldTag);
			
			AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());
			builder.setCancelable(false);
			builder.setTitle(R.string.tag_name_title);
			builder.setView(textEntryView);
			
			/*get the name of the tag and write to the database at the same time*/
	        builder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
	 		    // Input is checked in this order: raw empty, blank after trimming, an existing
	 		    // name, else rename; for example, with old tag "work", entering " work " trims to
	 		    // "work", matches itself and closes with no change and no error dialog.
	 		    public void onClick(DialogInterface dialog, int whichButton) {
	 		        String clickTag = edtInput.getText().toString();
	 		        
	 		        //judge if the tag name is empty
	 		        if (clickTag.length() == 0){
	 		        	
	 		        	String title1 = mcontext.getString(R.string.empty_tag_title);
	 		        	String message1 = mcontext.getString(R.string.empty_tag_message);
	 		        	
	 		        	showDialog(title1, message1);
	 		        	 		 
	 		        }else{
	 		        	
	 		        	clickTag = clickTag.trim();
	 		        	 //judge if space tag
	 		        	if (clickTag.length() == 0){
	 		        		String title1 = mcontext.getString(R.string.space_tag_title);
		 		        	String message1 = mcontext.getString(R.string.space_tag_message);		 		        		 		        	
		 		        	showDialog(title1, message1);
	 		        	}
	 		        	//judge the duplicate tag
	 		        	else if(tagArray.contains(clickTag)){
	 		        		
	 		        		String title = mcontext.getString(R.string.duplicate_tag_title);
	 		        		String message = mcontext.getString(R.string.duplicate_tag_message);
	 		        		
	 		        		if(!clickTag.equals(oldTag)){		 		    			
	 		        			showDialog(title, message);
	 		        		}	
	 		        		
	 		        	}else{
	 		        		//set the tag data in the view
	 		        		tv.setText(clickTag);
	 		        		
	 		        		// get the old tag in the array
	 		        		String oldName = tagArray.get(mPosition);
	 		        		 
	 		        		// The entry is replaced in place so mPosition still indexes it;
	 		        		// UpdateTag runs before sorting because its re-query still sees the
	 		        		// old name in the database, so position mPosition finds the old row.
	 		        		Collections.replaceAll(tagArray, oldName, clickTag);
	 		        		
	 		        		//update the tag in the database
	 		        		UpdateTag(clickTag);	 		        		 		        		 		        		 		        		
	 		        		// keep the array in the query's name order, which updateTagDB's
	 		        		// positions follow
	 		        		Collections.sort(tagArray);
	 		        	}	        
	 		        }
	
	 		       
	 		    }
	 		});
		        
		    // Cancel only dismisses; nothing in the view, array or database is changed.
		    builder.setNegativeButton(R.string.CANCEL, new DialogInterface.OnClickListener() {
			 			    public void onClick(DialogInterface dialog, int whichButton) {
			 			        dialog.dismiss();
			 			    }
			 		});
			 
		            if (mKeyListener != null) {
		                builder.setOnKeyListener(mKeyListener);
		            }
			 			
		            builder.show();
	       		 
		     }
			
			
		}
	
	/*** delete the tag in the database
	 * @param name     the tag name
	 */
	private void deleteTag(String name){
		Log.d("edit tag adapter","the delete tag name is "+name);
		
		// Deletes every tag row with this name, whatever its is_untagged value; the name is bound
		// as a selection argument rather than written into the SQL.
		String selection = "name" + " =?";		
		
		mcontext.getContentResolver().delete(Tasks.Tags.CONTENT_URI, selection, new String[]{name});
		
		this.notifyDataSetChanged();
		
		return;	
	}
	
	/*** update the tag in the database
	 * @param  name    the new name of the tag
	 * @param  index   the position of the tag to rename
	 */
	private void updateTagDB(String name, int index){
		// Same selection and order as initialTagArray, so index picks the row that tagArray held
		// at that position before the latest rename was sorted in.
		String selection3 = "is_untagged=0";
        
        Cursor c = mcontext.getContentResolver().query(Tasks.Tags.CONTENT_URI, null, selection3, null, "name"+" ASC");      

        if(c!= null){
        	c.moveToPosition(index);
            
        	int idColumn = c.getColumnIndexOrThrow("_id");
            int nameColumn = c.getColumnIndexOrThrow("name");
            
            int id = c.getInt(idColumn);
            String TagName = c.getString(nameColumn);
            
            //new values for the tag
            ContentValues values = new ContentValues();
            // Besides the new name, the row is set to the local account and marked as a named tag.
            values.put("account_id", Tasks.Accounts.LOCAL_ACCOUNT_ID);
            values.put("name", name);
            values.put("is_untagged", 0);
            
            // Rows are matched by their old name rather than by _id; the id read above is only
            // logged.
            String where = "name" + " =?";
            
            Log.d("tag update", "the id is "+Integer.toString(id)+" "+TagName);
            
            // Every row carrying the old name receives these values.
            mcontext.getContentResolver().update(Tasks.Tags.CONTENT_URI, values, where, 
            		                new String[]{TagName});
            
            c.close();
        	
            this.notifyDataSetChanged();
        }	
        
        return;
	
	}	
}
