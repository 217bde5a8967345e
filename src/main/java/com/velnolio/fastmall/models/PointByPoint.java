/*
 * Holds one weighted, typed link between two point ids of a mall, parsed from JSON. "pa_id",
 * "pb_id", "weight" and "type_id" are required and throw JSONException when missing. "mall_id" is
 * optional, and Mall overwrites it with its own id anyway.
 */
package com.velnolio.fastmall.models;

import org.json.JSONException;
import org.json.JSONObject;

public class PointByPoint {

	private int	pointA;
	private int	pointB;
	private int	type;
	private int	weight;
	private int mallId;
	
	public PointByPoint(JSONObject jSon) throws JSONException{
		
		this.pointA = Integer.parseInt(jSon.getString("pa_id"));
		this.pointB = Integer.parseInt(jSon.getString("pb_id"));
		// Parsed as a float and then cast, which truncates toward zero, e.g. "2.7" becomes 2 and
		// "-1.5" becomes -1.
		this.weight = (int) Float.parseFloat(jSon.getString("weight"));
		this.type = Integer.parseInt(jSon.getString("type_id"));
		if (jSon.has("mall_id"))
			this.mallId = Integer.parseInt(jSon.getString("mall_id"));
	}
	
	
	public int getPointA() {
		return this.pointA;
	}
	public int getPointB() {
		return pointB;
	}
	public int getType() {
		return type;
	}
	public int getWeight() {
		return weight;
	}
	public int getMallId() {
		return mallId;
	}
	public void setMallId(int mallId) {
		this.mallId = mallId;
	}
	public void setPointA(int pointA) {
		this.pointA = pointA;
	}
	public void setPointB(int pointB) {
		this.pointB = pointB;
	}
	public void setType(int type) {
		this.type = type;
	}
	public void setWeight(int weight) {
		this.weight = weight;
	}
	
	
	
}
