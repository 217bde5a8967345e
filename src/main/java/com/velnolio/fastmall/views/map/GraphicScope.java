/*
 * A GraphicStore that also carries a distance value and anchors its graphic at half the bitmap
 * height instead of the fixed store anchor.
 */
package com.velnolio.fastmall.views.map;

import android.graphics.Bitmap;

public class GraphicScope extends GraphicStore {

	int distance = 0;
	
	public GraphicScope(int id, String name, Bitmap graphic, int distance) {
		super(id, name, graphic);
		
		this.distance = distance;
		this.graphic.setyPointControl(graphic.getHeight() / 2);
	}

	public void setDistance(int distance) {
		this.distance = distance;
	}

	public int getDistance() {
		return distance;
	}

	
}
