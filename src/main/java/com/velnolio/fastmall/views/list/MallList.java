/*
 * Lists malls and lets the user switch between recently visited, all (or searched) and nearest
 * malls. Each list is filled into mallArrayList by a Runnable on a worker thread. That Runnable
 * then posts returnRes, which copies the list into the adapter on the UI thread and dismisses the
 * progress dialog. Tapping a mall compares its local data version with the server's and downloads
 * and stores newer data, floor maps included. It then records a visit and opens either MapView or
 * StoreList. The Activity also acts as its own LocationListener to keep one device fix for the
 * nearest-malls distance ranking.
 */
package com.velnolio.fastmall.views.list;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.velnolio.fastmall.R;
import com.velnolio.fastmall.database.DatabaseManager;
import com.velnolio.fastmall.database.MallPersistent;
import com.velnolio.fastmall.database.MallVisitPersistent;
import com.velnolio.fastmall.database.VersionPersistent;
import com.velnolio.fastmall.models.Mall;
import com.velnolio.fastmall.utils.image.FloorImage;
import com.velnolio.fastmall.utils.server.ServerHandler;
import com.velnolio.fastmall.utils.server.VersionServerHandler;
import com.velnolio.fastmall.views.MapView;
import com.velnolio.fastmall.views.dialogs.ProcessDialog;
import com.velnolio.fastmall.views.list.adapters.MallAdapter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONObject;

/**
 * Registered as a location listener on itself; onLocationChanged stores the fix that showNear and
 * getNearMalls rely on.
 */
public class MallList extends ListActivity implements LocationListener{

    // Mall Search
    private ArrayList<Mall> mallArrayList;
    private ProcessDialog processDialog;
    private MallAdapter mallAdapter;
    private String searchKeywords;

    // Selected Mall
    private Mall selectedMall;

    // Messsage
    private String processDialogMessage;

    // for the phone unique id
    private String deviceID;

    // Persistent Information
    private MallPersistent mallPersistent;

    // Showing Full List?
    private boolean showingFullList;

    // Sort By Name?
    private boolean sortByName;

