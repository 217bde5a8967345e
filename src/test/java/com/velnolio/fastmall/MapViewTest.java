/*
 * Opens Harbor Point Mall's map and drives it as a user would: menu items chosen by id, search box
 * actions, taps and drags on the Map view, simulated accelerometer readings, and results fed back
 * from the store list and the route panel. The checks read the map's scroll position and clicked
 * point, the canvas description of drawn frames, toasts, dialog texts, the help box and the
 * actions the backend recorded. In the sample, level 1 has six graphics and level 2 has three.
 */
package com.velnolio.fastmall;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.velnolio.fastmall.start.Start;
import com.velnolio.fastmall.views.MapView;
import com.velnolio.fastmall.views.StoreDetail;
import com.velnolio.fastmall.views.list.StoreList;
import com.velnolio.fastmall.views.map.Map;
import com.velnolio.fastmall.views.map.TakeMeTherePanel;

import org.junit.Test;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.regex.Pattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MapViewTest extends AppTestSupport {
    /**
     * Ids of the map's menu items used below; Change level is chosen by its id 1003 further down.
     */
    private static final int CLEAR_ROUTE = 1000, SHOW_RESTROOMS = 1001, SCOPE_MODE = 1002, SHOW_HELP = 1004,
            TAKE_ME_THERE = 1005, STORE_INFORMATION = 1006;

    private Activity openMap() throws Exception {
        Activity mapView = openMall("Harbor Point Mall");
        // The level toast marks the map as loaded.
        waitForLevel("1");
        return mapView;
    }

    /** The map after Show Restrooms, panned to the nearest restroom (204 at 450, 320). */
    private Activity openMapAtRestroom() throws Exception {
        Activity mapView = openMap();
        shadowOf(mapView).clickMenuItem(SHOW_RESTROOMS);
        // Sixty frames let the pan to the restroom finish.
        frames(map(mapView), 60);
        return mapView;
    }

    private static void waitForLevel(String level) throws InterruptedException {
        // Compares the latest toast with the full text, for example You are currently on Level 2.
        waitUntil(() -> ("You are currently on Level " + level).equals(ShadowToast.getTextOfLatestToast()));
    }

    private static void search(Activity mapView, String text) {
        EditText box = mapView.findViewById(R.id.search_box);
        box.setText(text);
        // The search action runs the query, as the keyboard's search key would.
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    }

    private static boolean storeMenuOpen(Activity mapView) throws InterruptedException {
        // A condition that holds at once, used only to idle the main looper one time.
        waitUntil(() -> true);
        // The store menu's two items are the last texts printed, after the map screen's own.
        return Start.screen(mapView).endsWith("Take Me There\nShow Store Information\n");
    }

    @Test
    public void theFloorMapShowsTheFloorImageAndItsIcons() throws Exception {
        Activity mapView = openMap();
        Map map = map(mapView);
        assertEquals(6, map.getGraphics().size());
        assertTrue(shadowOf(frames(map, 1)).getDescription().contains("floors/level1.png at (0,0)"));
        assertTrue(Start.screen(mapView).contains("Search for a store"));

        // A drag from x 200 to 130 in two moves covers 70 pixels: realX rises by the 70 pixels the
        // finger moved left, and realY stays the same because the drag is level.
        int realX = map.getRealX(), realY = map.getRealY();
        long now = SystemClock.uptimeMillis();
        map.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 200, 200, 0));
        map.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 170, 200, 0));
        map.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 130, 200, 0));
        assertEquals("a level drag scrolls the map", realX + 70, map.getRealX());
        assertEquals(realY, map.getRealY());
    }

    @Test
    public void changeLevelLoadsTheOtherFloor() throws Exception {
        Activity mapView = openMap();
        assertTrue(pressMenu(mapView).contains("Change level"));
        // 1003 is the Change level item, which opens a choice of levels.
        choose(mapView, 1003);
        waitUntil(() -> Start.screen(mapView).contains("Level 2"));
        // The map still draws stairs_up_0, so no floor has changed yet.
        assertTrue("the header only opens the submenu", shadowOf(frames(map(mapView), 1)).getDescription().contains("stairs_up_0"));
        // Row 1 of the level list picks Level 2.
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 1, 1);
        waitForLevel("2");
        Map map = map(mapView);
        assertEquals(3, map.getGraphics().size());
        assertTrue(shadowOf(frames(map, 1)).getDescription().contains("floors/level2.png at (0,0)"));
    }

    @Test
    public void searchingAStoreOnAnotherFloorPinsItChangesTheFloorAndOpensTheStoreMenu() throws Exception {
        Activity mapView = openMap();
        // Toy World is the only store matching toy, and it lies on level 2.
        search(mapView, "toy");
        ListView results = mapView.findViewById(android.R.id.list);
        assertEquals(1, results.getAdapter().getCount());
        assertEquals("Toy World Level 2", ((MapView.Store) results.getAdapter().getItem(0)).getName());
        results.performItemClick(null, 0, 0);
        waitForLevel("2");
        // Its point 211 is pinned, and its name fills the search box.
        assertEquals(211, map(mapView).getClickedPointId());
        assertEquals("Toy World", ((TextView) mapView.findViewById(R.id.search_box)).getText().toString());
        assertTrue(storeMenuOpen(mapView));
        // The search is recorded with the store's name, point and floor.
        waitUntil(() -> backend.actions.toString().contains("store_search-1-name:Toy World|pointid:211|floorid:12"));
    }

    @Test
    public void aStorePickedFromTheStoreListBecomesThePin() throws Exception {
        Activity mapView = openMap();
        // The stores button opens StoreList for a result, themed as a dialog.
        mapView.findViewById(R.id.stores_list_book).performClick();
        ShadowActivity.IntentForResult picker = shadowOf(mapView).getNextStartedActivityForResult();
        assertEquals(android.R.style.Theme_Dialog, picker.intent.getIntExtra("themeId", 0));
        StoreList list = (StoreList) Start.launch(picker.intent);
        waitUntil(() -> list.getListAdapter().getCount() == 6);
        // Row 3 of the six stores is Sport Shop, point 201.
        list.getListView().performItemClick(null, 3, 3);
        // Hands the picker's result intent back to the map, as the system would.
        shadowOf(mapView).receiveResult(picker.intent, Activity.RESULT_OK, shadowOf(list).getResultIntent());
        assertEquals(201, map(mapView).getClickedPointId());
        assertEquals("Sport Shop", ((TextView) mapView.findViewById(R.id.search_box)).getText().toString());
    }

    @Test
    public void showRestroomsMovesTheMapToTheNearestRestroom() throws Exception {
        Activity mapView = openMapAtRestroom();
        Map map = map(mapView);
        // Once the pan ends, the map's real position equals the restroom's coordinates.
        assertEquals(450, map.getRealX());
        assertEquals(320, map.getRealY());
    }

    @Test
    public void shakingThePhoneShowsTheRestroomsAndIsTracked() throws Exception {
        Activity mapView = openMap();
        SensorManager sensors = (SensorManager) mapView.getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        // Five readings alternating 0 and 10 on every axis give four swings, one short of what
        // shows the restrooms.
        for (int i = 0; i < 5; i++) {
            float value = i % 2 == 0 ? 0 : 10;
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[]{value, value, value}).build());
        }
        // 160 is the map's starting realX, so the map has not moved.
        assertEquals("four shakes are not enough", 160, map(mapView).getRealX());
        // A sixth reading of 10 makes the fifth swing.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[]{10, 10, 10}).build());
        frames(map(mapView), 60);
        assertEquals(450, map(mapView).getRealX());
        // The shake is reported to the backend as shake_for_restrooms.
        waitUntil(() -> backend.actions.toString().contains("shake_for_restrooms-1-"));
        // Pausing unregisters the activity as a sensor listener, and resuming registers it again.
        new Instrumentation().callActivityOnPause(mapView);
        assertFalse("a paused map stops listening", shadowOf(sensors).hasListener((MapView) mapView));
        new Instrumentation().callActivityOnResume(mapView);
        assertTrue(shadowOf(sensors).hasListener((MapView) mapView));
    }

    @Test
    public void scopeModeShowsNearbyStoresAndATappedScopeBecomesTheStorePin() throws Exception {
        Activity mapView = openMapAtRestroom();
        Map map = map(mapView);
        shadowOf(mapView).clickMenuItem(SCOPE_MODE);
        assertTrue(map.isScopeModeEnabled());
        frames(map, 1);
        // The map is centred on the restroom; a tap 80 pixels below the centre lands on a nearby
        // store's scope and ends scope mode.
        tap(map, map.getWidth() / 2, map.getHeight() / 2 + 80);
        assertFalse(map.isScopeModeEnabled());
        // Forty frames of the pin's drop; every store_pin draw must share one x, so the pin falls
        // straight down.
        String drop = shadowOf(frames(map, 40)).getDescription();
        assertEquals("the pin drops straight onto the scope", 1,
                Pattern.compile("store_pin at \\((-?\\d+),").matcher(drop).results().map(found -> found.group(1)).distinct().count());
        // The pin stands 25 pixels above its point, so tapping there selects store 203.
        tap(map, map.getWidth() / 2, map.getHeight() / 2 + 80 - 25);
        assertEquals(203, map.getClickedPointId());
    }

    @Test
    public void tappingAPinSelectsItAndOpensTheStoreMenu() throws Exception {
        Activity mapView = openMapAtRestroom();
        Map map = map(mapView);
        // 20 pixels below the centred restroom no pin is hit, and the clicked id stays 0.
        tap(map, map.getWidth() / 2, map.getHeight() / 2 + 20);
        assertEquals("below the pin is no tap on it", 0, map.getClickedPointId());
        // 25 pixels above its point lies the restroom's pin, point 204.
        tap(map, map.getWidth() / 2, map.getHeight() / 2 - 25);
        assertEquals(204, map.getClickedPointId());
        assertTrue(storeMenuOpen(mapView));
        choose(mapView, STORE_INFORMATION);
        // Store information opens StoreDetail and passes the point id as the pointId extra.
        Intent detail = shadowOf(mapView).getNextStartedActivity();
        assertEquals(StoreDetail.class.getName(), detail.getComponent().getClassName());
        assertEquals(204, detail.getIntExtra("pointId", 0));
        // Gives the second tap the gap a user leaves between presses.
        aMomentLater();
        tap(map, map.getWidth() / 2, map.getHeight() / 2 - 25);
        assertTrue("the store menu shows again", storeMenuOpen(mapView));
    }

    @Test
    public void takeMeThereDrawsTheRouteWithItsStepsUntilItIsCleared() throws Exception {
        Activity mapView = openMap();
        // The first result for Sport, Sport Shop on level 1, becomes the destination.
        search(mapView, "Sport");
        ((ListView) mapView.findViewById(android.R.id.list)).performItemClick(null, 0, 0);
        shadowOf(mapView).clickMenuItem(TAKE_ME_THERE);
        ShadowActivity.IntentForResult request = shadowOf(mapView).getNextStartedActivityForResult();
        TakeMeTherePanel panel = (TakeMeTherePanel) Start.launch(request.intent);
        assertEquals("Sport Shop (Level 1)", ((TextView) panel.findViewById(R.id.inputSearchTo)).getText().toString());
        EditText from = panel.findViewById(R.id.inputSearchFrom);
        // Searching toy in the From field and picking the first result makes Toy World on level 2
        // the origin.
        from.setText("toy");
        from.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        panel.getListView().performItemClick(null, 0, 0);
        assertEquals("Toy World (Level 2)", from.getText().toString());
        // The escalator button sets chosenPath to 1, the escalator-only route.
        panel.findViewById(R.id.buttonEscalator).performClick();
        panel.findViewById(R.id.buttonTakeMeThere).performClick();
        assertEquals(1, shadowOf(panel).getResultIntent().getIntExtra("chosenPath", 0));

        // Hands the panel's result to the map, which then computes and shows the route.
        shadowOf(mapView).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(panel).getResultIntent());
        waitUntil(() -> mapView.findViewById(R.id.step_verbose) != null);
        TextView step = mapView.findViewById(R.id.step_verbose);
        // The route begins by leaving Toy World on level 2, so the map switches floor.
        assertEquals("Exit Toy World", step.getText().toString());
        waitForLevel("2");
        // Next moves on to the second step's instruction.
        mapView.findViewById(R.id.next).performClick();
        assertEquals("Walk Straight until you see Toy World and turn to your right", step.getText().toString());
        // The route is recorded with source 211, destination 201 and a true result.
        waitUntil(() -> backend.actions.toString().contains("tmt-1-source:211|destination:201|result:true"));

        shadowOf(mapView).clickMenuItem(CLEAR_ROUTE);
        // Clear Route hides the step box.
        assertFalse(step.isShown());
    }

    @Test
    public void anUnreachableRouteSaysSo() throws Exception {
        Activity mapView = openMap();
        shadowOf(mapView).clickMenuItem(TAKE_ME_THERE);
        Intent request = shadowOf(mapView).getNextStartedActivityForResult().intent;
        // With destination 999 the sample offers no route.
        shadowOf(mapView).receiveResult(request, Activity.RESULT_OK,
                new Intent().putExtra("origin", 201).putExtra("destination", 999).putExtra("chosenPath", 0));
        String noRoute = "FastMall could not calculate that route, please try a different search";
        // The failure shows as an alert dialog with this message.
        waitUntil(() -> noRoute.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
    }

    @Test
    public void theHelpWidgetCyclesItsTipsAndTheMenuHidesIt() throws Exception {
        Activity mapView = openMap();
        TextView message = (TextView) mapView.findViewById(R.id.message);
        assertEquals("Tap on this box or on the little yellow android for more information", message.getText().toString());
        // Tapping the box shows the next tip.
        message.performClick();
        assertEquals("You can close this Help by clicking on the MENU and then HIDE HELP", message.getText().toString());
        // Show Help toggles the box: the first press hides it and the second shows it again.
        shadowOf(mapView).clickMenuItem(SHOW_HELP);
        assertFalse(message.isShown());
        shadowOf(mapView).clickMenuItem(SHOW_HELP);
        assertTrue(message.isShown());
    }
}
