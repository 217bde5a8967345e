/*
 * Map pin for an escalator point: passes the point to Pin and loads the escalator image, at full
 * resource size, as its bitmap.
 */
package com.velnolio.fastmall.views.map;

import android.content.Context;
import android.graphics.BitmapFactory;

import com.velnolio.fastmall.R;
import com.velnolio.fastmall.models.Point;

public class EscalatorPin extends Pin {

	public EscalatorPin(Context context, Point point) {
		super(context, point);
		pinBitMap = BitmapFactory.decodeResource(getResources(), R.drawable.escalator_up_down_1);
	}
}
