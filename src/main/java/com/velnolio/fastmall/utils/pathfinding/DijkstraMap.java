/*
 * Builds a walking graph of a mall from the local database and answers shortest-path queries over
 * it. The constructor loads every point on every floor of the mall into a map keyed by id. It then
 * turns each point_x_point row into a pair of directed edges, weighted by Edge, and the edge list
 * seeds a DijkstraAlgorithm. The public methods translate point ids into Point objects and
 * delegate to that algorithm.
 */
package com.velnolio.fastmall.utils.pathfinding;

import com.velnolio.fastmall.database.DatabaseManager;
import com.velnolio.fastmall.database.SmartCursor;
import com.velnolio.fastmall.models.Point;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;

public class DijkstraMap {

    /**
     * Only points named by at least one connection are added here, so a point without connections
     * is never found by getNodeById.
     */
    private ArrayList<Point> nodes;
    private ArrayList<Edge> edges;
    private DijkstraAlgorithm algorithm;

    public DijkstraMap(int mallId) throws Exception{
        nodes = new ArrayList();
        edges = new ArrayList();

        // Keyed by point id, so a repeated id keeps the last row read.
        HashMap<Integer, Point> points = new HashMap();

        String query = "SELECT id, level FROM floors WHERE mall_id = " + mallId;

        SmartCursor c = DatabaseManager.getInstance().rawQuery(query);
        if(c.moveToFirst()){
            do{
                int floorId = c.getIntFromString(0);
                // The floor's level text is copied onto every point of that floor.
                String level = c.getString(1);

                query = "SELECT point_id, point_name, point_type, coord_x, coord_y, floor_id FROM points WHERE floor_id = " + floorId;
                SmartCursor pointCursor = DatabaseManager.getInstance().rawQuery(query);
                if (pointCursor.moveToFirst()){
                    do{
                        Point p = new Point();
                        p.setPointId(pointCursor.getIntFromString(0));
                        p.setPointName(pointCursor.getString(1));
                        p.setPointType(pointCursor.getIntFromString(2));
                        p.setCoordX(pointCursor.getIntFromString(3));
                        p.setCoordY(pointCursor.getIntFromString(4));
                        p.setLevel(level);
                        p.setFloorId(pointCursor.getIntFromString(5));
                        points.put(p.getPointId(), p);
                    }while(pointCursor.moveToNext());
                }
                pointCursor.close();
            }while(c.moveToNext());
        }
        c.close();

        // Reads only the connections tagged with this mall; the point map already holds only
        // points on this mall's floors.
        query = "SELECT pa_id, pb_id FROM point_x_point WHERE mall_id = " + mallId;
        query = query.replace("[mall_id]", String.valueOf(mallId));

        c = DatabaseManager.getInstance().rawQuery(query);

        if(c.moveToFirst()){
            do{
                Point a = points.get(c.getIntFromString(0));
                Point b = points.get(c.getIntFromString(1));

                // A connection naming a point that was not loaded for this mall is skipped.
                if(a != null && b != null){
                    this.nodes.add(a);
                    this.nodes.add(b);
                    // Both directions are added, so every connection is walkable both ways; the
                    // ids take the form "A_TO_B" and "B_TO_A" from the point names.
                    this.addLane(a.getPointName() + "_TO_" + b.getPointName(), a, b);
                    this.addLane(b.getPointName() + "_TO_" + a.getPointName(), b, a);
                }
            }while(c.moveToNext());
        }
        c.close();
        // The algorithm sees only the edges gathered above, so a mall with no connections gives it
        // an empty edge list.
        this.algorithm = new DijkstraAlgorithm(this.edges);
    }

    /**
     * Passes the Point for the start id; an unknown id passes an empty Point instead.
     */
    public void execute(int starterNode){
        this.algorithm.execute(this.getNodeById(starterNode));
    }

    /**
     * Converts both ids to Points the same way and passes chosenPath through unchanged.
     */
    public LinkedList<Point> execute(int starterNode, int endNode, int chosenPath) {
        return this.algorithm.execute(this.getNodeById(starterNode), this.getNodeById(endNode), chosenPath);
    }

    public LinkedList<Point> getPath(int endNode){
        return this.algorithm.getPath(this.getNodeById(endNode));
    }


    private void addLane(String laneId, Point vertexFrom, Point vertexTo) {
        Edge lane = new Edge(laneId, vertexFrom, vertexTo);
        this.edges.add(lane);
    }

    // Returns an empty Point when no node has the given id
    private Point getNodeById(int id){
        // Linear scan that returns the first point whose id matches.
        for(Point point : this.nodes){
            if(point.getPointId() == id){
                return point;
            }
        }
        return new Point();
    }
}
