/*
 * Tests MainActivity's start-up against the local backend. On start it asks for the mall-list
 * version, downloads and stores the list when that version differs from the stored one, then
 * starts MallList and finishes. With no reachable server, it shows a closing dialog if nothing is
 * stored, or a message and the stored list if a list is stored. The tests change the server either
 * by pointing the fastmall.gateway property at a dead port or by editing the copied sample data.
 * storedMallNames reads back what was persisted.
 */
package com.velnolio.fastmall;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.velnolio.fastmall.database.MallPersistent;
import com.velnolio.fastmall.database.DatabaseManager;
import com.velnolio.fastmall.database.VersionPersistent;
import com.velnolio.fastmall.models.Mall;
import com.velnolio.fastmall.start.Start;
import com.velnolio.fastmall.views.list.MallList;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SplashTest extends AppTestSupport {

    /**
     * getMallList fills the passed list rather than returning one, so the names are collected from
     * it afterwards.
     */
    private ArrayList<String> storedMallNames() throws Exception {
        ArrayList<Mall> malls = new ArrayList<Mall>();
        new MallPersistent().getMallList(malls);
        ArrayList<String> names = new ArrayList<String>();
        for (Mall mall : malls) {
            names.add(mall.getName());
        }
        return names;
    }

    @Test
    public void firstStartDownloadsTheMallListAndOpensMallList() throws Exception {
        // setup() takes the activity through create, start and resume. The test expects MallList
        // to be started and the splash to be finishing by the time it returns.
        MainActivity splash = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(MallList.class.getName(), nextStarted(splash).getComponent().getClassName());
        assertTrue(splash.isFinishing());
        assertEquals("[Harbor Point Mall, Maple Plaza]", storedMallNames().toString());
        assertNotNull(new VersionPersistent().getMallListVersion());
        // Tracking lines take the form "deviceID:action-objID-notes", so this expects objID 0 and
        // empty notes. The send is asynchronous, hence the wait.
        waitUntil(() -> backend.actions.contains(Start.DEVICE_ID + ":open_application-0-"));
    }

    @Test
    public void downloadsOnlyWhenTheServerVersionChangesAndUpdatesTheStoredVersion() throws Exception {
        startApp();
        String first = new VersionPersistent().getMallListVersion();
        // Deleting the malls keeps the stored version. If the next start downloaded again, the
        // table would refill, so an empty table proves that nothing was downloaded.
        new MallPersistent().deleteMalls(DatabaseManager.getInstance().getDatabase());

        startApp();
        assertEquals("same version: nothing downloaded", 0, storedMallNames().size());

        File data = copySample();
        File mall = new File(data, "malls/2.json");
        // Renaming a mall changes the list text that the backend's CRC32 version is computed from,
        // so the third start sees a new version.
        Files.write(mall.toPath(), new String(Files.readAllBytes(mall.toPath()), "UTF-8").replace("Maple Plaza", "Maple Court").getBytes("UTF-8"));
        startApp();
        assertEquals("[Harbor Point Mall, Maple Court]", storedMallNames().toString());
        String second = new VersionPersistent().getMallListVersion();
        assertTrue(!first.equals(second));
        // Exactly one version row must remain after two stored versions, so a newer version
        // replaces the row instead of adding one.
        assertEquals("the stored version is updated, not added", 1, count("SELECT version FROM versions"));
    }

    @Test
    public void aMallListThatCannotBeStoredKeepsTheStoredListAndOpensMallList() throws Exception {
        startApp();
        File data = copySample();
        // 3.json is a copy of 2.json with only the name changed, so it keeps 2.json's id, and the
        // downloaded list holds two rows with the same id. The test expects the old two malls to
        // stay stored and MallList to open anyway.
        Files.write(new File(data, "malls/3.json").toPath(), new String(Files.readAllBytes(new File(data, "malls/2.json").toPath()), "UTF-8")
                .replace("Maple Plaza", "Maple Court").getBytes("UTF-8"));
        MainActivity splash = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(MallList.class.getName(), nextStarted(splash).getComponent().getClassName());
        assertEquals("[Harbor Point Mall, Maple Plaza]", storedMallNames().toString());
    }

    @Test
    public void noServerAndNoStoredListShowsADialogWhoseOkClosesTheApp() throws Exception {
        // Port 1 on localhost is not served by the tests, so every gateway call fails. With a
        // fresh store this is the first-run case.
        System.setProperty("fastmall.gateway", "http://localhost:1/gateway?json_param=");
        MainActivity splash = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The dialog appears only after the failed call, so the test waits for it instead of
        // checking right after setup.
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("FastMall needs connectivity in order to run for first time. Please enable it and try again.",
                shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(splash::isFinishing);
        // Pressing OK finishes the splash without starting any screen.
        assertEquals(null, shadowOf(splash).getNextStartedActivity());
    }

    @Test
    public void serverDownWithAStoredListSaysSoAndOpensMallList() throws Exception {
        // Run once against the working server first, so that a list and version are stored before
        // the server goes away.
        startApp();
        System.setProperty("fastmall.gateway", "http://localhost:1/gateway?json_param=");
        MainActivity splash = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(MallList.class.getName(), nextStarted(splash).getComponent().getClassName());
        assertTrue(Start.screen(splash).contains("No Server Connection Detected. Please Try Again."));
        // Both malls from the earlier start survive the failed check.
        assertEquals(2, storedMallNames().size());
    }
}
