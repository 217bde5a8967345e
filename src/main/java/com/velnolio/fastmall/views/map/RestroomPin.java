/*
 * Pin variant that replaces the default bitmap with the restroom icon, decoded at half width and
 * half height through inSampleSize 2.
 */
package com.velnolio.fastmall.views.map;

import android.content.Context;
import android.graphics.BitmapFactory;

import com.velnolio.fastmall.R;
import com.velnolio.fastmall.models.Point;

public class RestroomPin extends Pin {
	public RestroomPin(Context context, Point point) {
		super(context, point);
		
		BitmapFactory.Options opt = new BitmapFactory.Options();
		opt.inSampleSize = 2;
		pinBitMap = BitmapFactory.decodeResource(getResources(), R.drawable.restroom, opt);
	}
}
