/*
 * Immutable directed connection between two points, weighted by the straight-line distance between
 * their coordinates so a shortest-path search can compare routes.
 */
package com.velnolio.fastmall.utils.pathfinding;

import com.velnolio.fastmall.models.Point;

public class Edge  {
    private String id;
    private Point source;
    private Point destination;
    private int weight;

    /**
     * Weight example: (0,0) to (3,4) gives 5, while (0,0) to (1,1) gives the square root of 2,
     * about 1.41, truncated to 1; identical coordinates give 0.
     */
    public Edge(String id, Point source, Point destination) {
        this.id = id;
        this.source = source;
        this.destination = destination;

            // Euclidean distance between the two points
            this.weight =  (int) Math.sqrt( Math.pow((source.getCoordX() - destination.getCoordX()) , 2) + Math.pow((source.getCoordY() - destination.getCoordY()) ,2) );

    }

    public String getId() {
        return id;
    }

    public Point getDestination() {
        return destination;
    }

    public Point getSource() {
        return source;
    }

    public int getWeight() {
        return weight;
    }


}
