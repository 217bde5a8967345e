/*
 * Ties a store's id, name and floor to a GraphicObject anchored at the fixed point (19, 34), plus
 * an optional info popup. createPopUp copies the graphic's current real and virtual coordinates
 * into a new popup. calculateVirtualCoords keeps graphic and popup in step by passing the visible
 * rectangle to each one that is set.
 */
package com.velnolio.fastmall.views.map;

import android.graphics.Bitmap;
import android.graphics.Rect;

public class GraphicStore {
	
	protected GraphicObject graphic;
	protected PinInfoPopUp popup;
	
	protected int id;
	protected String name;
	
	protected int floorId;
	
	public GraphicStore(int id, String name, Bitmap graphic){
		this.id = id;
		this.name = name;
		this.graphic = new GraphicObject(graphic);
		// This fixed anchor replaces the bottom-centre default worked out from the bitmap size.
		this.graphic.setxPointControl(19);
		this.graphic.setyPointControl(34);
	}

	public GraphicObject getGraphic() {
		return graphic;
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

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public void setGraphic(GraphicObject graphic) {
		this.graphic = graphic;
	}

	public void setId(int id) {
		this.id = id;
	}

	public void setName(String name) {
		this.name = name;
	}

	public PinInfoPopUp getPopup() {
		return popup;
	}

	public void setPopup(PinInfoPopUp popup) {
		this.popup = popup;
	}
	
	public void createPopUp(int type){
		popup = new PinInfoPopUp(this.name, type);
		
		// The values are copied at this moment, so the graphic must be positioned before the popup
		// is created; later moves of the graphic are not passed on.
		popup.getCoordinates().setX(getGraphic().getCoordinates().getX());
		popup.getCoordinates().setY(getGraphic().getCoordinates().getY());
		
		popup.getCoordinates().setVirtualX(getGraphic().getCoordinates().getVirtualX());
		popup.getCoordinates().setVirtualY(getGraphic().getCoordinates().getVirtualY());	
		
		// Uses the anchor in effect now: 34 unless changed, or half the bitmap height for
		// GraphicScope.
		popup.getCoordinates().setVirtualYModifier(getGraphic().getYPointControl());
	}
	
	public void calculateVirtualCoords(Rect src){
		
		if(getGraphic() != null){
			getGraphic().calculateVirtualCoords(src);
		}
		
		if(getPopup() != null){
			getPopup().calculateVirtualCoords(src);
		}
	}
}
