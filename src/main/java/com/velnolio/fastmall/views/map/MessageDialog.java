/*
 * A red-backed TextSwitcher with wrap-content frame layout params, holding one TextView whose text
 * setMessage replaces.
 */
package com.velnolio.fastmall.views.map;

import android.content.Context;
import android.graphics.Color;
import android.widget.FrameLayout;
import android.widget.TextSwitcher;
import android.widget.TextView;

public class MessageDialog extends TextSwitcher{
	
	private TextView messageView;
	
	public MessageDialog(Context context){
		super(context);
		
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		setLayoutParams(lp);
		setBackgroundColor(Color.RED);
		
		this.messageView = new TextView(context);
		
		addView(this.messageView);
	}
	
	/**
	 * Sets the text on the single child directly rather than through TextSwitcher.setText.
	 */
	public void setMessage(String message){
		this.messageView.setText(message);
	}
}
