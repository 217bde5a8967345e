/*
 * Holds one straight route segment on a floor, stored as the line from the rect's top-left to its
 * bottom-right corner, and draws it as a semi-transparent dashed line. calculateVirtualRect must
 * run before draw, because draw uses only the shifted copy.
 */
package com.velnolio.fastmall.views.map;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Rect;

public class GraphicPath {

	Rect rect;
	Rect virtualRect;
	Paint p = new Paint();

	int floorId;
	
	
	
	public GraphicPath(Rect rect, int floorId) {
		this.rect = rect;
		

		// Dashes 5 pixels on and 5 off, with a phase of 1.
		DashPathEffect dashPath = new DashPathEffect(new float[] {5,5}, 1);
        p.setColor(Color.argb(200,1,159,233));
        p.setPathEffect(dashPath);
        p.setStrokeWidth(3);
        
        this.floorId = floorId;
	}
	
	public void draw(Canvas canvas) {

        canvas.drawLine(virtualRect.left, virtualRect.top, virtualRect.right, virtualRect.bottom, p);
		
	}

	/**
	 * @return the floorId
	 */
	public int getFloorId() {
		return floorId;
	}

	/**
	 * @param floorId the floorId to set
	 */
	public void setFloorId(int floorId) {
		this.floorId = floorId;
	}

	/**
	 * Shifts the segment by the visible rect's origin and keeps its extent: segment (100, 50, 200,
	 * 80) with origin (40, 20) becomes (60, 30, 160, 60).
	 */
	public void calculateVirtualRect(Rect rect){
			
		int left = this.rect.left - rect.left;
		int top = this.rect.top - rect.top;
		
		int right = left + (this.rect.right - this.rect.left);
		int bottom = top + (this.rect.bottom - this.rect.top);
	
		virtualRect = new Rect(left, top, right, bottom);
	}
	
	/**
	 * Always true, so every segment counts as visible.
	 */
	public boolean inBounds(Rect rect) {
		
		return true;
	}

	/**
	 * @return the rect
	 */
	public Rect getRect() {
		return rect;
	}
	
	

}
