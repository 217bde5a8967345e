/*
 * Registry of Typeface objects keyed by int, shared through a single instance that is created
 * lazily. helvetica and helvetica_bold serve as keys, and getTypeface returns null for any key
 * that was never added.
 */
package com.velnolio.fastmall.utils;

import android.graphics.Typeface;

import java.util.HashMap;

public class MSKTypeface {

	private HashMap<Integer,Typeface> fonts;
	private static MSKTypeface mskTypeface;
	
	public static int helvetica = 1;
	public static int helvetica_bold = 2;
	
	public MSKTypeface(){
		this.fonts = new HashMap<Integer,Typeface>();
	}
	
	public static MSKTypeface getInstance() {
		if (mskTypeface == null)
			mskTypeface = new MSKTypeface();
		return mskTypeface;
	}

	public Typeface getTypeface(int index) {
		return this.fonts.get(index);
	}
	
	public void addTypeface(int index, Typeface typeface){
		this.fonts.put(index,typeface);
	}
}
