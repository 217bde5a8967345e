/*
 * A text label drawn straight onto a canvas: the medium type draws a dark rounded box behind bold
 * text, and the small type draws text only. Its position lives in an inner Coordinates object that
 * holds map coordinates and virtual ones relative to the visible rectangle; calculateVirtualCoords
 * should run before draw, which uses the virtual values. draw records the box size that
 * getVirtualY and inBounds read, so both see a zero box until a medium label has been drawn.
 */
package com.velnolio.fastmall.views.map;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;

import com.velnolio.fastmall.utils.MSKTypeface;

public class PinInfoPopUp {
	
	public static final int TYPE_SHADOWED_MEDIUM = 1;
	public static final int TYPE_NO_SHADOW_SMALL = 2;
	
	private String text = new String();
	private Coordinates coordinates = new Coordinates();
	private int boxWidth = 0;
	private int boxHeight = 0;
	private int type;
	
	
	
	public PinInfoPopUp(String text, int type) {
		this.text = text;
		this.type = type;
	}
	
	public String getText() {
		return text;
	}
	
	public void setText(String text) {
		this.text = text;
	}

	public void draw(Canvas canvas) { 
		
		int xModifier = 15;
		int yModifier = 10;
		
		Paint pText = new Paint();
		pText.setStrokeWidth(1);
		pText.setColor(Color.WHITE);
		pText.setShadowLayer(1, 1, 1, Color.BLACK);
		if (type == TYPE_SHADOWED_MEDIUM) {
			pText.setTextSize(16);
			pText.setTypeface(MSKTypeface.getInstance().getTypeface(MSKTypeface.helvetica_bold));
		} 
		if (type == TYPE_NO_SHADOW_SMALL) {
			pText.setTextSize(12);
			pText.setTypeface(MSKTypeface.getInstance().getTypeface(MSKTypeface.helvetica));
		}
		
		Rect textBounds = new Rect();
		pText.getTextBounds(text, 0, text.length(), textBounds);
		
		// Example: virtual X 100 and text 40 wide give a box from 65 to 135, so the text drawn
		// from 80 to 120 is centred on 100.
		int x = coordinates.getVirtualX() - xModifier - (((textBounds.right - textBounds.left) / 2));
		
		if (type == TYPE_SHADOWED_MEDIUM) {
			// The box starts 20 above the baseline and ends 10 below the text's lowest pixel.
			RectF r = new RectF(x, coordinates.getVirtualY() - 20,
					x + (textBounds.right - textBounds.left) + 30,
					coordinates.getVirtualY() + textBounds.bottom + yModifier);
			Paint p = new Paint(Paint.DITHER_FLAG);
			p.setColor(Color.BLACK);
			p.setAlpha(200);
			p.setShader(new RadialGradient(8, 80, 90, Color.BLACK, Color.DKGRAY, Shader.TileMode.MIRROR));
			canvas.drawRoundRect(r, 5, 5, p);
			
			x = x + xModifier; 
			canvas.drawText(text, x, coordinates.getVirtualY(), pText);
			boxHeight = (int)r.bottom - (int)r.top;
			boxWidth = (int)r.right - (int)r.left;
		}
		if (type == TYPE_NO_SHADOW_SMALL) {
			// Small labels have no box and are centred 15 to the right of the virtual X.
			x = coordinates.getVirtualX() - (((textBounds.right - textBounds.left) / 2)) + xModifier;
			canvas.drawText(text, x, coordinates.getVirtualY(), pText);
		}
	}
	
	public Coordinates getCoordinates() {
		return coordinates;
	}

	/**
	 * getVirtualY already subtracts the Y modifier and half the box height, so the stored Y
	 * carries that lift.
	 */
	public void calculateRealCoords(int offsetX, int offsetY) {
		coordinates.setX(coordinates.getVirtualX() + offsetX);
		coordinates.setY(coordinates.getVirtualY() + offsetY);
	}
	
	public void calculateVirtualCoords(Rect rect) {
		coordinates.setVirtualX(coordinates.getX() - rect.left);
		coordinates.setVirtualY(coordinates.getY() - rect.top);
	}
	
	/**
	 * True when any corner of the recorded box, anchored at the map coordinates, lies in the
	 * rectangle; Rect.contains excludes the right and bottom edges.
	 */
	public boolean inBounds(Rect rect) {
		return rect.contains(coordinates.getX(), coordinates.getY())
				|| rect.contains(coordinates.getX(), coordinates.getY() + boxHeight)
				|| rect.contains(coordinates.getX() + boxWidth, coordinates.getY())
				|| rect.contains(coordinates.getX() + boxWidth, coordinates.getY() + boxHeight);
	}
	
	/**
	 * Inner rather than static so that getVirtualY can read the enclosing label's boxHeight.
	 */
	public class Coordinates {
		private int x = 0;
		private int y = 0;
		
		private int virtualX = 0;
		private int virtualY = 0;
		private int virtualYModifier = 0;
		
		public int getX() {
			return x;
		}
		
		public void setX(int x) {
			this.x = x;
		}
		
		public int getY() {
			return y;
		}
		
		public void setY(int y) {
			this.y = y;
		}
		
		public int getVirtualX() {
			return virtualX;
		}
		
		public int getVirtualY() {
			// Example: virtual Y 300, modifier 10 and box height 40 give 270.
			return virtualY - getVirtualYModifier() - (boxHeight / 2);
		}
		
		public void setVirtualX(int virtualX) {
			this.virtualX = virtualX;
		}
		
		public void setVirtualY(int virtualY) {
			this.virtualY = virtualY;
		}
		
		public void setVirtualYModifier(int virtualYModifier) {
			this.virtualYModifier = virtualYModifier;
		}
		
		public int getVirtualYModifier() {
			return virtualYModifier;
		}
	}
}
