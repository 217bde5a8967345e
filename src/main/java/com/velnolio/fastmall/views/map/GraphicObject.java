/*
 * Places a bitmap on a scrolled map using three coordinate sets: real map coordinates, virtual
 * coordinates relative to a visible rectangle, and an animation target. calculateVirtualCoords
 * turns real into virtual by subtracting the rectangle's origin, and calculateRealCoords adds an
 * offset back. Drawing and hit tests use the virtual position minus a control point, which by
 * default anchors the bitmap at its bottom centre. moveToVirtual or moveToReal set a target and
 * raise requireAnimation, after which repeated animate calls walk the virtual position toward it.
 */
package com.velnolio.fastmall.views.map;

import android.graphics.Bitmap;
import android.graphics.Rect;

public class GraphicObject {

	/**
	 * Inner, not static, so the render getters read the enclosing object's current control point.
	 */
	public class Coordinates{
			
			private int x;
			private int y;
			private int virtualX;
			private int virtualY;
			private int animatedX;
			private int animatedY;
		
		public Coordinates(){
			x = 0;
			y = 0;
			virtualX = 0;
			virtualY = 0;
			animatedX = 0;
			animatedY = 0;
		}
		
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

		public void setVirtualX(int x) {
			virtualX = x;		
		}

		public void setVirtualY(int y) {
			virtualY = y;		
		}

		public int getVirtualX() {
			return virtualX;
		}

		public int getVirtualY() {
			return virtualY;
		}

		public void setAnimatedX(int animatedX) {
			// The target is a virtual position; the control point is subtracted when drawing.
			this.animatedX = animatedX;
		}

		public void setAnimatedY(int animatedY) {
			this.animatedY = animatedY;
		}	
		
		public int getAnimatedX() {
			return animatedX;
		}

		public int getAnimatedY() {
			return animatedY;
		}
		
		/**
		 * Example: virtual x 100 with a 40-pixel-wide bitmap gives control 20 and a render x of
		 * 80.
		 */
		public int getRenderX(){
			return getVirtualX() - xPointControl;
		}		
		
		public int getRenderY(){
			return getVirtualY() - yPointControl;
		}	
		
		public String toString(){
			return "Coordinates: (" + x + "/" + y + ") - VIRTUAL ("+ virtualX + "/"+ virtualY + ") - ANIMATED (" +
					animatedX + " / "  + animatedY + ")";
		}
	}
	
	protected Bitmap bitmap;
	protected Coordinates coordinates;
	
	protected boolean animationUsingRealCoords = false;
	
	protected int xPointControl;
	protected int yPointControl;
	
	protected boolean requireAnimation;
	
	public GraphicObject (Bitmap bitmap){
		this.bitmap = bitmap;
		coordinates = new Coordinates();
		requireAnimation = false;
		// Default anchor is the bottom centre of the bitmap; owners and subclasses may overwrite
		// it with the setters.
		xPointControl = bitmap.getWidth() / 2;
		yPointControl = bitmap.getHeight();
	}

	public Bitmap getBitmap() {
		return bitmap;
	}

	public Coordinates getCoordinates() {
		return coordinates;
	}
	
	public boolean clicked(int x, int y){
				
		// The box is where the bitmap is drawn: at virtual (100, 100) a 40x40 bitmap with the
		// bottom-centre anchor covers x 80 to 120 and y 60 to 100.
		Rect r = new Rect(coordinates.getRenderX(),
						coordinates.getRenderY(),
						coordinates.getRenderX() + bitmap.getWidth(),
						coordinates.getRenderY() + bitmap.getHeight());
		
		
		return r.contains(x, y);
	}
	
	/**
	 * True when any of the bitmap's four corners, taken from the real coordinates, lies inside the
	 * rectangle; Rect.contains excludes the right and bottom edges.
	 */
	public boolean inBounds(Rect rect) {
		
		return (rect.contains(coordinates.getX(), coordinates.getY()) ||
				rect.contains(coordinates.getX() + bitmap.getWidth(), coordinates.getY()) ||
				rect.contains(coordinates.getX() + bitmap.getWidth(), coordinates.getY() + bitmap.getHeight()) ||
				rect.contains(coordinates.getX(), coordinates.getY() + bitmap.getHeight()));
	}
	
	public void calculateVirtualCoords(Rect rect){
				
		// While an animation runs, animate owns the virtual position, so it is not recomputed from
		// the real one.
		if(!requireAnimation){
			coordinates.setVirtualX(coordinates.getX() - rect.left);
			coordinates.setVirtualY(coordinates.getY() - rect.top);		
		}
	}
	
	/**
	 * Inverse of calculateVirtualCoords when horizontal and vertical are the rectangle's left and
	 * top.
	 */
	public void calculateRealCoords(int horizontal, int vertical){
		coordinates.setX(coordinates.getVirtualX() + horizontal);
		coordinates.setY(coordinates.getVirtualY() + vertical);
	}

	public boolean isRequireAnimation() {
		return requireAnimation;
	}

	public int getXPointControl() {
		return xPointControl;
	}

	public int getYPointControl() {
		return yPointControl;
	}

	public void setBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;
	}

	public void setCoordinates(Coordinates coordinates) {
		this.coordinates = coordinates;
	}

	public void setxPointControl(int xPointControl) {
		this.xPointControl = xPointControl;
	}

	public void setyPointControl(int yPointControl) {
		this.yPointControl = yPointControl;
	}

	public void setRequireAnimation(boolean requireAnimation) {
		this.requireAnimation = requireAnimation;
	}	
	
	public void moveToVirtual(int x, int y){
		moveTo(x, y, false);
	}
	
	public void moveToReal(int x, int y){
		moveTo(x, y, true);
	}
	
	private void moveTo(int x, int y, boolean usingRealCoords){
		coordinates.setAnimatedX(x);
		coordinates.setAnimatedY(y);
		setRequireAnimation(true);
		this.animationUsingRealCoords = usingRealCoords;		
	}
	
	public void animate(){
		
		// Only targets given in virtual coordinates move here; for a real-coordinate target this
		// method changes nothing and requireAnimation stays set.
		if(!animationUsingRealCoords){
			int y = coordinates.getVirtualY();
			
			// Each call moves each axis by at most 10 pixels and only upward, while a target below
			// the current value is reached in one step by the clamp. Example: from (0, 0) to (25,
			// 5) takes three calls, (10, 5), (20, 5), (25, 5), and the flag clears on the third.
			y+=10;			
			if(y > coordinates.getAnimatedY()) y = coordinates.getAnimatedY();
			coordinates.setVirtualY(y);
			
			int x = coordinates.getVirtualX();
			
			x+=10;
			if(x > coordinates.getAnimatedX()) x = coordinates.getAnimatedX();			
			
			coordinates.setVirtualX(x);		
			
			if(x == this.getCoordinates().getAnimatedX() && y == coordinates.getAnimatedY()) setRequireAnimation(false);
							
		}
		
	}

}
