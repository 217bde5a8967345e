/*
 * Serves as the base for the app tests. Before each test it prepares the simulated device through
 * Start, restores the backend's data and gateway, and clears the actions the backend recorded. The
 * helpers drive the app as a user would: they launch the splash, open malls, press menus and tap
 * the map. They wait on the main looper and fail after ten seconds. The frame and tap helpers
 * stand in for the map's render thread and touch input.
 */
package com.velnolio.fastmall;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.Window;

import com.velnolio.fastmall.database.DatabaseManager;
import com.velnolio.fastmall.models.Mall;
import com.velnolio.fastmall.start.Start;
import com.velnolio.fastmall.views.list.MallList;
import com.velnolio.fastmall.views.map.Map;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import backend.Backend;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app as Start does: a fresh device per test, the backend stand-in on loopback.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestSupport {
    protected static final String SAMPLE = "stubs/backend/data";
    protected Backend backend;

    @Before
    public void prepareDevice() throws Exception {
        Start.prepareDevice();
        backend = Start.backend;
        // Resets the data, since copySample points it at a temporary copy.
        backend.data = new File(SAMPLE);
        // Resets the gateway, since a test may point it at an unreachable address.
        System.setProperty("fastmall.gateway", backend.gatewayUrl());
        // So a test sees only the actions recorded during its own run.
        backend.actions.clear();
    }

    protected static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        assertTrue("timed out", Start.waitFor(condition));
    }

    protected static Intent nextStarted(Activity activity) throws InterruptedException {
        Intent[] next = new Intent[1];
        waitUntil(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return next[0];
    }

    /** The launcher's splash, followed to the mall list once its first load is shown. */
    protected MallList startApp() throws Exception {
        // Builds the splash, takes the activity it starts and launches that activity as a
        // MallList.
        MallList list = (MallList) Start.launch(nextStarted(Robolectric.buildActivity(MainActivity.class).setup().get()));
        // Ready once the question about recent malls is showing or rows have loaded.
        waitUntil(() -> Start.screen(list).contains("recent") || list.getListAdapter().getCount() > 0);
        return list;
    }

    /** Opens a mall from the full list as a user does, and starts the activity it opens. */
    protected Activity openMall(String name) throws Exception {
        MallList list = startApp();
        shadowOf(list).clickMenuItem(R.id.showAll);
        tapRow(list, name);
        return Start.launch(nextStarted(list));
    }

    /** Taps the row of the named mall once the list shows it. */
    protected static void tapRow(MallList list, String name) throws InterruptedException {
        // When several rows share the name, the last matching row is tapped.
        int[] row = {-1};
        waitUntil(() -> {
            for (int i = 0; i < list.getListAdapter().getCount(); i++) {
                if (name.equals(((Mall) list.getListAdapter().getItem(i)).getName())) {
                    row[0] = i;
                }
            }
            return row[0] >= 0;
        });
        // The item is clicked by position with no view, and the position serves as the id too.
        list.getListView().performItemClick(null, row[0], row[0]);
    }

    /** Lets the time pass that a user takes between two presses. */
    protected static void aMomentLater() {
        // Advances the main looper's clock by 100 ms and runs whatever falls due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** Presses MENU a moment after the last press and answers what the screen shows. */
    protected static String pressMenu(Activity activity) {
        aMomentLater();
        activity.openOptionsMenu();
        return Start.screen(activity);
    }

    /** Chooses an item of the options panel, which then closes. */
    protected static void choose(Activity activity, int id) {
        // Fails when no item with that id is handled.
        assertTrue(activity.getWindow().performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, id, 0));
    }

    protected static int count(String query) {
        android.database.Cursor c = DatabaseManager.getInstance().rawQuery(query);
        int count = c.getCount();
        c.close();
        return count;
    }

    /** A copy of the sample data that the stand-in serves from now on. */
    protected File copySample() throws Exception {
        // Only malls, files/floors and files/logos are copied; any other directory is absent from
        // the copy.
        Path copy = Files.createTempDirectory("data");
        for (String dir : new String[]{"malls", "files/floors", "files/logos"}) {
            Files.createDirectories(copy.resolve(dir));
            for (File file : new File(SAMPLE, dir).listFiles()) {
                Files.copy(file.toPath(), copy.resolve(dir).resolve(file.getName()));
            }
        }
        backend.data = copy.toFile();
        return backend.data;
    }

    protected static Map map(Activity mapView) {
        // The Map is the first child of the content view.
        return (Map) ((ViewGroup) mapView.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** What the map's render thread does for each frame, which has no surface here. */
    protected static Canvas frames(Map map, int count) throws Exception {
        Canvas canvas = new Canvas();
        for (int i = 0; i < count; i++) {
            // Physics advances before each draw, as in each frame on the device; the Canvas has no
            // bitmap, but its shadow still records the draws in its description.
            map.updatePhysics();
            map.onDraw(canvas);
        }
        return canvas;
    }

    protected static void tap(Map map, int x, int y) {
        long now = SystemClock.uptimeMillis();
        // A down and an up at the same time and point make a tap, not a drag.
        map.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        map.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
    }
}
