/*
 * Represents a location on a mall floor, optionally tied to a store, built from a JSON object
 * whose keys are all optional. Both constructors first reset the string fields to empty, so their
 * getters do not start out null. The JSON constructor then fills whichever keys exist through the
 * string setters. Coordinates fall back to 0 on bad input, while ids, type and floor id throw
 * NumberFormatException. The level never comes from the point's JSON; Floor assigns it after
 * construction. Points sort and print by name.
 */
package com.velnolio.fastmall.models;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds Point information.
 */
public class Point implements Comparable<Point> {

    // Specific store information
    protected String storeDescription = "";
    protected String storeName = "";
    protected String storePhone = "";
    protected String storeLogo = "";

    /**
     * Set by the owning Floor, not by initialize; stays 0 until setLevel is called.
     */
    protected int level;
    protected int coordX = 0; // X coordinate of the point in a floor
    protected int coordY = 0; // Y coordinate of the point in a floor
    protected int floorId = 0; // Id of the floor where is located the point
    /**
     * Default type when the JSON has no "point_type".
     */
    protected int pointType = 7; // Type of the point
    protected int pointId = 0; // Id of the point
    protected int storeId = 0; // Id of the store the point refer to

    protected String latitude = ""; // Latitude of the point
    protected String longitude = ""; // Longitude of the point
    protected String pointName = ""; // Name of the point

    /**
     * Creates the point but with no information.
     */
    public Point() {
        this.resetValues();
    }

    /**
     * Creates the point and initializes its attributes.
     * 
     * @param jSon
     * @throws JSONException
     */
    public Point(JSONObject jSon) throws JSONException {
        this.resetValues();
        this.initialize(jSon);
    }

    /**
     * Resets the values of this point
     */
    private void resetValues() {
        // Replaces every string field with an empty string, repeating the field initializers so
        // that a new point starts with no null text.
        this.pointName = new String();
        this.latitude = new String();
        this.longitude = new String();
        this.storeName = new String();
        this.storePhone = new String();
        this.storeDescription = new String();
        this.storeLogo = new String();
    }

    /**
     * Initializes the information of a point from a Json object
     * 
     * @param jSon
     * @throws JSONException
     */
    private void initialize(JSONObject jSon) throws JSONException {

        // Each key is read as a string and converted by the matching setter; absent keys keep the
        // reset or default value.
        if (jSon.has("point_id")) {
            this.setPointId(jSon.getString("point_id"));
        }

        if (jSon.has("point_name")) {
            this.setPointName(jSon.getString("point_name"));
        }

        if (jSon.has("lat")) {
            this.setLatitude(jSon.getString("lat"));
        }

        if (jSon.has("lng")) {
            this.setLongitude(jSon.getString("lng"));
        }

        if (jSon.has("point_type")) {
            this.setPointType(jSon.getString("point_type"));
        }

        if (jSon.has("coord_x")) {
            this.setCoordX(jSon.getString("coord_x"));
        }

        if (jSon.has("coord_y")) {
            this.setCoordY(jSon.getString("coord_y"));
        }

        if (jSon.has("store_id")) {
            this.setStoreId(jSon.getString("store_id"));
        }

        if (jSon.has("store_name")) {
            this.setStoreName(jSon.getString("store_name"));
        }

        if (jSon.has("store_description")) {
            this.setStoreDescription(jSon.getString("store_description"));
        }

        if (jSon.has("store_phone")) {
            this.setStorePhone(jSon.getString("store_phone"));
        }

        if (jSon.has("store_logo")) {
            this.setStoreLogo(jSon.getString("store_logo"));
        }

        // Floor id comes from "f_id", and isInFloor compares against it.
        if (jSon.has("f_id")) {
            this.setFloorId(jSon.getString("f_id"));
        }
    }

    /**
     * Returns if this point is in the floor specified.
     * 
     * @param floorId
     * @return boolean
     */
    public boolean isInFloor(int floorId) {
        return floorId == this.floorId;
    }

    // Getters
    public int getCoordX() {
        return this.coordX;
    }

    public int getCoordY() {
        return this.coordY;
    }

    public int getFloorId() {
        return this.floorId;
    }

    public int getPointId() {
        return this.pointId;
    }

    public String getLatitude() {
        return this.latitude;
    }

    public String getLongitude() {
        return this.longitude;
    }

    public String getPointName() {
        return this.pointName;
    }

    public int getPointType() {
        return this.pointType;
    }

    // Setters
    public void setCoordX(String coordX) {
        // Any parse failure, such as null or "12.5", yields 0 instead of throwing, unlike the id
        // setters.
        try {
            this.coordX = Integer.parseInt(coordX);
        } catch (Exception e) {
            this.coordX = 0;
        }
    }

    /**
     * Same fallback to 0 as setCoordX.
     */
    public void setCoordY(String coordY) {
        try {
            this.coordY = Integer.parseInt(coordY);
        } catch (Exception e) {
            this.coordY = 0;
        }
    }

    public void setFloorId(String floorId) {
        this.floorId = Integer.parseInt(floorId);
    }

    public void setFloorId(int floorId) {
        this.floorId = floorId;
    }

    public void setPointId(String pointId) {
        this.pointId = Integer.parseInt(pointId);
    }

    public void setPointId(int pointId) {
        this.pointId = pointId;
    }

    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(String longitude) {
        this.longitude = longitude;
    }

    public void setPointName(String pointName) {
        this.pointName = pointName;
    }

    public void setPointType(String pointType) {
        this.pointType = Integer.parseInt(pointType);
    }

    public void setPointType(int pointType) {
        this.pointType = pointType;
    }

    public String getStoreDescription() {
        return this.storeDescription;
    }

    public int getStoreId() {
        return this.storeId;
    }

    public String getStoreName() {
        return this.storeName;
    }

    public String getStorePhone() {
        return this.storePhone;
    }

    public void setCoordX(int coordX) {
        this.coordX = coordX;
    }

    public void setCoordY(int coordY) {
        this.coordY = coordY;
    }

    public void setStoreDescription(String storeDescription) {
        this.storeDescription = storeDescription;
    }

    /**
     * Parses first and then delegates to the int overload, so non-numeric text throws
     * NumberFormatException and leaves the stored id unchanged.
     */
    public void setStoreId(String storeId) {
        this.setStoreId(Integer.parseInt(storeId));
    }

    public void setStoreId(int storeId) {
        this.storeId = storeId;
    }

    public void setStoreName(String storeName) {
        this.storeName = storeName;
    }

    public void setStorePhone(String storePhone) {
        this.storePhone = storePhone;
    }

    public String getStoreLogo() {
        return storeLogo;
    }

    public void setStoreLogo(String storeLogo) {
        this.storeLogo = storeLogo;
    }

    public int getLevel() {
        return level;
    }

    /**
     * Example: level 2 yields "Level 2".
     */
    public String getLevelVerbose() {
        return "Level " + this.level;
    }

    /**
     * Returns the same value as getLevel.
     */
    public int getIntLevel() {
        return this.level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public void setLevel(String level) {
        this.level = Integer.parseInt(level);
    }

    @Override
    public int compareTo(Point p) {
        // Alphabetical by point name, case-sensitive through String.compareTo.
        return this.getPointName().compareTo(p.getPointName());
    }

    public String toString() {
        // Example: name "Gate", id 5 and store "Shop" give "Gate ( 5 )  - Shop". There are two
        // spaces before the dash because " ) " and " - " are joined directly.
        return this.getPointName().concat(" ( ").concat(String.valueOf(this.getPointId())).concat(" ) ").concat(" - ").concat(this.getStoreName());
    }
}
