/*
 * A store marker: the pin bitmap with a balloon stacked ICONS_SEPARATOR pixels above it, both
 * placed once from the point's coordinates. After each draw, x and y hold the balloon's top-left
 * corner, which the hit test measures from.
 */
package com.velnolio.fastmall.views.map;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;

import com.velnolio.fastmall.R;
import com.velnolio.fastmall.models.Point;

public class StorePin extends Pin {
	
	private static int ICONS_SEPARATOR = 3;
	
	private int pinX;
	private int pinY;
	private int baloonX;
	private int baloonY;
	
	Bitmap logo;
    Bitmap baloon;
	
	public StorePin(Context context, Point point) {
		super(context, point);
		
		pinBitMap = BitmapFactory.decodeResource(getResources(), R.drawable.pin_blue);
    	baloon = BitmapFactory.decodeResource(getResources(), R.drawable.baloon);
    	
        // Computed once here, so a later setPoint does not move what is drawn.
        pinX = point.getCoordX() - (pinBitMap.getWidth() / 2);
        pinY = point.getCoordY() - pinBitMap.getHeight();
    	
    	baloonX = point.getCoordX() - (baloon.getWidth() / 2);
    	baloonY = pinY - ICONS_SEPARATOR - baloon.getHeight();
	}
	
	@Override
	public boolean isCoordInBounds(int x, int y) {
		int left = this.x;
		int right = this.x + baloon.getWidth();
		int top = this.y;
		// The area spans the balloon height plus the pin height from the balloon top, ending
		// ICONS_SEPARATOR pixels above the pin's base; its width is the balloon's.
		int bottom = this.y + baloon.getHeight() + pinBitMap.getHeight();
		
		if (x > left && x < right && y > top && y < bottom) {
			return true;
		}
		
		return false;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawBitmap(pinBitMap, pinX, pinY, null);
        canvas.drawBitmap(baloon, baloonX, baloonY, null);
        
        x = baloonX;
        y = baloonY;
	}
	
}
