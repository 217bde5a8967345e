/*
 * Plays a sprite-sheet animation: the bitmap holds a grid of equally sized cells, and each
 * getBitmap call may step to the next cell and returns a new bitmap cut from the current one.
 * Frame size, grid size, start offset, padding and traversal order must be set through the setters
 * before drawing. Cells step across a row and then down (column order), or down a column and then
 * across for any other render method, including the default 0.
 */
package com.velnolio.fastmall.views.map;

import android.graphics.Bitmap;
import android.graphics.Rect;

public class AnimatedGraphicObject extends GraphicObject{

	/**
	 * Render method values; any value other than RENDER_BY_COL walks the sheet down first.
	 */
	public static int RENDER_BY_COL = 1;
	public static int RENDER_BY_ROW = 2;
	
	private int rows;
	private int cols;
	private int elapsedFrames;
	/**
	 * Number of extra getBitmap calls a cell is held: with 5 the cell advances on every sixth
	 * call.
	 */
	private int frameRate;
	private int frameWidth;
	private int frameHeight;
	private int offsetX;
	private int offsetY;
	
	//var to add spacing between cels
	private int verticalPadding;
	private int horizontalPadding;
	
	/**
	 * 1-based index of the cell being shown, compared against cols and rows to decide when to
	 * wrap.
	 */
	private int currentCol;
	private int currentRow;
	
	/**
	 * Pixel origin of the current cell inside the sheet; it returns to offsetX or offsetY when a
	 * wrap reaches the start.
	 */
	private int scrolledOffsetX;
	private int scrolledOffsetY;
	
	private int renderMethod;
	
	public AnimatedGraphicObject(Bitmap bitmap) {
		super(bitmap);
		frameRate = 5;
		frameWidth = 0;
		frameHeight = 0;
		offsetX = 0;
		offsetY = 0;
		rows = 0;
		cols = 0;
		
		horizontalPadding = 0;
		verticalPadding = 0;
		
		elapsedFrames = 0;
		
		currentCol = 1;
		currentRow = 1;
		
		scrolledOffsetX = 0;
		scrolledOffsetY = 0;
		
		// frameWidth and frameHeight are still 0 here, so both control values become 0 and replace
		// the superclass's bottom-centre anchor; setting the frame size later does not change
		// them.
		xPointControl = frameWidth/2;
		yPointControl = frameHeight;
	}

	@Override
	public Bitmap getBitmap() {	
	      elapsedFrames++;
	      if (elapsedFrames > frameRate) {
	    	  elapsedFrames = 0;
	    	  // Column order example: cols 3, rows 2, 32x32 frames, no padding and offset 0 give x
	    	  // 0, 32, 64; then x returns to 0 with y 32, runs 0, 32, 64 again, and finally both
	    	  // return to 0.
	    	  if (renderMethod == RENDER_BY_COL) {
		    	    if (currentCol < cols) {
		    	    	scrolledOffsetX = scrolledOffsetX + (frameWidth + horizontalPadding);
		    	    	currentCol++;
		    	    } else {
		    	    	currentCol = 1;
		    	    	scrolledOffsetX = offsetX;
		    	    	if (currentRow < rows) {
		    	    		scrolledOffsetY = scrolledOffsetY + (frameHeight + verticalPadding);
		    	    		currentRow++;
		    	    	} else {
		    	    		currentRow = 1;
		    	    		scrolledOffsetY = offsetY;
		    	    	}
		    	    }
	    	  }else{
	    		  
	    		    // Mirrors the branch above with x and y swapped: the row index runs first and
	    		    // the column advances only when the rows wrap.
	    		    if (currentRow < rows) {
	    		    	scrolledOffsetY = scrolledOffsetY + (frameHeight + verticalPadding);
	    	    		currentRow++;
	    	    	} else {
	    	    		currentRow = 1;
	    	    		scrolledOffsetY = offsetY;
	    	    		
	    	    		if (currentCol < cols) {
			    	    	scrolledOffsetX = scrolledOffsetX + (frameWidth + horizontalPadding);
			    	    	currentCol++;
			    	    } else {
			    	    	currentCol = 1;
			    	    	scrolledOffsetX = offsetX;
			    	    }
	    	    	}
	    	    
	    		  
	    		  
	    		  
			  }
	      }
	      
	      // A new bitmap is cut on every call, even when the cell did not change; the cell must
	      // lie inside the sheet or createBitmap throws.
	      return Bitmap.createBitmap(bitmap, scrolledOffsetX, scrolledOffsetY, frameWidth, frameHeight);
	}
	
	/**
	 * Same corner test as the superclass, but sized to one frame instead of the whole sheet.
	 */
	public boolean inBounds(Rect rect) {
		
		return (rect.contains(coordinates.getX(), coordinates.getY()) ||
				rect.contains(coordinates.getX() + frameWidth, coordinates.getY()) ||
				rect.contains(coordinates.getX() + frameWidth, coordinates.getY() + frameHeight) ||
				rect.contains(coordinates.getX(), coordinates.getY() + frameHeight));
	}

	public int getCols() {
		return cols;
	}

	public int getElapsedFrames() {
		return elapsedFrames;
	}

	public int getFrameRate() {
		return frameRate;
	}

	public int getFrameHeight() {
		return frameHeight;
	}

	public int getOffsetX() {
		return offsetX;
	}

	public int getOffsetY() {
		return offsetY;
	}

	public int getRows() {
		return rows;
	}

	public int getFrameWidth() {
		return frameWidth;
	}

	public void setCols(int cols) {
		this.cols = cols;
	}

	public void setElapsedFrames(int elapsedFrames) {
		this.elapsedFrames = elapsedFrames;
	}

	public void setFrameRate(int frameRate) {
		this.frameRate = frameRate;
	}

	public void setFrameHeight(int frameHeight) {
		this.frameHeight = frameHeight;
	}

	/**
	 * Also moves the current cell origin, so the following frames start from the new offset.
	 */
	public void setOffsetX(int offsetX) {
		this.offsetX = offsetX;
		scrolledOffsetX = offsetX;
	}

	public void setOffsetY(int offsetY) {
		this.offsetY = offsetY;
		scrolledOffsetY = offsetY;
	}

	public void setRows(int rows) {
		this.rows = rows;
	}

	public void setFrameWidth(int frameWidth) {
		this.frameWidth = frameWidth;
	}

	public int getVerticalPadding() {
		return verticalPadding;
	}

	public int getHorizontalPadding() {
		return horizontalPadding;
	}

	public void setHorizontalPadding(int horizontalPadding) {
		this.horizontalPadding = horizontalPadding;
	}

	public void setVerticalPadding(int verticalPadding) {
		this.verticalPadding = verticalPadding;
	}

	public int getRenderMethod() {
		return renderMethod;
	}

	public void setRenderMethod(int renderMethod) {
		this.renderMethod = renderMethod;
	}
	
	
}
