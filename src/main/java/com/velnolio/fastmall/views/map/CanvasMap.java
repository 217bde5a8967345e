/*
 * Custom view that paints a floor map: a background bitmap, pins for stores, restrooms, elevators,
 * escalators and stairs, and optionally a walking route with a moving marker. setLinkedPath turns
 * a list of points into line segments and places the marker on the first point; moveDroid moves
 * the marker, records how far along the route it is and requests a redraw. onDraw paints in a
 * fixed order, so later layers cover earlier ones. When a route exists it scrolls the view to keep
 * the marker centred, using the screen size given through the setters.
 */
package com.velnolio.fastmall.views.map;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

import com.velnolio.fastmall.models.Point;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;

public class CanvasMap extends View {

	/**
	 * May be null or recycled; onDraw skips it in either case.
	 */
	Bitmap map;
	Canvas canvas;
	
	//store pin related fields
	ArrayList<Pin> stores;
	
	private Context context;
	
	ArrayList<Pin> restroms;
	ArrayList<Pin> elevators; 
	ArrayList<Pin> escalators;
	ArrayList<Pin> stairs;
	
	private int screenWidth;
	private int screenHeight;
	
	AndroidPin androidPin = null;
	/**
	 * Index of the last route segment reached; -1 means none, so every segment draws blue.
	 */
	int distanceCovered = -1;
	/**
	 * Each Rect holds a segment from (left, top) to (right, bottom) rather than a box, so right
	 * may be smaller than left.
	 */
	ArrayList<Rect> path;
	int currentX;
	int currentY;
	
	
	
	public CanvasMap(Context context) {
		super(context);
		this.context = context;
		stores = new ArrayList<Pin>();
		restroms = new ArrayList<Pin>();
		elevators = new ArrayList<Pin>();
		escalators = new ArrayList<Pin>();
		stairs = new ArrayList<Pin>();
		setId(1);
	}

	public void setScreenWidth(int screenWidth) {
		this.screenWidth = screenWidth;
	}

	public void setScreenHeight(int screenHeight) {
		this.screenHeight = screenHeight;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		this.canvas = canvas;				
		
		if(map != null && map.isRecycled() == false){
			canvas.drawBitmap(map, 0, 0, null);
		}	
		
		if(stores != null){
			Iterator<Pin> ite = stores.iterator();
			StorePin pin;
			
			while(ite.hasNext()){
				// Each entry must be a StorePin or this cast fails; addStore only ever adds
				// StorePin objects.
				pin = (StorePin)ite.next();
				pin.draw(canvas);
			}			
		}
		
		if(restroms != null){
			for (int i = 0; i < restroms.size(); i++) {
				restroms.get(i).draw(canvas);
			}
		}
		
		if(elevators != null){
			for (int i = 0; i < elevators.size(); i++) {
				elevators.get(i).draw(canvas);
			}
		}
		
		if(escalators != null){
			for (int i = 0; i < escalators.size(); i++) {
				escalators.get(i).draw(canvas);
			}
		}
		
		if(stairs != null){
			for (int i = 0; i < stairs.size(); i++) {
				stairs.get(i).draw(canvas);
			}
		}
		
		// path is non-null only after setLinkedPath, which creates androidPin from the first point
		// of a non-empty list; an empty first list leaves it null.
		if (path != null && androidPin != null) {
			for (int i = 0; i < path.size(); i++) {
				Rect r = path.get(i);
				Paint p = new Paint();
				p.setFlags(Paint.ANTI_ALIAS_FLAG);
				
				// segments already walked are drawn red, the rest blue
				if( i <= distanceCovered) {
					p.setColor(Color.RED);
				} else {
					p.setColor(Color.BLUE);
				}
				
				canvas.drawLine(r.left, r.top, r.right, r.bottom, p);
			}
			
			
			
			androidPin.draw(canvas);
			
			// Scrolls after every draw so the marker sits mid-screen; if the screen size was never
			// set, it is 0 and the marker lands at the top-left corner.
			centerTo(androidPin.getPoint().getCoordX(), androidPin.getPoint().getCoordY());
		}
	}
			
	public void setBackgroundMap(Bitmap map){
		this.map = map;
	}
	
