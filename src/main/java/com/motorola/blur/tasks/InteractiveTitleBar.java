/*
 * Provides a title bar that inflates its own layout into this LinearLayout and caches a label
 * button, two image buttons, a checkbox and three dividers. Both constructors inflate and cache
 * the children, so every setter can be called right after construction. The image buttons and
 * checkbox are revealed together with their dividers only when the matching add method is called,
 * and the checkbox state can then be read or set directly.
 */
package com.motorola.blur.tasks;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

public class InteractiveTitleBar extends LinearLayout {

	private Context mContext;
	private LayoutInflater mInflater;
	
	private Button titleBar;
	private ImageButton button1;
	private ImageButton button2;
	private CheckBox checkbox;
	private ImageView divider1;
	private ImageView divider2;
	private ImageView divider3;
	
	
	public InteractiveTitleBar(Context context) {
		super(context);
		
		mContext = context;
		mInflater = LayoutInflater.from(mContext);
		mInflater.inflate(R.layout.interactive_titlebar, this, true);	
		
		getViewElements();
	}
	
	public InteractiveTitleBar(Context context, AttributeSet attrs) {
		super(context, attrs);

		mContext = context;
		mInflater = LayoutInflater.from(mContext);
		mInflater.inflate(R.layout.interactive_titlebar, this, true);
		
		getViewElements();
	}	
	
	
	/**
	 * Must run after inflation, because findViewById only finds children already added to this
	 * layout.
	 */
	private void getViewElements() {
		titleBar = (Button) findViewById(R.id.int_titlebar_label);
		button1 = (ImageButton) findViewById(R.id.int_titlebar_button1);
		button2 = (ImageButton) findViewById(R.id.int_titlebar_button2);
        checkbox = (CheckBox) findViewById(R.id.int_titlebar_checkbox);
        divider1 = (ImageView) findViewById(R.id.int_titlebar_divider1);
        divider2 = (ImageView) findViewById(R.id.int_titlebar_divider2);
        divider3 = (ImageView) findViewById(R.id.int_titlebar_divider3);
	}
	
	
	public void setTitle(int resId) {
		titleBar.setText(resId);
	}
	
	
	public Button getTitleButton() {
		return titleBar;
	}	
	
	
	/**
	 * A source id of 0 leaves the button and its divider untouched; a null listener keeps any
	 * listener already set.
	 */
	public void addButton1(int srcId, View.OnClickListener listener) {
		if(srcId != 0) {
			button1.setImageResource(srcId);
			if(listener != null)
				button1.setOnClickListener(listener);
			divider1.setVisibility(VISIBLE);
			button1.setVisibility(VISIBLE);		
		}
	}
	
	
	/**
	 * Unlike addButton1 there is no zero check, so this button and its divider become visible for
	 * any source id.
	 */
	public void addButton2(int srcId, View.OnClickListener listener) {
		button2.setImageResource(srcId);
		if(listener != null)
			button2.setOnClickListener(listener);
		divider2.setVisibility(VISIBLE);
		button2.setVisibility(VISIBLE);
	}
	
	
	/**
	 * Shows the checkbox and its divider; a null listener leaves click handling unchanged.
	 */
	public void addCheckBox(View.OnClickListener listener) {
		divider3.setVisibility(VISIBLE);
        checkbox.setVisibility(VISIBLE);
        if(listener != null)
        	checkbox.setOnClickListener(listener);
	}
	
	public boolean getCheckboxChecked() {
		return checkbox.isChecked();
	}
	
	
	public void setCheckboxChecked(boolean checked) {
		checkbox.setChecked(checked);
	}

}
