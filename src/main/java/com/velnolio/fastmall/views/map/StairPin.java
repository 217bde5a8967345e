/*
 * Pin variant whose constructor swaps the inherited bitmap for the stairs icon, keeping Pin's
 * drawing and hit testing.
 */
package com.velnolio.fastmall.views.map;

import android.content.Context;
import android.graphics.BitmapFactory;

import com.velnolio.fastmall.R;
import com.velnolio.fastmall.models.Point;

public class StairPin extends Pin {
	public StairPin(Context context, Point point) {
		super(context, point);
		pinBitMap = BitmapFactory.decodeResource(getResources(), R.drawable.stairs_up_0);
	}

}
