/*
 * Binds a list of Point records to rows of a list view, showing each store's name in one text
 * field and its level text in the other. getView reuses a recycled row when one is offered,
 * otherwise inflates a new one, then fills it from the Point at that position and sets the row's
 * view id to the store id.
 */
package com.velnolio.fastmall.views.list.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.velnolio.fastmall.R;
import com.velnolio.fastmall.models.Point;

import java.util.ArrayList;

public class StoreAdapter extends ArrayAdapter<Point> {

     /**
      * Same list handed to the superclass; getView reads each row's Point from this reference.
      */
     private ArrayList<Point> items;

     public StoreAdapter(Context context, int textViewResourceId, ArrayList<Point> items) {
             super(context, textViewResourceId, items);
             this.items = items;
     }

     @Override
     public View getView(int position, View convertView, ViewGroup parent) {
             
    	 View v = convertView;
             if (v == null) {
                 LayoutInflater vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                 // Inflated only when no recycled row is offered; with a null root the layout's
                 // own root layout parameters are not attached.
                 v = vi.inflate(R.layout.stores_list_row, null);
             }
             
             Point point = items.get(position);
             if (point != null) {
                     // A null Point skips all of this, so a recycled row keeps whatever text it
                     // showed before.
                     v.setId(point.getStoreId());
                     TextView tt = (TextView) v.findViewById(R.id.mallname);
                     TextView bt = (TextView) v.findViewById(R.id.malladdress);
                     
                     if (tt != null) {
                           tt.setText(point.getStoreName());
                     }
                     if(bt != null){
                           bt.setText(point.getLevelVerbose());
                     }
            }
            return v;
      }
}
