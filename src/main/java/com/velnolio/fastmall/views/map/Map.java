/*
 * Renders a scrollable mall map on a SurfaceView. A background thread repeatedly locks the surface
 * canvas, calls updatePhysics to advance pin animations and the smooth-centering step, then calls
 * onDraw to paint the visible slice of the background bitmap with path segments, icons, scope
 * markers, store pins and the user marker. Touch handling on the UI thread drags the viewport by
 * changing offsetX/offsetY and treats a short, nearly still press as a tap on a store, restroom or
 * scope. Both threads share the offsets and graphic lists, so each frame and each touch event hold
 * the surface holder's lock. setBackground must be called before scrolling or centerTo, since both
 * read the background's size.
 */
package com.velnolio.fastmall.views.map;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.velnolio.fastmall.R;
import com.velnolio.fastmall.models.Point;
import com.velnolio.fastmall.views.MapView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;

public class Map extends SurfaceView implements SurfaceHolder.Callback{

	/**
	 * Render loop: while the run flag is set, each pass locks the canvas, updates, draws and posts
	 * the canvas.
	 */
	public class MapThread extends Thread{
		/**
		 * Cleared by surfaceDestroyed so the loop ends after the frame in progress.
		 */
		private boolean run = false;
		private SurfaceHolder surfaceHolder = null;
		private Map map = null;
		
		public MapThread(SurfaceHolder surfaceHolder, Map map){
			this.surfaceHolder = surfaceHolder;
			this.map = map;
		}
		
		public void setRunning(boolean run){
			this.run = run;
		}
		
		@SuppressLint("WrongCall")
        @Override
		public void run(){
			Canvas canvas;
			
			while(run){
				canvas = null;
				try{
					canvas = this.surfaceHolder.lockCanvas(null);
					// onTouchEvent synchronizes on this same holder, so touches never change
					// offsets or lists mid-frame.
					synchronized(this.surfaceHolder){
						try{
							this.map.updatePhysics();
						}catch(Exception e){}
						this.map.onDraw(canvas);
					}
				}finally{
					// Posts only a canvas that was actually locked; being in finally, it still
					// posts if drawing throws.
					if(canvas != null){
						this.surfaceHolder.unlockCanvasAndPost(canvas);
					}
				}
			}
		}
		
		public SurfaceHolder getSurfaceHolder(){
			return this.surfaceHolder;
		}
	}
	
	/**
	 * Delta of the last applied move step, in pixels.
	 */
	private int scrollOffsetX, scrollOffsetY;
	/**
	 * Touch position of the last applied step; it is reset after each step so the next delta is
	 * relative to it.
	 */
	private int clickedOffsetX, clickedOffsetY;
	/**
	 * Holds the ACTION_DOWN timestamp, compared at ACTION_UP.
	 */
	private long clickedTimeDifference;
	/**
	 * Top-left of the viewport in background-bitmap pixels.
	 */
	private int offsetX, offsetY;
	private int clickedPointId;
	private boolean doScroll;
	/**
	 * True from ACTION_DOWN until a move step is too large or the tap is consumed; decides tap
	 * versus drag.
	 */
	private boolean addGraphic;
	
	/**
	 * A press counts as a tap only if released within this many milliseconds.
	 */
	private static int ADD_GRAPHIC_AFTER_MILLISECONDS = 1000;
	/**
	 * A single move step larger than this many pixels on either axis turns the press into a drag.
	 */
	private static int ADD_GRAPHIC_IF_SCROLL_OFFSET_LOWER_THAN = 10;

	/**
	 * Current (Start) and target (End) map center; updatePhysics steps Start toward End each frame
	 * while they differ.
	 */
	private int realCenterXStart;
	private int realCenterYStart;
	private int realCenterXEnd;
	private int realCenterYEnd;
	
	private MapView context;
	private MapThread mapThread;
	private Bitmap background;
	
