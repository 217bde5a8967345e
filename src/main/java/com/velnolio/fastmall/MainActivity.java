/*
 * Shows a splash screen, then on a background thread compares the stored mall-list version with
 * the server's and, when they differ or nothing is stored yet, downloads all malls and rewrites
 * the local malls table before opening MallList. onCreate must register the fonts and create the
 * DatabaseManager singleton with a Context before the thread starts, because the persistence
 * classes later call getInstance() without one. The worker thread never touches views directly:
 * updateStatus stores the text in loadingText and posts changeStatus to the UI thread. If neither
 * the server nor the database supplies a version, a dialog closes the app instead of opening the
 * list.
 */
package com.velnolio.fastmall;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.velnolio.fastmall.database.DatabaseManager;
import com.velnolio.fastmall.database.MallPersistent;
import com.velnolio.fastmall.database.VersionPersistent;
import com.velnolio.fastmall.models.Mall;
import com.velnolio.fastmall.utils.MSKTypeface;
import com.velnolio.fastmall.utils.Tracking;
import com.velnolio.fastmall.utils.server.ServerHandler;
import com.velnolio.fastmall.utils.server.VersionServerHandler;
import com.velnolio.fastmall.views.list.MallList;

import java.util.ArrayList;

import org.json.JSONArray;

/**
 * Clase que se usa como entry point.
 */
public class MainActivity extends Activity {
    private TextView textView;
    private ImageView imageView;
    private String loadingText;
    /**
     * Splash delay in milliseconds; the worker thread sleeps this long before tracking and the
     * update check.
     */
    private int showFor = 1000;
    private Tracking tracking;

