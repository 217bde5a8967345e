/*
 * Route marker pin whose image is decoded at half its width and height (inSampleSize 2), which
 * also quarters its pixel count.
 */
package com.velnolio.fastmall.views.map;

import android.content.Context;
import android.graphics.BitmapFactory;

import com.velnolio.fastmall.R;
import com.velnolio.fastmall.models.Point;

public class AndroidPin extends Pin {

	public AndroidPin(Context context, Point point) {
		super(context, point);
		BitmapFactory.Options o = new BitmapFactory.Options();
		o.inSampleSize = 2;
		pinBitMap = BitmapFactory.decodeResource(getResources(),R.drawable.android_size_72, o);
	}
	
	

}
