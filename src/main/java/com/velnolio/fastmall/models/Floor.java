/*
 * Builds one floor of a mall from a JSON object. It parses the numeric id and level, keeps the map
 * file name, and turns each entry of the optional "points" array into a Point. Every parsed Point
 * receives this floor's level, so points know their level even though it is not in their own JSON.
 * getStore then searches that list by store id.
 */
package com.velnolio.fastmall.models;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds floor information.
 */
public class Floor {

    private int id; // Floor id
    private int level; // Floor level
    private String map; // File name of the floor for this level

    private ArrayList<Point> points; // List of points in this floor

    /**
     * Constructor receives floor information in JSon format.
     * 
     * @param jSon
     * @throws JSONException
     */
    public Floor(JSONObject jSon) throws JSONException {

        // Id arrives as a string, so a non-numeric value throws NumberFormatException and a
        // missing key throws JSONException.
        this.id = Integer.parseInt(jSon.getString("id"));
        this.setLevel(jSon.getString("level"));
        this.map = jSon.getString("map");

        // Always created, so getPoints is non-null after this constructor even when "points" is
        // absent.
        this.points = new ArrayList<Point>();

        if (jSon.has("points")) {

            JSONArray jsonArray = jSon.getJSONArray("points");
            Point p;

            for (int i = 0; i < jsonArray.length(); i++) {
                p = new Point((JSONObject) jsonArray.get(i));
                // Must come after setLevel above, because it copies the level that was already
                // parsed.
                p.setLevel(this.level);
                this.points.add(p);
            }
        }
    }

    /**
     * Finds a store in the floor by its id.
     * 
     * @param storeId
     *            - store id
     * @return Point of the store if found; otherwise null.
     */
    public Point getStore(int storeId) {

        Point store = null;

        // Linear search that returns the first point whose store id matches. Points lacking
        // "store_id" keep store id 0, so getStore(0) matches the first of them.
        Iterator<Point> it = this.getPoints().iterator();

        while (it.hasNext()) {

            store = it.next();

            if (store.getStoreId() == storeId) {
                return store;
            }
        }

        return null;
    }

    // Setters
    public void setId(int id) {
        this.id = id;
    }

    public void setLevel(String level) {
        this.level = Integer.parseInt(level);
    }

    public void setMap(String map) {
        this.map = map;
    }

    public void setPoints(ArrayList<Point> points) {
        this.points = points;
    }

    // Getters
    public int getId() {
        return this.id;
    }

    public int getLevel() {
        return this.level;
    }

    public String getMap() {
        return this.map;
    }

    /**
     * Returns the live list, not a copy, so changes made by callers affect this floor.
     */
    public ArrayList<Point> getPoints() {
        return this.points;
    }
}
