/*
 * Sets up a simulated device, launches the app's launcher activity, follows each activity that
 * activity starts, and prints the visible texts of every screen. prepareDevice starts the shared
 * backend only once, points the app's settings at it and resets per-process state. waitFor pumps
 * the main looper while worker threads run. screen walks the view trees of the activity, its
 * latest dialog and the topmost window. AppTestSupport uses the same helpers for the tests.
 */
package com.velnolio.fastmall.start;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velnolio.fastmall.database.DatabaseManager;
import com.velnolio.fastmall.utils.Paths;
import com.velnolio.fastmall.utils.Tracking;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.lang.reflect.Field;
import java.util.List;
import java.util.function.BooleanSupplier;

import backend.Backend;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's host: Robolectric stands in for the phone. The start runs the backend stand-in on
 * loopback, launches the manifest's launcher activity, follows the activities it starts and
 * prints what each screen shows. Run it with: mvn test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    /**
     * Written as the device's ANDROID_ID on every prepareDevice call.
     */
    public static final String DEVICE_ID = "robolectric-device";
    /** One stand-in for the whole run; the settings point the app at it. */
    public static Backend backend;

    /** Gives the device what a phone has and a fresh app process: no database yet, no tracker. */
    public static void prepareDevice() throws Exception {
        // Only the first call builds and starts the backend and sets the properties; later calls
        // reuse both.
        if (backend == null) {
            backend = new Backend(new File("stubs/backend/data"));
            backend.start();
            System.setProperty("fastmall.gateway", backend.gatewayUrl());
            System.setProperty("fastmall.files", backend.filesUrl());
            System.setProperty("fastmall.ftp", backend.host());
        }
        Application app = RuntimeEnvironment.getApplication();
        // The trailing slash lets relative names such as floors/level1.png be joined directly.
        Paths.LOCAL_FILES_DIRECTORY = app.getFilesDir().getPath() + "/";
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, DEVICE_ID);
        // As on a phone, a missing file or a stream that is no image decodes to null
        ShadowBitmapFactory.setAllowInvalidImageData(false);

        // Gives the app an accelerometer to register against and an enabled GPS provider that
        // holds a current fix.
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(40.7128);
        fix.setLongitude(-74.0060);
        fix.setTime(System.currentTimeMillis());
        shadowOf(locations).simulateLocation(fix);

        // Clears every field of a class's own type in DatabaseManager and Tracking, so the next
        // use builds a new instance for this run's application; since set is given no object, such
        // a field must be static.
        for (Class<?> type : new Class<?>[]{DatabaseManager.class, Tracking.class}) {
            for (Field field : type.getDeclaredFields()) {
                if (field.getType() == type) {
                    field.setAccessible(true);
                    field.set(null, null);
                }
            }
        }
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    public static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            // Runs the tasks posted to the main thread; the sleep below gives worker threads time
            // to post their results.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(20);
        }
        // On timeout the caller decides what to do: start ignores the result, and AppTestSupport
        // turns it into a failure.
        return false;
    }

    /** Starts the activity that the intent names, as the system would. */
    public static Activity launch(Intent intent) throws Exception {
        // The intent must name a component class that is an Activity; asSubclass throws otherwise.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // setup takes the activity through create, start and resume until it is visible.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** The texts of the visible views, and of a dialog or menu on top. */
    public static String screen(Activity activity) {
        StringBuilder text = new StringBuilder();
        texts(activity.getWindow().getDecorView(), text);
        // The latest dialog may already be dismissed, hence the isShowing check.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            texts(dialog.getWindow().getDecorView(), text);
        }
        // The last window added, such as an options menu panel, is read too, unless it is the
        // activity's or the dialog's window, which were printed already.
        List<View> windows = ((ShadowWindowManagerImpl) Shadow.extract(activity.getWindowManager())).getViews();
        View top = windows.get(windows.size() - 1);
        if (top != activity.getWindow().getDecorView() && (dialog == null || top != dialog.getWindow().getDecorView())) {
            texts(top, text);
        }
        return text.toString();
    }

    private static void texts(View view, StringBuilder text) {
        // Skips whole subtrees that are invisible or gone.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            // Each text ends with a newline, which callers rely on when they match the end of a
            // screen.
            text.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), text);
            }
        }
    }

    @Test
    public void start() throws Exception {
        prepareDevice();
        Context context = RuntimeEnvironment.getApplication();
        Activity activity = launch(context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()));
        System.out.println("== " + activity.getClass().getSimpleName() + "\n" + screen(activity));
        Intent next;
        // Ends once an activity starts nothing within ten seconds.
        while ((next = waitForNextActivity(activity)) != null) {
            activity = launch(next);
            final Activity shown = activity;
            // Waits until no dialog is showing or the screen no longer says Loading, but prints
            // after ten seconds either way.
            waitFor(() -> ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing()
                    || !screen(shown).contains("Loading"));
            System.out.println("== " + activity.getClass().getSimpleName() + "\n" + screen(activity));
        }
        backend.stop();
    }

    private static Intent waitForNextActivity(Activity activity) throws InterruptedException {
        Intent[] next = new Intent[1];
        // The one-element array carries the intent out of the lambda.
        waitFor(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return next[0];
    }
}
