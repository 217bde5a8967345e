/*
 * Lists the named stores of one mall from the local database, sorted by name. A worker thread
 * fills storeArrayList, and returnRes then moves the rows into the adapter on the UI thread. The
 * themeId extra picks the mode. Under the default dialog theme, a tap returns the store's point id
 * as the Activity result. Under any other theme, a tap opens StoreDetail for that store.
 */
package com.velnolio.fastmall.views.list;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ListView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.velnolio.fastmall.R;
import com.velnolio.fastmall.database.DatabaseManager;
import com.velnolio.fastmall.database.SmartCursor;
import com.velnolio.fastmall.models.Point;
import com.velnolio.fastmall.views.StoreDetail;
import com.velnolio.fastmall.views.dialogs.ProcessDialog;
import com.velnolio.fastmall.views.list.adapters.StoreAdapter;

import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

public class StoreList extends ListActivity {

    private int mallId;
    private int themeId;
    private ProcessDialog processDialog;
    private StoreAdapter storeAdapter;

    protected ArrayList<Point> storeArrayList = null;

    private Runnable viewStores;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        Intent intent = getIntent();
        // A missing mallId extra gives 0, which is used in the query as it stands.
        mallId = intent.getIntExtra("mallId", 0);
        // Without a themeId extra the dialog theme is used, and onListItemClick treats that as
        // picker mode; -1 keeps the manifest theme.
        themeId = intent.getIntExtra("themeId", android.R.style.Theme_Dialog);
        if(themeId!=-1){
            setTheme(themeId);
        }

        // setTheme comes before super.onCreate and requestWindowFeature comes before
        // setContentView, because Android applies both only when set before the content view.
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.stores_list);

        storeArrayList = new ArrayList<Point>();
        // The adapter has its own list and receives storeArrayList's rows only through returnRes.
        storeAdapter = new StoreAdapter(this, R.layout.stores_list_row, new ArrayList<Point>());
        setListAdapter(storeAdapter);

        processDialog = new ProcessDialog(this,"Loading Data...");
        processDialog.show();

        viewStores = new Runnable(){
            public void run() {
                try{
                    getContents();
                }catch(Exception ex){
                    Logger.getLogger(StoreList.class.getName()).log(Level.SEVERE, null, ex);
                    runOnUiThread(returnRes);
                }
            }
        };
        Thread thread =  new Thread(null, viewStores);
        thread.start();

        AdView mAdView = (AdView) findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);

    }

    private void getContents() throws Exception{

        // Joins this mall's floors to their points, keeping only point_type 7 with a non-empty
        // store name. The column order fixes the indexes read below: 0 store id, 1 name, 2 level,
        // 3 point id, 4 floor id.
        String query =
                "SELECT " +
                "store_id, " +
                "store_name, " +
                "level, " +
                "point_id, " +
                "f.id " +
                "FROM floors f, points p " +
                "WHERE f.mall_id = " + mallId +
                " AND p.floor_id = f.id " +
                "AND point_type =  7 " +
                "AND store_name <> '' " +
                "ORDER BY store_name ASC";

        DatabaseManager db = DatabaseManager.getInstance();
        SmartCursor c = db.rawQuery(query);

        // An empty result skips the loop and leaves the list empty; the cursor is still closed.
        if (c.moveToFirst()) {
            do {
                Point p = new Point();
                p.setStoreId(c.getIntFromString(0));
                p.setStoreName(c.getString(1));
                p.setLevel(c.getString(2));
                p.setPointId(c.getIntFromString(3));
                p.setFloorId(c.getIntFromString(4));
                storeArrayList.add(p);
            } while (c.moveToNext());
        }

        c.close();

        // The adapter gets the new rows only on the UI thread.
        runOnUiThread(returnRes);
    }

    private Runnable returnRes = new Runnable() {
        public void run() {
            processDialog.dismiss();
            // addAll appends, which works because the list is loaded once per Activity.
            storeAdapter.addAll(storeArrayList);
            storeAdapter.notifyDataSetChanged();
        }
    };

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);

        Point p = storeArrayList.get(position);

        // Picker mode returns only the point id to the caller and closes.
        if(themeId == android.R.style.Theme_Dialog){

            Intent intent = new Intent();
            intent.putExtra("pointId", p.getPointId());
            setResult(RESULT_OK, intent);

            finish();
        }else{
            Intent intent = new Intent(this, StoreDetail.class);
            intent.putExtra("storeId", p.getStoreId());
            intent.putExtra("floorId", p.getFloorId());
            startActivity(intent);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.stores_list, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every menu item is reported as handled, and none of them does anything.
        return true;
    }
}
