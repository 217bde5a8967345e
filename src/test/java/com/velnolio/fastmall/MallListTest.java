/*
 * Drives the mall list through its recent, all, nearest and search views, its dialogs for no
 * recent malls and no location, and the download that runs when a mall is opened. Each test starts
 * the app from the splash against the sample data or a changed copy. It then checks the adapter's
 * rows, the dialog texts, the next activity started, or the database rows the app wrote. The
 * sample holds two malls: Harbor Point Mall, which opens a map, and Maple Plaza, which opens a
 * store list.
 */
package com.velnolio.fastmall;

import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.velnolio.fastmall.database.DatabaseManager;
import com.velnolio.fastmall.database.VersionPersistent;
import com.velnolio.fastmall.models.Mall;
import com.velnolio.fastmall.start.Start;
import com.velnolio.fastmall.utils.Paths;
import com.velnolio.fastmall.views.MapView;
import com.velnolio.fastmall.views.list.MallList;
import com.velnolio.fastmall.views.list.StoreList;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MallListTest extends AppTestSupport {

    /**
     * Renders the adapter's mall names as a list string, for example [Harbor Point Mall, Maple
     * Plaza].
     */
    private static String names(MallList list) {
        ListAdapter adapter = list.getListAdapter();
        ArrayList<String> names = new ArrayList<String>();
        for (int i = 0; i < adapter.getCount(); i++) {
            names.add(((Mall) adapter.getItem(i)).getName());
        }
        return names.toString();
    }

    /** A third mall, first by name, with no coordinates. */
    private void addMallWithoutCoordinates() throws Exception {
        // Written into a copy of the sample; the empty lat and lng keep it out of the nearest
        // malls, and its name sorts first.
        File mall = new File(copySample(), "malls/3.json");
        Files.write(mall.toPath(), "{\"id\": \"3\", \"name\": \"Aurora Center\", \"address\": \"1 North Way\", \"zip\": \"10003\", \"lat\": \"\", \"lng\": \"\", \"hasMap\": \"0\"}".getBytes("UTF-8"));
    }

    /**
     * Waits for a showing alert, then clicks the given button, such as BUTTON_POSITIVE.
     */
    private static void answer(int button) throws InterruptedException {
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
    }

    private static String dialogMessage() throws InterruptedException {
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void recentMallsAreListedByVisitsMostVisitedFirst() throws Exception {
        MallList list = startApp();
        shadowOf(list).clickMenuItem(R.id.showAll);
        // Harbor Point Mall is opened twice and Maple Plaza once, so Harbor ranks first with two
        // visits.
        for (String name : new String[]{"Maple Plaza", "Harbor Point Mall", "Harbor Point Mall"}) {
            tapRow(list, name);
            // Taking the started intent clears it, so the next wait sees only the activity of the
            // next tap.
            nextStarted(list);
        }
        // A MallList with no search intent shows the recent malls.
        MallList recent = Robolectric.buildActivity(MallList.class).setup().get();
        waitUntil(() -> recent.getListAdapter().getCount() == 2);
        assertEquals("[Harbor Point Mall, Maple Plaza]", names(recent));
    }

    @Test
    public void withNoRecentMallsTheDialogOffersTheNearestMalls() throws Exception {
        MallList list = startApp();
        assertEquals("You do not have recent visited malls to display, do you want to see your nearest malls?", dialogMessage());
        // Accepting the question shows the nearest malls.
        answer(DialogInterface.BUTTON_POSITIVE);
        waitUntil(() -> list.getListAdapter().getCount() == 2);
        assertEquals("[Harbor Point Mall, Maple Plaza]", names(list));
    }

    @Test
    public void showAllListsEveryStoredMallByName() throws Exception {
        addMallWithoutCoordinates();
        MallList list = startApp();
        shadowOf(list).clickMenuItem(R.id.showAll);
        // Three rows, the added mall without coordinates included.
        waitUntil(() -> list.getListAdapter().getCount() == 3);
        assertEquals("[Aurora Center, Harbor Point Mall, Maple Plaza]", names(list));
    }

    @Test
    public void aSearchIntentListsTheMallsWhoseNameContainsTheWords() throws Exception {
        startApp();
        // The query word is matched inside mall names.
        Intent search = new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "Plaza");
        MallList list = Robolectric.buildActivity(MallList.class, search).setup().get();
        waitUntil(() -> list.getListAdapter().getCount() > 0);
        assertEquals("[Maple Plaza]", names(list));
    }

    @Test
    public void showNearListsTheNearestMallsFirstAndSkipsMallsWithoutCoordinates() throws Exception {
        addMallWithoutCoordinates();
        MallList list = startApp();
        assertTrue(pressMenu(list).contains("All Malls"));
        choose(list, R.id.showAll);
        waitUntil(() -> list.getListAdapter().getCount() == 3);
        assertTrue("the menu shows again", pressMenu(list).contains("Nearest Malls"));
        choose(list, R.id.showNear);
        // The nearest malls load off the UI thread, and the forced layout below must not show that
        // result before the main looper runs.
        Thread.sleep(300);
        ListView rows = list.getListView();
        rows.layout(rows.getLeft(), rows.getTop(), rows.getRight(), rows.getBottom() + 1);
        // Still the three rows of the full list.
        assertEquals("the rows change only with the UI thread's notice", 3, list.getListAdapter().getCount());
        // Aurora Center drops out because it has no coordinates.
        waitUntil(() -> list.getListAdapter().getCount() == 2);
        assertEquals("[Harbor Point Mall, Maple Plaza]", names(list));
    }

    @Test
    public void showNearWithoutAProviderOffersTheLocationSettings() throws Exception {
        LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // With every provider off, the nearest malls cannot load and the app asks to open the
        // location settings.
        for (String provider : locations.getAllProviders()) {
            shadowOf(locations).setProviderEnabled(provider, false);
        }
        MallList list = startApp();
        shadowOf(list).clickMenuItem(R.id.showNear);
        assertEquals("FastMall wants to detect your current location. Would you like to turn on GPS to detect it?", dialogMessage());
        answer(DialogInterface.BUTTON_POSITIVE);
        // The positive answer opens the system's location settings screen.
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, nextStarted(list).getAction());
    }

    @Test
    public void showNearWithoutAFixAsksToTryAgain() throws Exception {
        LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        for (String provider : locations.getAllProviders()) {
            // Providers stay enabled but report no last location.
            shadowOf(locations).setLastKnownLocation(provider, null);
        }
        MallList list = startApp();
        shadowOf(list).clickMenuItem(R.id.showNear);
        assertTrue(dialogMessage().startsWith("FastMall cannot determine your current location"));
    }

    @Test
    public void openingAMallWithAMapDownloadsItRecordsTheVisitAndOpensMapView() throws Exception {
        MallList list = startApp();
        shadowOf(list).clickMenuItem(R.id.showAll);
        tapRow(list, "Harbor Point Mall");
        Intent next = nextStarted(list);
        assertEquals(MapView.class.getName(), next.getComponent().getClassName());
        // The mall id travels as the mallId extra.
        assertEquals(1, next.getIntExtra("mallId", 0));
        // The counts come from the sample: two floors, 26 points and 24 links for mall 1, both
        // floor images on disk, a stored version and one recorded visit.
        assertEquals(2, count("SELECT id FROM floors WHERE mall_id = 1"));
        assertEquals(26, count("SELECT point_id FROM points"));
        assertEquals(24, count("SELECT pa_id FROM point_x_point WHERE mall_id = 1"));
        assertTrue(new File(Paths.LOCAL_FILES_DIRECTORY + "floors/level1.png").length() > 0);
        assertTrue(new File(Paths.LOCAL_FILES_DIRECTORY + "floors/level2.png").length() > 0);
        assertNotNull(new VersionPersistent().getMallVersion("1"));
        assertEquals(1, count("SELECT id FROM mall_visits WHERE id = 1 AND visits = 1"));
    }

    @Test
    public void aMallThatCannotBeStoredIsDownloadedAgainAtTheNextTap() throws Exception {
        File mall = new File(copySample(), "malls/1.json");
        // Removing the hour field from mall 1's JSON makes storing the mall fail.
        Files.write(mall.toPath(), new String(Files.readAllBytes(mall.toPath()), "UTF-8").replace(", \"hour\": \"10:00 - 21:00\"", "").getBytes("UTF-8"));
        MallList list = startApp();
        shadowOf(list).clickMenuItem(R.id.showAll);
        tapRow(list, "Harbor Point Mall");
        nextStarted(list);
        // Neither a version nor any floor of mall 1 remains after the failed store.
        assertNull(new VersionPersistent().getMallVersion("1"));
        assertEquals(0, count("SELECT id FROM floors WHERE mall_id = 1"));
    }

    @Test
    public void openingAMallNeverDownloadedWithoutAServerSaysSo() throws Exception {
        MallList list = startApp();
        // Set after the list has loaded, so only the mall download meets the unreachable gateway.
        System.setProperty("fastmall.gateway", "http://localhost:1/gateway?json_param=");
        shadowOf(list).clickMenuItem(R.id.showAll);
        tapRow(list, "Maple Plaza");
        waitUntil(() -> Start.screen(list).contains("No Server Connection Detected. Please Try Again."));
        // No activity starts when the download fails.
        assertNull(shadowOf(list).getNextStartedActivity());
    }

    @Test
    public void openingAMallWithoutAMapOpensItsStoreList() throws Exception {
        MallList list = startApp();
        shadowOf(list).clickMenuItem(R.id.showAll);
        tapRow(list, "Maple Plaza");
        Intent next = nextStarted(list);
        assertEquals(StoreList.class.getName(), next.getComponent().getClassName());
        // The store list opens full screen, without a title bar.
        assertEquals(android.R.style.Theme_NoTitleBar, next.getIntExtra("themeId", 0));
        // The download stores two points on floor 21.
        assertEquals(2, count("SELECT point_id FROM points WHERE floor_id = 21"));
    }

    @Test
    public void removingARecentMallDropsItsDataButKeepsTheMallsRow() throws Exception {
        MallList list = startApp();
        shadowOf(list).clickMenuItem(R.id.showAll);
        tapRow(list, "Harbor Point Mall");
        nextStarted(list);
        MallList recent = Robolectric.buildActivity(MallList.class).setup().get();
        // One row is laid out, since only Harbor Point Mall was visited.
        waitUntil(() -> recent.getListView().getChildCount() == 1);
        // The recent list shows the row's delete button, so it can be clicked.
        recent.getListView().getChildAt(0).findViewById(R.id.delete).performClick();
        waitUntil(() -> recent.getListAdapter().getCount() == 0);
        assertEquals(0, count("SELECT id FROM floors WHERE mall_id = 1"));
        assertEquals(0, count("SELECT point_id FROM points"));
        assertEquals(0, count("SELECT pa_id FROM point_x_point"));
        assertNull(new VersionPersistent().getMallVersion("1"));
        // Both malls' rows stay in the malls table.
        assertEquals(2, count("SELECT _id FROM malls"));
    }

    @Test
    public void onlyTheRecentListOffersRemoval() throws Exception {
        MallList list = startApp();
        shadowOf(list).clickMenuItem(R.id.showAll);
        waitUntil(() -> list.getListView().getChildCount() == 2);
        // The full list makes the delete button gone, so it is not shown.
        assertFalse(list.getListView().getChildAt(0).findViewById(R.id.delete).isShown());
    }

    @Test
    public void closeFinishes() throws Exception {
        MallList list = startApp();
        shadowOf(list).clickMenuItem(R.id.close);
        assertTrue(list.isFinishing());
    }
}