    // Device Location
    private LocationManager locationManager;
    /**
     * Holds the last known fix or the first update delivered; it stays null until one arrives, and
     * showNear checks for that before starting the near loader.
     */
    private Location location;
    private String bestProvider;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mall_list);

        // Shown before any loading starts; returnRes dismisses it once the first list arrives.
        processDialog = new ProcessDialog(this,"Loading Data...");
        processDialog.show();

        mallPersistent = new MallPersistent();

        // showingFullList tells getNearMalls and the Show All item whether mallArrayList already
        // holds every mall. sortByName tells returnRes whether to sort before display.
        showingFullList = false;
        sortByName = true;

        // This id is sent as the deviceID parameter with each mall information request in
        // getMallInformation.
        deviceID = Settings.Secure.getString(getBaseContext().getContentResolver(),
                Settings.Secure.ANDROID_ID);

        //do all the stuff needed for the location start
        locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
        // Coarse accuracy with no altitude or speed is enough to rank malls by distance.
        Criteria criteria = new Criteria();
        criteria.setAccuracy(Criteria.ACCURACY_COARSE);
        criteria.setAltitudeRequired(false);
        criteria.setSpeedRequired(false);
        criteria.setPowerRequirement(Criteria.POWER_HIGH);
        // Passing true limits the choice to enabled providers, so bestProvider is null when none
        // is enabled; onResume tries again later in that case.
        bestProvider = locationManager.getBestProvider(criteria, true);
        if(bestProvider != null){
            location = locationManager.getLastKnownLocation(bestProvider);

            // With no cached fix, updates are requested with zero minimum time and distance;
            // onLocationChanged removes them after the first fix arrives.
            if(location==null){
                locationManager.requestLocationUpdates(bestProvider, 0, 0, this);
            }

        }
        //do all the stuff needed for the location end

        searchKeywords = null;
        Intent queryIntent = getIntent();
        String queryAction = queryIntent.getAction();
        // A search intent supplies keywords, and those switch the first load from recent malls to
        // the filtered all-malls loader.
        if(Intent.ACTION_SEARCH.equals(queryAction)) {
            searchKeywords = queryIntent.getStringExtra(SearchManager.QUERY);
        }


        mallArrayList = new ArrayList<Mall>();
        // The adapter gets a list of its own, separate from mallArrayList, and returnRes is the
        // only place that refills it, on the UI thread.
        mallAdapter = new MallAdapter(this, R.layout.mall_list_row, new ArrayList<Mall>());
        setListAdapter(mallAdapter);

        // Each loader fills mallArrayList on a worker thread, then posts returnRes to copy it into
        // the adapter on the UI thread.
        viewAllMalls = new Runnable(){
            public void run() {
                try{
                   // Only the recent list is set to allow deletion; the all and near lists disable
                   // it.
                   mallAdapter.setAllowDelete(false);
                   getFullContents();
                   runOnUiThread(returnRes);
                }catch(Throwable t){
                    runOnUiThread(returnRes);
                }
            }
        };

        viewNearMalls = new Runnable(){
            public void run() {
                try{
                    mallAdapter.setAllowDelete(false);
                    getNearMalls();
                    runOnUiThread(returnRes);
                }catch(Throwable t){
                    runOnUiThread(returnRes);
                }
            }
        };

        viewRecentMalls = new Runnable(){
            public void run() {
                try{
                    mallAdapter.setAllowDelete(true);
                    getRecentMalls();
                    runOnUiThread(returnRes);
                }catch(Throwable t){
                    runOnUiThread(returnRes);
                }
            }
        };

        // With no search, the screen opens on recently visited malls; a search opens the all-malls
        // loader filtered by the keywords.
        if(searchKeywords==null){
            Thread thread =  new Thread(null, viewRecentMalls);
            thread.start();
        }else{
            Thread thread =  new Thread(null, viewAllMalls);
            thread.start();
        }

        AdView mAdView = (AdView) findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);

    }

    public void refreshRecentMalls(){
        // Runs the recent loader on the calling UI thread rather than on a new worker, so the
        // database read and the post of returnRes both happen there.
        runOnUiThread(viewRecentMalls);
    }

    private void getFullContents() throws Throwable{

        // searchKeywords is passed through; it is null when the screen was not opened by a search.
        mallPersistent.getMallList(mallArrayList,searchKeywords);
        // Only an unfiltered load counts as the full list. Keywords are cleared after one use, so
        // later reloads, such as the near loader, fetch every mall.
        if(searchKeywords==null){
            showingFullList = true;
        }else{
            searchKeywords=null;
            showingFullList = false;
        }
        sortByName = true;

        lastAction = SHOW_ALL;
    }

    private void getRecentMalls() throws Throwable{
        MallVisitPersistent mallVisitPersistent = new MallVisitPersistent();

        // The list is cleared first because the near or all list may still be in it.
        mallArrayList.clear();

        // Order comes from getMostVisitedMalls, and sortByName is false so returnRes keeps that
        // order.
        ArrayList<Mall> mostVisitedMalls = mallVisitPersistent.getMostVisitedMalls();
        Iterator<Mall> ite = mostVisitedMalls.iterator();
        while(ite.hasNext()){
            mallArrayList.add(ite.next());
        }
        sortByName = false;

        lastAction = SHOW_RECENT;
    }

    private void getNearMalls() throws Throwable{
        // When the full list is already loaded it is reused; otherwise it is refetched with the
        // current keywords, which are null after any all-malls load.
        if(!showingFullList){
            mallArrayList.clear();
            mallPersistent.getMallList(mallArrayList, searchKeywords);
        }

        Iterator<Mall> ite = mallArrayList.iterator();

        double d = 0;
        double dLat = location.getLatitude();
        double dLng = location.getLongitude();

        // The distance below comes out in degrees of arc. Times 60 it gives nautical miles, and
        // times 1.1515 it gives statute miles.
        final double miles = 1.1515;

        // Degrees are turned into radians for Math.sin and Math.cos.
        double dLatPi = Math.PI * dLat / 180;

        Mall mall;

        // Each distance maps to its mall, while keys keeps the distances so they can be sorted.
        // Two malls at exactly the same distance share one map entry, the later one replacing the
        // earlier, but the distance appears twice in keys.
        HashMap<Double,Mall> hm = new HashMap<Double, Mall>();
        ArrayList<Double> keys = new ArrayList<Double>();


        double lat, lng, latPi;
        while(ite.hasNext()){

            mall = ite.next();

            lat=0.0;
            lng=0.0;

            // Blank or missing coordinates are skipped. A value that fails to parse leaves 0.0,
            // and any mall with a latitude or longitude of exactly 0.0 is left out of the ranking.
            if(mall.getLat()!=null && mall.getLng()!=null &&
                    !mall.getLat().trim().equals("") && !mall.getLng().trim().equals("")){
                try{
                    lat = Double.valueOf(mall.getLat());
                    lng = Double.valueOf(mall.getLng());
                }catch(Exception e){
                }

                if(lat!=0.0 && lng!=0.0){
                    latPi = Math.PI * lat / 180;
                    // Spherical law of cosines. For example, a mall one degree of latitude due
                    // north gives acos(cos 1°) = 1°, which is 1 × 60 × 1.1515 = 69.09 miles.
                    d = Math.acos(Math.sin(dLatPi) * Math.sin(latPi) + Math.cos(dLatPi) * Math.cos(latPi) * Math.cos((dLng - lng) * Math.PI / 180)) * 180 / Math.PI * 60 * miles;
                    hm.put(d,mall);
                    keys.add(d);
                }
            }

        }

        // The list is rebuilt from scratch, so malls without usable coordinates drop out of the
        // near view.
        mallArrayList.clear();

        if(keys.size()>0){
            // Ascending sort puts the closest first, and at most 10 malls are kept; fewer malls
            // with coordinates give a shorter list.
            Collections.sort(keys);
            for(int i = 0; i<keys.size() && i<10; i++ ){
                mallArrayList.add(hm.get(keys.get(i)));
            }
        }

        // The list now holds a subset, so Show All will reload, and returnRes keeps the distance
        // order instead of sorting by name.
        showingFullList = false;
        sortByName = false;

        lastAction = SHOW_NEAREST;
    }

    // Current Action Started
    // 0 - Default
    // 1 - Near Malls
    // 2 - All Malls
    // 3 - Recent Malls
    private int lastAction = 0;
    private final int SHOW_NEAREST = 1;
    private final int SHOW_ALL = 2;
    private final int SHOW_RECENT = 3;

    private Runnable viewNearMalls;
    private Runnable viewAllMalls;
    private Runnable viewRecentMalls;

    /**
     * Runs on the UI thread after each load, or after a load failed. It sorts by name when asked,
     * hides the progress dialog and shows mallArrayList in the adapter. An empty recent list offers to show the nearest malls
     * instead.
     */
    private Runnable returnRes = new Runnable() {

        public void run() {
            // Collections.sort uses Mall's own compareTo order, so Mall must implement Comparable.
            if(sortByName){
                Collections.sort(mallArrayList);
            }
            processDialog.dismiss();
            mallAdapter.clear();
            mallAdapter.addAll(mallArrayList);
            mallAdapter.notifyDataSetChanged();

            // The offer appears only after a recent-malls load that found nothing; Yes goes
            // through showNear, which makes its own location checks.
            if(lastAction == SHOW_RECENT &&
                    (mallArrayList==null || mallArrayList.size()==0 || mallArrayList.isEmpty()) ){
                AlertDialog.Builder builder = new AlertDialog.Builder(MallList.this);
                builder.setMessage("You do not have recent visited malls to display, do you want to see your nearest malls?")
                        .setCancelable(false)
                        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, final int id) {
                                showNear();
                            }
                        })
                        .setNegativeButton("No", new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, final int id) {
                                dialog.cancel();
                            }
                        });

                AlertDialog alert = builder.create();
                alert.show();
            }

        }
    };

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);

        // position indexes mallArrayList directly; this matches the adapter because returnRes
        // copied the list in the same order.
        selectedMall = mallArrayList.get(position);

        // Version checks, downloads and database writes run on a worker thread; any UI changes are
        // posted back through runOnUiThread.
        Thread thread =  new Thread(new Runnable() {
            public void run() {
                try {
                    getMallInformation();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });

        thread.start();
    }

    private Runnable updateProcessDialogMessageRunnable = new Runnable() {
        @Override
        public void run() {
            // The dialog is shown again if it was hidden, and the message is read from
            // processDialogMessage when the post runs, so two quick updates can both display the
            // later text.
            if(!processDialog.isShowing()){
                processDialog.show();
            }
            processDialog.setMessage(processDialogMessage);
        }
    };

    private Runnable moveToNextActivity = new Runnable() {
        @Override
        public void run() {
            processDialog.dismiss();
            Intent intent = new Intent();
            // Malls flagged with a map open MapView; the rest open StoreList with a no-title
            // theme, which makes StoreList open store details instead of returning a picked point.
            if(selectedMall.getHasMap()==1){
                intent.setClass(MallList.this, MapView.class);
            }else{
                intent.setClass(MallList.this, StoreList.class);
                intent.putExtra("themeId", android.R.style.Theme_NoTitleBar);
            }
            intent.putExtra("mallId", selectedMall.getId());
            startActivity(intent);
        }
    };

    /**
     * With a Mall id, get thorough the information of a mall object from persistent or server
     * depending on status
     */
    private void getMallInformation() throws Exception{
        // Four cases follow. With no local or remote version, only an error message is shown and
        // nothing opens. With only a local version, the error is shown but the stored data still
        // opens. With a remote version that is new or differs, the mall is downloaded before
        // opening. With equal versions, the download is skipped.
        updateProcessDialogMessage("Checking For Updates...");

        VersionPersistent versionPersistent = new VersionPersistent();
        String localMallVersion = versionPersistent.getMallVersion(String.valueOf(selectedMall.getId()));

        VersionServerHandler versionServerHandler = new VersionServerHandler();
        String remoteMallVersion = versionServerHandler.getMallVersion(String.valueOf(selectedMall.getId()));

        if( localMallVersion!=null || remoteMallVersion!=null ){

            if( remoteMallVersion!=null ){

                if( localMallVersion == null ||
                        ( localMallVersion!=null &&
                                !remoteMallVersion.equals(localMallVersion) ) ){

                    try {

                        updateProcessDialogMessage("Downloading Information...");

                        ServerHandler sh = new ServerHandler();
                        sh.setClassName("Malls");
                        sh.setMethod("getMallInformation");
                        sh.addParam("mallId", String.valueOf(selectedMall.getId()));
                        sh.addParam("deviceID", deviceID);

                        final String response = sh.getServerResponse();

                        updateProcessDialogMessage("Updating Information...");

                        // The server response is parsed as one JSON object describing the mall,
                        // including its floors.
                        Mall mall = new Mall(new JSONObject(response));

                        // The whole mall is stored in one transaction. A false result from
                        // updateRecursiveMall throws, so endTransaction runs without
                        // setTransactionSuccessful and the writes are rolled back.
                        DatabaseManager.getInstance().getDatabase().beginTransaction();
                        try {
                            if (!mallPersistent.updateRecursiveMall(mall))
                                throw new Exception("Mall " + mall.getId() + " could not be stored");
                            DatabaseManager.getInstance().getDatabase().setTransactionSuccessful();
                        } finally {
                            DatabaseManager.getInstance().getDatabase().endTransaction();
                        }

                        if(mall.getHasMap()==1){
                            updateProcessDialogMessage("Downloading Maps...");
                            FloorImage floorImage = new FloorImage();

                            // The map name of every floor is collected and each one is saved to
                            // the device. An IOException on one map skips only that map.
                            String[] names = new String[mall.getFloors().size()];
                            for(int i = 0; i<mall.getFloors().size(); i++ ){
                                names[i] = mall.getFloors().get(i).getMap();
                            }

                            if(names.length>0){

                                for(int i = 0; i<names.length; i++ ){
                                    try{ floorImage.saveBitmapOnDevice(names[i]); }catch(IOException e){}
                                }
                            }
                        }

                        // Asks the runtime to finalize and collect after the bitmap work before
                        // continuing.
                        Runtime.getRuntime().runFinalization();
                        System.gc();


                        // The version is stored only after data and maps were written. Any
                        // exception above skips this, so the old version stays and the next tap
                        // downloads again.
                        if(localMallVersion==null){
                            versionPersistent.insertMallVersion(String.valueOf(selectedMall.getId()), remoteMallVersion);
                        }else{
                            versionPersistent.updateMallVersion(String.valueOf(selectedMall.getId()), remoteMallVersion);
                        }

                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                }
            }else{
                updateProcessDialogMessage("No Server Connection Detected. Please Try Again.");
            }

            // Every successful open counts as a visit, and these visits feed the most-visited list
            // that getRecentMalls shows.
            MallVisitPersistent mallVisitPersistent = new MallVisitPersistent();
            mallVisitPersistent.updateVisitOnMall(selectedMall.getId());

            runOnUiThread(moveToNextActivity);
        }else{
            updateProcessDialogMessage("No Server Connection Detected. Please Try Again.");
        }
    }

    /**
     * The message goes into a shared field read by the posted Runnable, so this is safe to call
     * from the worker thread.
     */
    private void updateProcessDialogMessage(String message){
        processDialogMessage = message;

        runOnUiThread(updateProcessDialogMessageRunnable);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.mall_list_menu, menu);
        return true;
    }

    @Override
    public void onOptionsMenuClosed(Menu menu) {
        // The legacy options panel is built and shown again only once its menu is invalidated.
        invalidateOptionsMenu();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The checks are independent ifs, and each one compares against a different menu id.
        if( id == R.id.showNear ){
            showNear();
        }
        // Show All is ignored while the full list is already on screen; otherwise both lists are
        // cleared and the all-malls loader is restarted.
        if( id == R.id.showAll && !showingFullList ){
            mallArrayList.clear();
            mallAdapter.clear();

            Thread thread =  new Thread(null, viewAllMalls);
            thread.start();

            processDialog.show();
        }
        if( id == R.id.showRecent  ){
            mallArrayList.clear();
            mallAdapter.clear();

            Thread thread =  new Thread(null, viewRecentMalls);
            thread.start();

            processDialog.show();
        }
        if( id == R.id.close  ){
            finish();
        }
        return true;
    }

    private void showNear(){

        // Three cases: an enabled provider with a fix starts the near loader, an enabled provider
        // without a fix asks the user to wait, and no enabled provider offers the location
        // settings screen.
        if(bestProvider!=null && locationManager.isProviderEnabled(bestProvider)){
            if(location==null){
                AlertDialog.Builder builder = new AlertDialog.Builder(MallList.this);
                builder.setMessage("FastMall cannot determine your current location, please wait a few seconds and try again")
                        .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, final int id) {
                                dialog.cancel();
                            }
                        });
                AlertDialog alert = builder.create();
                alert.show();
            }else{
                Thread thread =  new Thread(null, viewNearMalls);
                thread.start();

                processDialog.show();
            }
        }else{
            String message = "FastMall wants to detect your current location. Would you like to turn on GPS to detect it?";
            AlertDialog.Builder builder = new AlertDialog.Builder(MallList.this);
            builder.setMessage(message).setCancelable(false).setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                public void onClick(final DialogInterface dialog, final int id) {
                    // Opens the system location settings; onResume picks a provider again when the
                    // user comes back.
                    startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                }
            }).setNegativeButton("No", new DialogInterface.OnClickListener() {
                public void onClick(final DialogInterface dialog, final int id) {
                    dialog.cancel();
                }
            });

            AlertDialog alert = builder.create();
            alert.show();
        }

    }

    @Override
    protected void onResume() {
        super.onResume();

        // A provider is picked again when none was available or the current one was disabled, for
        // example after the user changes location settings. Updates are then requested so a fix
        // can arrive.
        if(bestProvider==null){
            locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
            Criteria criteria = new Criteria();
            criteria.setAccuracy(Criteria.ACCURACY_COARSE);
            criteria.setAltitudeRequired(false);
            criteria.setSpeedRequired(false);
            criteria.setPowerRequirement(Criteria.POWER_HIGH);
            bestProvider = locationManager.getBestProvider(criteria, true);
            if(bestProvider != null){
                locationManager.requestLocationUpdates(bestProvider, 0, 0, this);
            }
        }else{
            if(!locationManager.isProviderEnabled(bestProvider)){
                locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
                Criteria criteria = new Criteria();
                criteria.setAccuracy(Criteria.ACCURACY_COARSE);
                criteria.setAltitudeRequired(false);
                criteria.setSpeedRequired(false);
                criteria.setPowerRequirement(Criteria.POWER_HIGH);
                bestProvider = locationManager.getBestProvider(criteria, true);
                if(bestProvider != null){
                    locationManager.requestLocationUpdates(bestProvider, 0, 0, this);
                }
            }
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Updates still asked for when no fix came in stop with the list.
        locationManager.removeUpdates(this);
    }

    @Override
    public void onLocationChanged(Location location) {
        // Only the first fix is needed, so updates stop as soon as one arrives.
        this.location = location;
        locationManager.removeUpdates(this);
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {}

    @Override
    public void onProviderEnabled(String provider) { }

    @Override
    public void onProviderDisabled(String provider) {}

}
