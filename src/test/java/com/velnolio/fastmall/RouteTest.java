/*
 * Tests route finding and route narration for the mall map. DijkstraMap is called directly for
 * each route kind over Harbor Point Mall, whose mall id is 1. route() goes through MapView
 * instead: it asks for a route through the menu, answers the picker with the two point ids, waits
 * for the backend to log the finished search, and then reads the computed path. The narration test
 * builds its points by hand and reads PathFindingVerbose's sentences. Every test opens the mall
 * before asking for a route, so the mall's data is loaded first.
 */
package com.velnolio.fastmall;

import android.app.Activity;
import android.content.Intent;

import com.velnolio.fastmall.models.Point;
import com.velnolio.fastmall.utils.pathfinding.DijkstraMap;
import com.velnolio.fastmall.views.MapView;
import com.velnolio.fastmall.views.map.PathFindingVerbose;

import org.junit.Test;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class RouteTest extends AppTestSupport {

    /**
     * Turns a path into its point ids in ArrayList.toString form, such as "[201, 101, 303]", so a
     * whole route compares as one string; an empty path gives "[]".
     */
    private static String ids(List<Point> path) {
        ArrayList<Integer> ids = new ArrayList<Integer>();
        for (Point point : path) {
            ids.add(point.getPointId());
        }
        return ids.toString();
    }

    /**
     * Sets only the store name and the coordinates; no point id is set, so such points suit the
     * narration test and not ids().
     */
    private static Point point(String name, int x, int y) {
        Point point = new Point();
        point.setStoreName(name);
        point.setCoordX(x);
        point.setCoordY(y);
        return point;
    }

    @Test
    public void theRouteKindChoosesStairsEscalatorOrElevator() throws Exception {
        openMall("Harbor Point Mall");
        // The argument 1 is Harbor Point Mall's id, the same id the picker test in StoresTest
        // passes as mallId.
        DijkstraMap routes = new DijkstraMap(1);
        // The third argument picks the route kind. Kind 0 climbs through 303 and 313, the stairs.
        // Kinds 1 and 2 change floors through 302/312 and 301/311 instead, so each kind is pinned
        // to a different vertical link.
        assertEquals("fastest takes the stairs", "[201, 101, 303, 313, 111, 112, 113, 211]", ids(routes.execute(201, 211, 0)));
        assertEquals("[201, 101, 102, 104, 302, 312, 114, 112, 113, 211]", ids(routes.execute(201, 211, 1)));
        assertEquals("[201, 101, 102, 103, 301, 311, 113, 211]", ids(routes.execute(201, 211, 2)));
    }

    /**
     * Menu item 1005 starts the point picker for a result, and the test plays the picker's answer
     * with origin, destination and chosenPath 0. The path is read only after the backend has
     * logged the search as "source:<o>|destination:<d>|result:true". Reading it earlier could
     * return a stale or empty field, because the search finishes asynchronously.
     */
    private List<Point> route(Activity mapView, int origin, int destination) throws Exception {
        shadowOf(mapView).clickMenuItem(1005);
        Intent request = shadowOf(mapView).getNextStartedActivityForResult().intent;
        shadowOf(mapView).receiveResult(request, Activity.RESULT_OK,
                new Intent().putExtra("origin", origin).putExtra("destination", destination).putExtra("chosenPath", 0));
        waitUntil(() -> backend.actions.toString().contains("source:" + origin + "|destination:" + destination + "|result:true"));
        // pathFindingMovement is private, so it is read by reflection. Renaming the field breaks
        // this helper at run time, not at compile time.
        Field movement = MapView.class.getDeclaredField("pathFindingMovement");
        movement.setAccessible(true);
        return (List<Point>) movement.get(mapView);
    }

    @Test
    public void theRouteKeepsBendsWaypointsAndItsEnds() throws Exception {
        // Sport Shop and Book Corner face each other along a direct link
        File mall = new File(copySample(), "malls/1.json");
        // Splices a direct Sport Shop to Book Corner link in front of the first existing entry of
        // point_x_point. The trailing ", " keeps the JSON valid only while that array holds at
        // least one entry. The replace silently does nothing if the key's exact spacing changes.
        Files.write(mall.toPath(), new String(Files.readAllBytes(mall.toPath()), "UTF-8").replace("\"point_x_point\": [",
                "\"point_x_point\": [{\"pa_id\": \"201\", \"pb_id\": \"202\", \"weight\": \"10\", \"type_id\": \"1\"}, ").getBytes("UTF-8"));
        // The mall is opened after the edit, so the extra link is part of the data the map loads.
        Activity mapView = openMall("Harbor Point Mall");
        // 112 is a waypoint (type 10) on a straight run; 303 and 313 are the stairs, one above the other
        assertEquals("[211, 113, 112, 111, 313, 303, 101, 201]", ids(route(mapView, 211, 201)));
        // With the added link, the shortest route is the link alone, and both ends must still
        // appear.
        assertEquals("a route of two points", "[201, 202]", ids(route(mapView, 201, 202)));
    }

    @Test
    public void directionsNameTheTurnsAndTheSideOfTheLastStop() {
        // The expectations read y as growing downward, as on screen. Heading east and then +y at C
        // is a 90° turn, which is named "turn to your right". At D the leg (130,60) bends about
        // 65° from straight down toward east, which is named "slight turn to your left". E, the
        // stop before F, is named by its side: the last leg (0,140) lies to the right of the
        // heading (130,60).
        LinkedList<Point> path = new LinkedList<Point>();
        path.add(point("A", 0, 0));
        path.add(point("B", 100, 0));
        path.add(point("C", 200, 0));
        path.add(point("D", 200, 100));
        path.add(point("E", 330, 160));
        path.add(point("F", 330, 300));
        assertEquals("[Exit A, Walk Straight until you see B, Walk Straight until you see C and turn to your right, "
                + "Walk Straight until you see D and slight turn to your left, Walk Straight until you see E on your right, "
                + "Enjoy. You have reached F]", new PathFindingVerbose(path).getVerbose().toString());

        // bends that keep the heading east: down to D, then up to E
        path = new LinkedList<Point>();
        // At C the heading turns from east to (100,60), about 31° to the right, which gives
        // "slight turn to your right". At D it returns to east, a left bend, so D, the stop before
        // E, is "on your left".
        path.add(point("A", 0, 0));
        path.add(point("B", 100, 0));
        path.add(point("C", 200, 0));
        path.add(point("D", 300, 60));
        path.add(point("E", 400, 60));
        assertEquals("[Exit A, Walk Straight until you see B, Walk Straight until you see C and slight turn to your right, "
                + "Walk Straight until you see D on your left, Enjoy. You have reached E]", new PathFindingVerbose(path).getVerbose().toString());
    }
}