	/**
	 * Returns {width, height} of the background, or {0, 0} when none is set.
	 */
	public int[] getMapBackgroundMetrics(){
		int[] metrics = new int[2];
		
		if(map != null){
			metrics[0] = map.getWidth();
			metrics[1] = map.getHeight();
		}
		
		return metrics;
	}
	
	public void addRestromPin(Point point){
		restroms.add(new RestroomPin(context, point));
	}
	
	public void cleanRestromsPins(){
		restroms.clear();
	}
	
	public ArrayList<Pin> getRestromsPins(){
		return restroms;
	}
	
	public void addElevatorPin(Point point){
		elevators.add(new ElevatorPin(context, point));
	}
	
	public void cleanElevatorPins(){
		elevators.clear();
	}
	
	public ArrayList<Pin> getElevatorPins(){
		return elevators;
	}
	
	public void addEscalatorPin(Point point){
		escalators.add(new EscalatorPin(context, point));
	}
	
	public void cleanEscalatorsPins(){
		escalators.clear();
	}
	
	public ArrayList<Pin> getEscalatorPins(){
		return escalators;
	}
	
	public void addStairPin(Point point){
		stairs.add(new StairPin(context, point));
	}
	
	public void cleanStairsPins(){
		stairs.clear();
	}
	
	public ArrayList<Pin> getStairPins(){
		return stairs;
	}
	
	public StorePin addStore(Point point){
		return addStore(point, false);
	}
	
	public String storePinToString(){
		String s = new String();
				
		// The result is a header "Registers N" followed by one "name-pin" line per store pin, each
		// ending in CRLF.
		s = s.concat("Registers ").concat(String.valueOf(stores.size())).concat("\r\n");
		
		for(int i=0; i < stores.size(); i++){
			s = s.concat(stores.get(i).getPoint().getStoreName()).concat("-").concat(stores.get(i).toString()).concat("\r\n");
		}
		
		return s;
	}
	
	public StorePin addStore(Point point, boolean main){
		StorePin sp = new StorePin(context, point);
					
		// The duplicate test relies on StorePin's equals; when a match exists, the new pin is
		// still returned but not added, so it is never drawn.
		if(!stores.contains(sp)){
			
			
			stores.add(sp);
		}
		
		return sp;
	}	
	
	public void removeStore(StorePin storePin){
		for(int i=0; i<stores.size(); i++){
			if(stores.get(i).equals(storePin)){
				// Removes the first element equal to the argument; the loop only confirms that one
				// exists first.
				stores.remove(storePin);
				break;
			}
		}		
	}
	
	public ArrayList<Pin> getPrintedGraphics(){		
		// Shallow copy: the returned list can be changed freely, but the pins are the same
		// objects.
		return (ArrayList<Pin>)stores.clone();
	}

	public void setLinkedPath(LinkedList<Point> linkedPath) {
		ArrayList<Rect> temPath = new ArrayList<Rect>();
		
		Point previous=null, current;
		// Example: points A, B, C yield segments A to B and B to C, with the marker at A; a single
		// point yields no segments.
		for (int i = 0; i < linkedPath.size(); i++) {
			current = linkedPath.get(i);
			
			if(previous != null) {
				temPath.add(new Rect(previous.getCoordX(), previous.getCoordY(), current.getCoordX(), current.getCoordY()));
			} else {
				androidPin = new AndroidPin(context, current);
			}
			
			previous = current;
		}
		
		distanceCovered = -1;
		path = temPath;	
	}
	
	/**
	 * Requires setLinkedPath to have created the marker and path. distanceCovered becomes the
	 * segment whose end equals the new point; a point that ends no segment, such as the start,
	 * leaves the previous value.
	 */
	public void moveDroid(Point point) {
		androidPin.setPoint(point);
		for (int i = 0; i < path.size(); i++) {
			Rect r = path.get(i);
			
			if( r.right == point.getCoordX() && r.bottom == point.getCoordY()) {
				distanceCovered = i;
				break;
			}
		}
		
		invalidate();
	}
	
	public void centerTo(int x, int y) {
		// Example: on a 480x800 screen, point (600, 900) scrolls to (360, 500), which places the
		// point mid-screen.
		scrollTo(x - (screenWidth / 2), y - (screenHeight / 2));
	}
	
}
