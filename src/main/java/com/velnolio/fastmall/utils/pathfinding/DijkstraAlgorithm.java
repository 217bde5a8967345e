/*
 * The constructor turns the directed edges into one outgoing-edge list per source point. Each
 * execute call then runs Dijkstra from a source, filling distance and predecessor maps that
 * getPath walks back from a target. The maps and the source belong to the last execute call, so
 * getPath answers only for that run. A chosenPath filter keeps the search from entering points of
 * some types, except for the target.
 */
package com.velnolio.fastmall.utils.pathfinding;

import com.velnolio.fastmall.models.Point;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;

/**
 * Shortest paths over DijkstraMap's edges. Points are compared as objects, one per point id.
 */
public class DijkstraAlgorithm {
    // chosenPath values, as TakeMeTherePanel sets them; 0 is the fastest route over every link
    private static final int PATH_ESCALATOR_ONLY = 1;
    private static final int PATH_ELEVATOR_ONLY = 2;

    /**
     * Only points with at least one outgoing edge get an entry, and each edge counts in one
     * direction, from getSource to getDestination.
     */
    private HashMap<Point, List<Edge>> adjacency = new HashMap<Point, List<Edge>>();
    /**
     * Replaced on every execute; a point was reached in the last run exactly when it has an entry
     * here.
     */
    private HashMap<Point, Integer> distance;
    private HashMap<Point, Point> predecessors;
    private Point source;

    public DijkstraAlgorithm(List<Edge> edges) {
        for (Edge edge : edges) {
            if (!adjacency.containsKey(edge.getSource())) {
                adjacency.put(edge.getSource(), new ArrayList<Edge>());
            }
            adjacency.get(edge.getSource()).add(edge);
        }
    }

    /**
     * With a null target no point is exempt and chosenPath 0 filters nothing; the null path this
     * returns is dropped, and getPath can be called afterwards for any target.
     */
    public void execute(Point source) {
        execute(source, null, 0);
    }

    /**
     * Escalator only passes no elevator (3) or stairs (6); elevator only passes no escalator (4, 8,
     * 9) or stairs. The target itself is always allowed.
     */
    public LinkedList<Point> execute(Point source, Point target, int chosenPath) {
        this.source = source;
        distance = new HashMap<Point, Integer>();
        predecessors = new HashMap<Point, Point>();
        HashSet<Point> settled = new HashSet<Point>();
        HashSet<Point> unsettled = new HashSet<Point>();
        distance.put(source, 0);
        unsettled.add(source);

        while (!unsettled.isEmpty()) {
            Point node = null;
            // Picks the unsettled point with the smallest known distance by a full scan, so each
            // step costs time linear in the frontier.
            for (Point candidate : unsettled) {
                if (node == null || distance.get(candidate) < distance.get(node)) {
                    node = candidate;
                }
            }
            unsettled.remove(node);
            settled.add(node);

            if (adjacency.containsKey(node)) {
                for (Edge edge : adjacency.get(node)) {
                    Point next = edge.getDestination();
                    // A settled point already has its final distance.
                    if (settled.contains(next) || (next != target && !isAllowed(next, chosenPath))) {
                        continue;
                    }
                    int d = distance.get(node) + edge.getWeight();
                    // Only a strictly shorter distance replaces the predecessor: with A→B 5, B→C 2
                    // and A→C 9, C first gets 9 from A, then 7 once B is settled, and the path
                    // becomes A, B, C.
                    if (!distance.containsKey(next) || d < distance.get(next)) {
                        distance.put(next, d);
                        predecessors.put(next, node);
                        unsettled.add(next);
                    }
                }
            }
        }
        return getPath(target);
    }

    private boolean isAllowed(Point point, int chosenPath) {
        int type = point.getPointType();
        if (chosenPath == PATH_ESCALATOR_ONLY) {
            return type != 3 && type != 6;
        }
        if (chosenPath == PATH_ELEVATOR_ONLY) {
            return type != 4 && type != 8 && type != 9 && type != 6;
        }
        return true;
    }

    /**
     * The points from the last source to target in order, or null when target cannot be reached.
     */
    public LinkedList<Point> getPath(Point target) {
        if (target == null || !distance.containsKey(target)) {
            return null;
        }
        LinkedList<Point> path = new LinkedList<Point>();
        Point step = target;
        path.add(step);
        // Walks the predecessors back until it reaches the source object itself; when the target
        // is the source the path holds just that point.
        while (step != source) {
            step = predecessors.get(step);
            path.addFirst(step);
        }
        return path;
    }
}
