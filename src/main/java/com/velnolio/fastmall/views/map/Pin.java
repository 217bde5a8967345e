/*
 * An image view that draws its bitmap with the bottom centre on the point's map coordinates and
 * remembers the drawn top-left corner for hit tests. Subclasses replace pinBitMap after this
 * constructor runs.
 */
package com.velnolio.fastmall.views.map;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.widget.ImageView;

import com.velnolio.fastmall.R;
import com.velnolio.fastmall.models.Point;

public class Pin extends ImageView implements Comparable<Pin> {
	protected Point point;
	protected Bitmap pinBitMap;
	protected int x;
	protected int y;
	
	public Pin(Context context, Point point) {
		super(context);
		
		this.point = point;
		pinBitMap = BitmapFactory.decodeResource(getResources(), R.drawable.pin_blue);
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// Example: point (100,200) with a 20x30 bitmap draws at x 90, y 170.
		x = point.getCoordX() - (pinBitMap.getWidth() / 2);
		y = point.getCoordY() - pinBitMap.getHeight();
		
		canvas.drawBitmap(pinBitMap, x, y, null);
	}
	
	
	/**
	 * Uses the corner saved by the last onDraw, so before the first draw it tests from 0,0; edge
	 * pixels are excluded.
	 */
	public boolean isCoordInBounds(int x, int y) {
		int left = this.x;
		int right = this.x + pinBitMap.getWidth();
		int top = this.y;
		int bottom = this.y + pinBitMap.getHeight();

		if (x > left && x < right && y > top && y < bottom) {
			return true;
		}
		
		return false;
	}
	
	public void setPoint(Point point) {
		this.point = point;
	}
	
	public Point getPoint() {
		return point;
	}
	
	public void setX(int x) {
		this.x = x;
	}
	
	public void setY(int y) {
		this.y = y;
	}
	
	/**
	 * Return the int corner kept here, not the view's own position.
	 */
	public float getX() {
		return x;
	}
	
	public float getY() {
		return y;
	}

	 // sort by pin point, not by X and Y
	public int compareTo(StorePin storePin) {
		return storePin.getPoint().compareTo(point);
	}
	
	@Override
	public int compareTo(Pin pin) {
		// The argument is compared to this, so pins sort in reverse of Point's own order.
		return pin.getPoint().compareTo(point);
	}
}
