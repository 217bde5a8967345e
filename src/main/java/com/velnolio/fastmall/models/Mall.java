/*
 * Builds a mall from JSON. Optional scalar fields are copied only when present, and each "floors"
 * entry becomes a Floor, which in turn parses its points. Each "point_x_point" entry becomes a
 * PointByPoint link stamped with this mall's id. Missing keys leave fields at their defaults: null
 * strings and zero ints. The no-argument constructor skips initialize, so floors and
 * pointsByPoints stay null until their setters are called.
 */
package com.velnolio.fastmall.models;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds mall information.
 */
public class Mall implements Comparable<Mall> {
	private int id;
	private String name;
	private String description;
	private String lat;
	private String lng;
	private String zip;
	private String hour;
	private String address;

	private int hasMap;
	private ArrayList<Floor> floors;
	private ArrayList<PointByPoint> pointsByPoints;

	/**
	 * Creates a new mall.
	 */
	public Mall() {
	}

	/**
	 * Constructor receives information in Json format.
	 * 
	 * @param jSon
	 * @throws JSONException
	 */
	public Mall(JSONObject jSon) throws JSONException {
		this.initialize(jSon);
	}

	/**
	 * Initializes mall attributes from Json information.
	 * 
	 * @param jSon
	 * @throws JSONException
	 */
	private void initialize(JSONObject jSon) throws JSONException {

		// Id must be parsed before the point_x_point loop below, because each link copies getId().
		// It comes in as a string and a non-numeric value throws NumberFormatException.
		if (jSon.has("id"))
			this.setId(Integer.parseInt(jSon.getString("id")));

		if (jSon.has("name"))
			this.setName(jSon.getString("name"));

		if (jSon.has("description"))
			this.setDescription(jSon.getString("description"));

		if (jSon.has("address"))
			this.setAddress(jSon.getString("address"));

		if (jSon.has("zip"))
			this.setZip(jSon.getString("zip"));

		if (jSon.has("hour"))
			this.setHour(jSon.getString("hour"));

		if (jSon.has("lat"))
			this.setLat(jSon.getString("lat"));

		if (jSon.has("lng"))
			this.setLng(jSon.getString("lng"));

		// Stored as an int flag; hasMap() treats only 1 as true.
		if (jSon.has("hasMap"))
			this.setHasMap(Integer.parseInt(jSon.getString("hasMap")));

		// Always replaced with a fresh list, so a mall built from JSON has non-null floors, which
		// is empty when "floors" is absent.
		this.floors = new ArrayList<Floor>();
		if (jSon.has("floors")) {
			JSONArray jsonArray = jSon.getJSONArray("floors");
			for (int i = 0; i < jsonArray.length(); i++) {
				this.floors.add(new Floor((JSONObject) jsonArray.get(i)));
			}
		}

		this.pointsByPoints = new ArrayList<PointByPoint>();
		if (jSon.has("point_x_point")) {
			JSONArray jArray = jSon.getJSONArray("point_x_point");
			PointByPoint pByP;
			for (int i = 0; i < jArray.length(); i++) {
				pByP = new PointByPoint((JSONObject) jArray.get(i));
				// Overrides any mall_id the link read from its own JSON, so links always carry the
				// owning mall's id, or 0 if "id" was missing.
				pByP.setMallId(this.getId());
				this.pointsByPoints.add(pByP);
			}
		}
	}

	// Setters

	public void setAddress(String address) {
		// Strips carriage returns only, e.g. "Main St\r\nSuite 4" becomes "Main St\nSuite 4".
		this.address = address.replace("\r", "");
	}

	public void setDescription(String description) {
		// Same carriage-return stripping as setAddress.
		this.description = description.replace("\r", "");
	}

	public void setFloors(ArrayList<Floor> floors) {
		this.floors = floors;
	}

	public void setHour(String hour) {
		this.hour = hour;
	}

	public void setId(int id) {
		this.id = id;
	}

	public void setLat(String lat) {
		this.lat = lat;
	}

	public void setLng(String lng) {
		this.lng = lng;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setZip(String zip) {
		this.zip = zip;
	}

	// Getters
	public String getAddress() {
		return this.address;
	}

	public String getDescription() {
		return this.description;
	}

	public ArrayList<Floor> getFloors() {
		return this.floors;
	}

	public String getHour() {
		return this.hour;
	}

	public int getId() {
		return this.id;
	}

	public String getLat() {
		return this.lat;
	}

	public String getLng() {
		return this.lng;
	}

	public String getName() {
		return this.name;
	}

	public String getZip() {
		return this.zip;
	}

	public int getHasMap() {
		return hasMap;
	}

	public void setHasMap(int hasMap) {
		this.hasMap = hasMap;
	}

	/**
	 * True only for the value 1; 0, 2 or any other value means no map.
	 */
	public boolean hasMap() {
		return this.hasMap == 1;
	}

	@Override
	public int compareTo(Mall mall) {
		return getName().compareTo(mall.getName());
	}

	public ArrayList<PointByPoint> getPointsByPoints() {
		return pointsByPoints;
	}

	public void setPointsByPoints(ArrayList<PointByPoint> pointsByPoints) {
		this.pointsByPoints = pointsByPoints;
	}
}