    /**
     * finish() runs before startActivity, so the splash is no longer on the back stack and
     * pressing back from MallList does not return to it.
     */
    private Runnable returnRes = new Runnable() {
        public void run() {
            // Liberamos memoria antes de cambiar de actividad
            System.runFinalization();
            System.gc();
            System.runFinalization();
            finish();
            startActivity(new Intent(MainActivity.this, MallList.class));
        }
    };
    /**
     * Starts the spinner only on the first status update, since later runs find a background
     * already set; it reads loadingText when it runs, so several updates posted close together
     * show only the latest text.
     */
    private Runnable changeStatus = new Runnable() {
        public void run() {
            if (imageView.getBackground() == null) {
                imageView.setBackgroundResource(R.drawable.spinner_black_16);
                imageView.startAnimation(AnimationUtils.loadAnimation(MainActivity.this, R.anim.progress_small));
            }
            textView.setText(loadingText);
        }
    };
    /**
     * Used only when both versions are null; the OK button finishes the activity and MallList is
     * never started.
     */
    private Runnable showAlertDialogAndExit = new Runnable() {
        public void run() {
            AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
            builder.setMessage("FastMall needs connectivity in order to run for first time. Please enable it and try again.");
            builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    finish();
                    dialog.dismiss();
                }
            });
            AlertDialog alert = builder.create();
            alert.show();
        }
    };

    /**
     * Obtiene información de bases de datos remota, actualiza la base de datos local y posteriormente carga la lista de malls (MallList).
     *
     * @param savedInstanceState
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MSKTypeface.getInstance().addTypeface(MSKTypeface.helvetica, Typeface.createFromAsset(getAssets(),"fonts/helveticaneue.TTF"));
        MSKTypeface.getInstance().addTypeface(MSKTypeface.helvetica_bold, Typeface.createFromAsset(getAssets(),"fonts/helveticaneueBold.TTF"));

        // Inicializamos instancia de DatabaseManager
        DatabaseManager.getInstance(this);

        // The ANDROID_ID given here is later sent to the server as the deviceID parameter of
        // getMalls.
        tracking = new Tracking(Settings.Secure.getString(getBaseContext().getContentResolver(), Settings.Secure.ANDROID_ID));
        //Set Splash Screen
        setContentView(R.layout.splash);
        textView = (TextView) findViewById(R.id.loading_text);
        imageView = (ImageView) findViewById(R.id.loading_icon);
        loadingText = new String();
        //Thread
        Thread splashThread = new Thread() {
            @Override
            public void run() {
                try {
                    SystemClock.sleep(showFor);
                    tracking.trackApplicationOpen();
                    checkForUpdates();
                } catch (Exception ex) {
                    ex.printStackTrace();
                    // A failed update keeps the stored list, which MallList shows.
                    runOnUiThread(returnRes);
                }
            }
        };
        //Start it
        splashThread.start();
    }

    /**
     * Actualiza la lista de malls. Así mismo notifica al usuario el progreso del actualizador.
     */
    public void checkForUpdates() throws Exception {
        // Runs on the splash thread; each updateStatus call posts a UI refresh and does not wait
        // for it.
        updateStatus("Checking for updates...");
        VersionServerHandler versionServerHandler = new VersionServerHandler();
        String remoteVersion = versionServerHandler.getMallListVersion();
        VersionPersistent versionPersistent = new VersionPersistent();
        String localVersion = versionPersistent.getMallListVersion();

        // Four cases: both null shows the dialog; remote null with a stored version only reports
        // no connection and opens the stored list; remote differing from local, or no local,
        // downloads; equal versions skip straight to MallList. Example: local "3", remote "4"
        // downloads and then rewrites the stored version to "4".
        if (localVersion == null && remoteVersion == null) {
            //Show an AlertDialog, saying that Fastmall needs connection to run for first time.
            runOnUiThread(showAlertDialogAndExit);
        } else {
            if (remoteVersion != null) {
                if (localVersion == null || !remoteVersion.equals(localVersion)) {
                    updateStatus("Downloading Server Information...");

                    // Obtenemos datos del servidor
                    ServerHandler sh = new ServerHandler();
                    sh.setClassName("Malls");
                    sh.setMethod("getMalls");
                    sh.addParam("deviceID", tracking.getDeviceID());
                    String response = sh.getServerResponse();

                    // Procesamos datos
                    int i, count;
                    ArrayList<Mall> mallArrayList = new ArrayList<Mall>();
                    // The response must be a JSON array of mall objects; a parse error throws
                    // here, before any database write, so the stored malls stay as they were.
                    JSONArray jsonArray = new JSONArray(response);
                    count = jsonArray.length();
                    for (i = 0; i < jsonArray.length(); i++) {
                        updateStatus("Processing ".concat(String.valueOf(i + 1)).concat(" of ").concat(String.valueOf(count)).concat(" malls."));
                        Mall mall = new Mall(jsonArray.getJSONObject(i));
                        mallArrayList.add(mall);
                    }
                    // Fin de procesamiento de datos recibidos

                    // Comenzamos con la recreacion de mall en base de datos local
                    updateStatus("Updating Mall Data...");
                    count = mallArrayList.size();
                    MallPersistent mallPersistent = new MallPersistent();
                    DatabaseManager db = DatabaseManager.getInstance();
                    // Deleting, inserting and writing the version share one transaction on the
                    // shared database handle, so an exception from any of them skips
                    // setTransactionSuccessful and endTransaction rolls everything back, leaving
                    // the old list and its version together.
                    db.getDatabase().beginTransaction(); // Comenzamos nueva transacción
                    try {
                        mallPersistent.deleteMalls(db.getDatabase());
                        for (i = 0; i < mallArrayList.size(); i++) {
                            updateStatus("Updating ".concat(String.valueOf(i + 1)).concat(" of ").concat(String.valueOf(count)).concat(" malls."));
                            mallPersistent.insertMall(mallArrayList.get(i), db.getDatabase());
                        }

                        // A missing version row needs an INSERT; updateMallListVersion alone would
                        // change zero rows and leave the version unstored.
                        if (localVersion == null) {
                            versionPersistent.insertMallListVersion(remoteVersion);
                        } else {
                            versionPersistent.updateMallListVersion(remoteVersion);
                        }
                        db.getDatabase().setTransactionSuccessful(); // Se debe indicar el final exitoso de la transaccion
                    } finally {
                        db.getDatabase().endTransaction(); // Se notifica que la transacción ha concluido
                    }
                }
            } else {
                updateStatus("No Server Connection Detected. Please Try Again.");
            }
            // Reached in every case except the dialog, including when the versions already match.
            runOnUiThread(returnRes);
        }
    }

    /**
     * Safe to call from the worker thread because only the field write happens here; the view
     * change runs on the UI thread.
     */
    private void updateStatus(String status) {
        loadingText = status;
        runOnUiThread(changeStatus);
    }
}
