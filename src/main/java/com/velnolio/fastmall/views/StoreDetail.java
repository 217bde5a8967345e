/*
 * Shows one store's name, level, description, phone and logo, read from the local database for the
 * point, or the store and floor, passed in the launching Intent. onCreate fills the text views at
 * once, hides the description and phone rows when those values are empty, records the view in
 * Tracking and makes the phone row dial the number. The logo is fetched from the network on a
 * background thread and handed to the UI thread through the assignLogo runnable, which reads the
 * logo and storeLogo fields. An ad banner is loaded last.
 */
package com.velnolio.fastmall.views;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.velnolio.fastmall.R;
import com.velnolio.fastmall.database.DatabaseManager;
import com.velnolio.fastmall.utils.Tracking;
import com.velnolio.fastmall.utils.image.StoreLogoImage;

public class StoreDetail extends Activity {
    /**
     * Written by the background thread and read by assignLogo on the UI thread.
     */
    private Bitmap logo;
    private ImageView storeLogo;
    /**
     * Set in onCreate before the logo thread starts, so that thread sees the value.
     */
    private String logoName;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.store_detail);

        // Final so the click listener can read the shown name for tracking.
        final TextView storeName = (TextView) findViewById(R.id.store_name);
        TextView storeLevel = (TextView) findViewById(R.id.store_level);
        TextView storeDescription = (TextView) findViewById(R.id.store_description);
        TextView storePhone = (TextView) findViewById(R.id.phone_number);
        this.storeLogo = (ImageView) findViewById(R.id.store_logo);
        RelativeLayout phoneContainer = (RelativeLayout) findViewById(R.id.phone_container);
        RelativeLayout descriptionContainer = (RelativeLayout) findViewById(R.id.description_container);

        Intent intent = this.getIntent();
        // Missing extras default to 0, which the query choice below treats as not given.
        final int pointId = intent.getIntExtra("pointId", 0);
        final int storeId = intent.getIntExtra("storeId", 0);
        final int floorId = intent.getIntExtra("floorId", 0);

        String sql = "";
        // Example: pointId 12 with the other two at 0 looks up by point, while pointId 12 with
        // storeId 5 and floorId 3 looks up store 5 on floor 3 and ignores the point.
        if (pointId != 0 && storeId == 0 && floorId == 0) {
            sql = "SELECT store_name, store_description,store_phone, level,store_logo FROM points p, floors f WHERE f.id = p.floor_id AND point_id = " + pointId;
        } else {
            sql = "SELECT store_name, store_description,store_phone, level,store_logo FROM points p, floors f WHERE f.id = p.floor_id AND store_id= " + storeId + " AND f.id = " + floorId;
        }


        Cursor c = DatabaseManager.getInstance().rawQuery(sql);
        // Columns follow the SELECT order: 0 name, 1 description, 2 phone, 3 level, 4 logo. With
        // no matching row the views keep their layout text and logoName stays null.
        if (c.moveToFirst()) {
            storeName.setText(c.getString(0));
            storeLevel.setText("Level " + c.getString(3));

            String description = c.getString(1);
            // The literal text "null" counts as empty here, and the same test is applied to the
            // phone and the logo name below.
            if (description != null && !description.trim().equals("") && !description.equals("null")) {
                storeDescription.setText(description);
            } else {
                descriptionContainer.setVisibility(View.GONE);
            }
            String phoneNumber = c.getString(2);

            if (phoneNumber != null && !phoneNumber.trim().equals("") && !phoneNumber.equals("null")) {
                storePhone.setText("Call Store " + phoneNumber);
            } else {
                phoneContainer.setVisibility(View.GONE);
            }

            this.logoName = c.getString(4);
        }
        c.close();

        // Runs whether or not a row was found, using whatever name text the view currently shows.
        Tracking.getInstance().trackViewStoreDetail(storeName.getText().toString(), storeId, pointId, floorId);

        phoneContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Tracking.getInstance().trackCallStore(storeName.getText().toString(),  storeId,  pointId,  floorId);
                TextView storePhone = (TextView) v.findViewById(R.id.phone_number);
                // Strips the display prefix added above to recover the number; ACTION_CALL dials
                // at once and needs the CALL_PHONE permission.
                String uri = "tel:" + storePhone.getText().toString().replace("Call Store ", "");
                startActivity(new Intent(Intent.ACTION_CALL, Uri.parse(uri)));
            }
        });

        // Load the store logo off the UI thread, then show it on the UI thread
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Without a usable logo name nothing is fetched and assignLogo is never posted.
                if (logoName != null && !logoName.trim().equals("") && !logoName.equals("null")) {
                    StoreLogoImage sli = new StoreLogoImage();
                    // Always fetches from the network; the local cache in RemoteImage is neither
                    // read nor written here, though creating StoreLogoImage does make the local
                    // logo directory if it is missing.
                    logo = sli.getRemoteBitmap(logoName);

                    runOnUiThread(assignLogo);
                }
            }
        }).start();

        AdView mAdView = (AdView) findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);
    }

    /**
     * Created with the activity, so it exists before onCreate starts the thread; a null logo
     * leaves the image view as it was.
     */
    private Runnable assignLogo = new Runnable() {
        @Override
        public void run() {
            if (logo != null) {
                storeLogo.setImageBitmap(logo);
            }
        }
    };
}