	private GraphicObject androidGuy;
	private Bitmap androidGuyBitmap;
	
	private Bitmap restroomBitmap;
	
	private ArrayList<GraphicStore> stores = new ArrayList<GraphicStore>();
	
	private ArrayList<GraphicStore> restrooms = new ArrayList<GraphicStore>();
	private ArrayList<GraphicObject> staticGraphics = new ArrayList<GraphicObject>();
	
	/**
	 * Replaced wholesale by showNearScopes results; null until scope mode is first enabled.
	 */
	ArrayList<GraphicScope> scopeList;
	
	private boolean showGraphicalElements = false;
	
	/**
	 * Path segments and store pins are drawn only for this floor; restrooms and scopes are drawn
	 * regardless of floor.
	 */
	private int renderingFloor = 0;
	private boolean scopeModeEnabled = false;

	ArrayList<GraphicPath> path;
	
	public Map(Context context){
		super(context);
		
		doScroll = false;
		addGraphic = false;
		realCenterXStart = 0;
		realCenterYStart = 0;
		realCenterXEnd = 0;
		realCenterYEnd = 0;
		
		// The context must be a MapView, or this cast throws ClassCastException.
		this.context = (MapView)context;

		(getHolder()).addCallback(this);
		
		this.mapThread = new MapThread(getHolder(), this);
		setFocusable(true);
		
		this.scrollOffsetX = this.scrollOffsetY = 0;
		this.clickedOffsetX = this.clickedOffsetY = 0;
		this.offsetX = this.offsetY = 0;
		this.staticGraphics = new ArrayList<GraphicObject>();
		
		BitmapFactory.Options options = new BitmapFactory.Options();
		// Decodes the marker at half width and height.
		options.inSampleSize = 2;
		androidGuyBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.android_size_72, options);
		restroomBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.restroom);
	}
	
	public int getOffsetX() {
		return this.offsetX;
	}

	public int getOffsetY() {
		return this.offsetY;
	}
	
	/**
	 * Requires a marker set by setAndroidGuy. updatePhysics moves the marker with the center, so
	 * this becomes true once centering reaches the point.
	 */
	public boolean isAndroidGuyInPosition(int x, int y){
		return (androidGuy.getCoordinates().getX() == x && androidGuy.getCoordinates().getY() == y);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event){
		// Same lock as the render thread.
		synchronized(this.mapThread.getSurfaceHolder()){
			int clickedX = (int )event.getX();
			int clickedY = (int )event.getY();
			
			if(event.getAction() == MotionEvent.ACTION_DOWN){
				this.doScroll = true;
				this.clickedOffsetX = clickedX;
				this.clickedOffsetY = clickedY;
				this.addGraphic = true;
				
				this.clickedTimeDifference = System.currentTimeMillis();
			}else if(event.getAction() == MotionEvent.ACTION_MOVE){
				if(this.doScroll){
					// Example: down at x=100, move to x=130 gives a delta of 30; offsetX drops by
					// 30 so the content follows the finger, and clickedOffsetX becomes 130.
					int tempScrollOffsetX = clickedX-clickedOffsetX;
					int tempScrollOffsetY = clickedY-clickedOffsetY;
					
					// The step is applied when either delta differs from the previous step's.
					if(tempScrollOffsetX != this.scrollOffsetX || tempScrollOffsetY != this.scrollOffsetY){
						// Compares against the previous step's delta, not the total distance: a
						// previous delta of 0 and a new one of 15 clears addGraphic.
						if(Math.abs(this.scrollOffsetX-tempScrollOffsetX) > ADD_GRAPHIC_IF_SCROLL_OFFSET_LOWER_THAN || Math.abs(this.scrollOffsetY-tempScrollOffsetY) > ADD_GRAPHIC_IF_SCROLL_OFFSET_LOWER_THAN){
							this.addGraphic = false;
						}
						this.scrollOffsetX = tempScrollOffsetX;
						this.scrollOffsetY = tempScrollOffsetY;
						this.offsetX += this.scrollOffsetX*-1;
						this.offsetY += this.scrollOffsetY*-1;
						
						// Example: a 2000-px-wide background in an 800-px view keeps offsetX
						// within 0..1200.
						if(this.offsetX < 0){
							this.offsetX = 0;
						}
						if(this.offsetY < 0){
							this.offsetY = 0;
						}
						if(this.offsetX+getWidth() > this.background.getWidth()){
							this.offsetX = this.background.getWidth()-getWidth();
						}
						if(this.offsetY+getHeight() > this.background.getHeight()){
							this.offsetY = this.background.getHeight()-getHeight();
						}
						
						this.clickedOffsetX = clickedX;
						this.clickedOffsetY = clickedY;
					
						// Scope markers are re-queried around the map point under the screen
						// center.
						int x = this.offsetX+(getWidth() / 2);
						int y = this.offsetY+(getHeight() / 2);
						
						if(this.scopeModeEnabled){
							try{
								synchronized(this.scopeList){
									this.scopeList = this.context.showNearScopes(x, y, getMaxiumDistanceForScopeMode());
								}
							}catch(Exception ex){
								ex.printStackTrace();
							}
						}
					}
				}
			}else if(event.getAction() == MotionEvent.ACTION_UP){
				this.doScroll = false;
				
				// A tap is a press not turned into a drag and released within
				// ADD_GRAPHIC_AFTER_MILLISECONDS.
				if(this.addGraphic && System.currentTimeMillis()-this.clickedTimeDifference < ADD_GRAPHIC_AFTER_MILLISECONDS){
					if(this.scopeModeEnabled){
						// The first scope containing the tap becomes the single store pin on the
						// current floor; scope mode is then switched off and the method returns at
						// once.
						Iterator<GraphicScope> scopeIterator = this.scopeList.iterator();
						
						GraphicScope scope;
						
						while(scopeIterator.hasNext()){
							scope = scopeIterator.next();
							
							if(scope.getGraphic().clicked(clickedX, clickedY)){
								GraphicStore store = new GraphicStore(scope.getId(), scope.getName(), this.context.getBitmap(MapView.BITMAP_STORE));
								store.setFloorId(this.renderingFloor);
								store.getGraphic().getCoordinates().setVirtualX(scope.getGraphic().getCoordinates().getVirtualX());
								// Virtual Y is zeroed before moveToVirtual gets the scope's
								// virtual position, the same sequence addStoresForTakeMeThere
								// uses.
								store.getGraphic().getCoordinates().setVirtualY(0);
								store.getGraphic().getCoordinates().setX(scope.getGraphic().getCoordinates().getX());
								store.getGraphic().getCoordinates().setY(scope.getGraphic().getCoordinates().getY());
								store.getGraphic().moveToVirtual(scope.getGraphic().getCoordinates().getVirtualX(), scope.getGraphic().getCoordinates().getVirtualY());
								
								store.createPopUp(PinInfoPopUp.TYPE_SHADOWED_MEDIUM);
								
								try{
									this.setScopeMode(false);
								}catch(Exception ex){
									ex.printStackTrace();
								}
								
								this.addGraphic = false;
								
								synchronized(stores){
									stores.clear();
									stores.add(store);
								}

								return true;
							}
						}
					}else{
						// No early exit: when several stores or restrooms overlap the tap, each
						// opens the menu and the last hit's id is kept.
						Iterator<GraphicStore> iterator = stores.iterator();
						GraphicStore store;
						
						while(iterator.hasNext()){
							store = iterator.next();
							
							if(store.getGraphic().clicked(clickedX, clickedY)){
								this.clickedPointId = store.getId();
								
								this.context.openOptionMenuOnDemand(MapView.OPTION_MENU_TYPE_STORE_SELECTED);
								this.addGraphic = false;
							}
						}
						
						iterator = restrooms.iterator();
						
						while(iterator.hasNext()){
							GraphicStore restroom = iterator.next();
							
							if(restroom.getGraphic().clicked(clickedX, clickedY)){
								this.clickedPointId = restroom.getId();
								
								this.context.openOptionMenuOnDemand(MapView.OPTION_MENU_TYPE_STORE_SELECTED);
								this.addGraphic = false;
							}
						}
					}
				}
			}
			
			return true;
		}
	}

	/**
	 * Replaces all pins with this store. With forceMovement, only the centering target is set, so
	 * updatePhysics pans there over later frames.
	 */
	public void addStoreFromSearch(GraphicStore store, boolean forceMovement) {
		store.createPopUp(PinInfoPopUp.TYPE_SHADOWED_MEDIUM);
		
		synchronized(stores){
			this.stores.clear();
			this.stores.add(store);
		}

		if(forceMovement){
			this.centerWithMovement(store.getGraphic().getCoordinates().getX(), store.getGraphic().getCoordinates().getY());
		}
		
		// Later menu actions read this id through getClickedPointId.
		this.clickedPointId = store.getId();
	}
	
	public void addStoresForTakeMeThere(LinkedList<Point> list){
		this.stores.clear();
		
		for(Point p : list){
			// The id passed here is overwritten on the next line with the point's id.
			GraphicStore store = new GraphicStore(1, p.getStoreName(), this.context.getBitmap(MapView.BITMAP_STORE));
			
			store.setId(p.getPointId());
			store.setFloorId(p.getFloorId());
			
			store.getGraphic().getCoordinates().setX(p.getCoordX());
			store.getGraphic().getCoordinates().setY(p.getCoordY());
			
			// Computes the virtual coordinates against the current viewport before the pin is
			// moved.
			store.calculateVirtualCoords(new Rect(this.offsetX, this.offsetY, this.offsetX+getWidth(), this.offsetY+getHeight()));
			
			int virtualY = store.getGraphic().getCoordinates().getVirtualY();
			store.getGraphic().getCoordinates().setVirtualY(0);
			store.getGraphic().moveToVirtual(store.getGraphic().getCoordinates().getVirtualX(), virtualY);
			store.createPopUp(PinInfoPopUp.TYPE_SHADOWED_MEDIUM);
			
			synchronized(stores){
				this.stores.add(store);
			}
		}
	}
	
	/**
	 * Draw order sets the layering: background, path, static graphics, restrooms, scopes, stores
	 * with popups, then the user marker on top. The src viewport in bitmap coordinates maps 1:1
	 * onto the view. Nothing is drawn until a background is set.
	 */
	@Override
	public void onDraw(Canvas canvas){
		if(this.background == null){
			return;
		}
		
		Rect src = new Rect(this.offsetX, this.offsetY, this.offsetX+getWidth(), this.offsetY+getHeight());
		Rect dst = new Rect(0,0,getWidth(),getHeight());
		canvas.drawBitmap(this.background, src, dst, null);
		
		GraphicPath graphicPath;
		
		if(this.path != null){
			for(int i=0; i<this.path.size(); i++){
				graphicPath = path.get(i);
				
				if(graphicPath.getFloorId() == this.renderingFloor){
					graphicPath.calculateVirtualRect(src);
					graphicPath.draw(canvas);
				}
			}
		}
		
		if(this.staticGraphics != null){
			// Static graphics are shown only after setShowGraphicalElements(true).
			if(this.showGraphicalElements){
				for(GraphicObject graphic : this.staticGraphics){
					if(graphic.inBounds(src)){
						graphic.calculateVirtualCoords(src);
						
						Bitmap bitmap = graphic.getBitmap();
						GraphicObject.Coordinates coords = graphic.getCoordinates();
						
						canvas.drawBitmap(bitmap, coords.getRenderX(), coords.getRenderY(), null);
					}
				}
			}
		}
		
		if(!this.restrooms.isEmpty()){
			for(GraphicStore restroom : this.restrooms){
				if(restroom.getGraphic().inBounds(src)){
					restroom.getGraphic().calculateVirtualCoords(src);
					
					Bitmap bitmap = restroom.getGraphic().getBitmap();
					GraphicObject.Coordinates coords = restroom.getGraphic().getCoordinates();
					
					canvas.drawBitmap(bitmap, coords.getRenderX(), coords.getRenderY(), null);
				}
			}
		}
		
		if(this.scopeList != null && !this.scopeList.isEmpty()){
			synchronized(this.scopeList){
				for(GraphicScope scope : this.scopeList){
					if(scope.getGraphic().inBounds(src)){
						scope.getGraphic().calculateVirtualCoords(src);
						scope.getPopup().calculateVirtualCoords(src);
						
						Bitmap bitmap = scope.getGraphic().getBitmap();
						GraphicObject.Coordinates coords = scope.getGraphic().getCoordinates();
						
						canvas.drawBitmap(bitmap, coords.getRenderX(), coords.getRenderY(), null);
						scope.getPopup().draw(canvas);
					}
				}
			}
		}
		
		synchronized(this.stores){
			for(GraphicStore store : this.stores){
				if(store.getGraphic().inBounds(src) && store.getFloorId() == this.renderingFloor){
					store.calculateVirtualCoords(src);
					
					canvas.drawBitmap(store.getGraphic().getBitmap(), store.getGraphic().getCoordinates().getRenderX(), store.getGraphic().getCoordinates().getRenderY(), null);
					
					// A pin's popup is drawn only once the pin no longer needs animation.
					if(!store.getGraphic().isRequireAnimation()){
						this.context.drawPopup(store.getName(), store.getGraphic().getCoordinates().getVirtualX(), store.getGraphic().getCoordinates().getVirtualY());
						
						store.getPopup().draw(canvas);
					}
				}
			}
		}
		if(this.androidGuy != null){
			this.androidGuy.calculateVirtualCoords(src);

			GraphicObject.Coordinates co = this.androidGuy.getCoordinates();
			
			canvas.drawBitmap(this.androidGuyBitmap, co.getRenderX(), co.getRenderY(), null);
		}
	}

	/**
	 * Half the larger view dimension; a 1080x1920 view gives 960.
	 */
	private int getMaxiumDistanceForScopeMode(){
		return getWidth() > getHeight() ? getWidth()/2 : getHeight()/2;
	}
	
	/**
	 * Sets only the target; the start stays where centerTo last put it.
	 */
	public void centerWithMovement(int x, int y) {
		this.realCenterXEnd = x;
		this.realCenterYEnd = y;
	}

	/**
	 * Example: view 800 wide and bitmap 2000 wide; x=1000 gives offset 600, and x=1900 gives 1500,
	 * clamped to 1200. The requested point is recorded as the current center even when clamping
	 * shifted the view.
	 */
	public void centerTo(int x, int y){
		int screenWidth = getWidth();
		int screenHeight = getHeight();
		int bitmapWidth = this.background.getWidth();
		int bitmapHeight = this.background.getHeight();
		
		int tempOffsetX = x-(screenWidth/2);
		int tempOffsetY = y-(screenHeight/2);
		
		if(tempOffsetX+screenWidth > bitmapWidth){
			tempOffsetX = bitmapWidth-screenWidth;
		}
		if(tempOffsetY+screenHeight > bitmapHeight){
			tempOffsetY = bitmapHeight-screenHeight;
		}
		
		if(tempOffsetY < 0){
			tempOffsetY = 0;
		}
		
		if(tempOffsetX < 0){
			tempOffsetX = 0;
		}
		
		this.offsetX = tempOffsetX;
		this.offsetY = tempOffsetY;
		
		this.realCenterXStart = x;
		this.realCenterYStart = y;
	}
	
	public void setShowGraphicalElements(boolean value){
		this.showGraphicalElements = value;
	}

	public void setRenderingFloor(int floorId){
		this.renderingFloor = floorId;
	}
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// A Thread can be started only once, so a new one replaces a thread that ended in
		// surfaceDestroyed.
		if(this.mapThread.getState() == Thread.State.TERMINATED){
			this.mapThread = new MapThread(getHolder(), this);
		}
		
		this.mapThread.setRunning(true);
		this.mapThread.start();
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// Clears the run flag and joins, retrying on interrupt, so no frame is drawn after the
		// surface is gone.
		boolean retry = true;
		this.mapThread.setRunning(false);
		
		while(retry){
			try{
				this.mapThread.join();
				retry = false;
			}catch(InterruptedException e){
				//Do nothing
			}
		}
	}
	
	/**
	 * Runs once per frame under the holder lock, before onDraw.
	 */
	public void updatePhysics() throws Exception{
		synchronized(this.stores){
			for(GraphicStore store : this.stores){
				if(store.getGraphic().isRequireAnimation()){
					store.getGraphic().animate();
				}
			}
		}
		
		if(this.realCenterXStart != this.realCenterXEnd || this.realCenterYStart != this.realCenterYEnd){
			// Pixels per frame along the axis with the larger distance.
			int normalSpeed = 10;
			int xSpeed = normalSpeed;
			int ySpeed = normalSpeed;
			
			int xDiff = Math.abs(this.realCenterXEnd-this.realCenterXStart);
			int yDiff = Math.abs(this.realCenterYEnd-this.realCenterYStart);

			// Scale the speed on the shorter axis so both axes arrive together
			if(xDiff != yDiff){
				if(xDiff > yDiff){
					// Example: xDiff=200, yDiff=50 gives yPercent=25 and ySpeed=2 after integer
					// truncation. The divisor is the larger difference, and xDiff != yDiff here,
					// so it is never zero.
					int yPercent = yDiff*100/xDiff;
					ySpeed = yPercent*normalSpeed/100;
				}else{
					int xPercent = xDiff*100/yDiff;
					xSpeed = xPercent*normalSpeed/100;
				}
			}
			
			int moveToX = this.realCenterXStart;
			
			if((this.realCenterXStart - this.realCenterXEnd) == 0){
				//don't move
			}else if((this.realCenterXEnd - this.realCenterXStart) > 0){
				//in the right direction
				moveToX = this.realCenterXStart + xSpeed;
				
				// Clamps so the step never overshoots: start 995, end 1000 gives 1005, clamped to
				// 1000.
				if(moveToX > this.realCenterXEnd){
					moveToX = this.realCenterXEnd;
				}
			}else{
				//in the left direction
				moveToX = this.realCenterXStart - xSpeed;
				
				if(moveToX < this.realCenterXEnd){
					moveToX = this.realCenterXEnd;
				}
			}
			
			int moveToY = this.realCenterYStart;
			
			if((this.realCenterYStart - this.realCenterYEnd) == 0){
				//don't move
			}else if((this.realCenterYEnd - this.realCenterYStart) > 0){
				//in the bottom direction
				moveToY = this.realCenterYStart + ySpeed;
				
				if(moveToY > this.realCenterYEnd){
					moveToY = this.realCenterYEnd;
				}
			}else{
				//in the top direction
				moveToY = this.realCenterYStart - ySpeed;
				
				if(moveToY < this.realCenterYEnd){
					moveToY = this.realCenterYEnd;
				}
			}

			// centerTo records moveTo as the new start, which makes the loop converge; a ySpeed
			// truncated to 0 leaves Y still until X arrives, after which Y moves at full speed.
			this.centerTo(moveToX, moveToY);
			
			// The user marker follows the moving center.
			if(this.androidGuy != null){
				this.androidGuy.getCoordinates().setX(moveToX);
				this.androidGuy.getCoordinates().setY(moveToY);
			}
			
			if(this.scopeModeEnabled){
				synchronized(this.scopeList){
					this.scopeList = this.context.showNearScopes(moveToX, moveToY, getMaxiumDistanceForScopeMode());
				}
			}
		}
	}

	public ArrayList<GraphicObject> getGraphics() {
		return this.staticGraphics;
	}

	public void setBackground(Bitmap background) {
		this.background = background;
	}
	
	public ArrayList<GraphicPath> getPath(){
		return this.path;
	}

	/**
	 * Pairs consecutive points into segments tagged with the later point's floor: n points give
	 * n-1 segments, and zero or one point gives none. The list is built fully before being
	 * assigned, so onDraw never sees it partly built.
	 */
	public void setLinkedPath(LinkedList<Point> linkedPath) {
		ArrayList<GraphicPath> temPath = new ArrayList<GraphicPath>();
		Point previous = null;
		Point current = null;
		
		for(int i=0; i<linkedPath.size(); i++){
			current = linkedPath.get(i);
			
			if(previous != null){
				temPath.add(new GraphicPath(new Rect(previous.getCoordX(),
						previous.getCoordY(), current.getCoordX(), current.getCoordY()), current.getFloorId()));
			}

			previous = current;			
		}
		
		this.path = temPath;
	}

	/**
	 * Also sets the centering target to the marker, so the view pans there.
	 */
	public void setAndroidGuy(int x, int y){
		this.androidGuy = new GraphicObject(this.androidGuyBitmap);
		
		this.androidGuy.getCoordinates().setX(x);
		this.androidGuy.getCoordinates().setY(y);
		
		this.centerWithMovement(x, y);
	}
	
	public void removeAndroidGuy(){
		this.androidGuy = null;
	}

	/**
	 * Virtual positions are left for onDraw to compute.
	 */
	public void setRestrooms(ArrayList<Point> points) {
		this.restrooms.clear();
		
		for(Point point : points){
			GraphicStore store = new GraphicStore(point.getPointId(), point.getStoreName(), this.restroomBitmap);
			store.setFloorId(point.getFloorId());
			store.getGraphic().getCoordinates().setX(point.getCoordX());
			store.getGraphic().getCoordinates().setY(point.getCoordY());
			
			this.restrooms.add(store);
		}
	}
	
	/**
	 * The map point under the screen center, as in getRealX and getRealY.
	 */
	private int[] getRealCenter(){
		return new int[]{(getWidth()/2)+this.offsetX, (getHeight()/2)+this.offsetY};
	}
	
	/**
	 * Enabling queries scopes around the current center, clears store pins and asks the context to
	 * remove take-me-there elements and the help widget. Disabling empties the scope list but
	 * keeps the list object. Exceptions from the context propagate to the caller.
	 */
	public void setScopeMode(boolean enabled) throws Exception{
		this.scopeModeEnabled = enabled;
		
		if(enabled == true){
			int[] coords = getRealCenter();
			
			if(this.scopeList == null){
				this.scopeList = this.context.showNearScopes(coords[0], coords[1], getMaxiumDistanceForScopeMode());
			}else{
				synchronized(this.scopeList){
					this.scopeList = this.context.showNearScopes(coords[0], coords[1], getMaxiumDistanceForScopeMode());
				}
			}
			
			this.stores.clear();
			this.context.removeTakeMeThereElements();
			
			this.context.removeHelpWidget();
		}else{
			if(this.scopeList != null){
				synchronized(this.scopeList){
					this.scopeList.clear();
				}
			}
		}
	}
	
	public boolean isScopeModeEnabled(){
		return this.scopeModeEnabled;
	}
	
	public int getRealX(){
		return this.offsetX+(getWidth()/2);
	}
	
	public int getRealY(){
		return this.offsetY+(getHeight()/2);
	}

	public int getClickedPointId() {
		return this.clickedPointId;
	}
}
