/*
 * Binds each Mall to a recycled or newly inflated row that shows its name and address, plus a
 * delete button whose visibility follows allowDelete. Tapping delete removes the mall's stored
 * data and asks the hosting MallList to reload its recent malls.
 */
package com.velnolio.fastmall.views.list.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.velnolio.fastmall.R;
import com.velnolio.fastmall.database.MallPersistent;
import com.velnolio.fastmall.models.Mall;
import com.velnolio.fastmall.views.list.MallList;

import java.util.ArrayList;

/**
 * Adapter for the mall list; each row shows the mall name and address. With allowDelete a row
 * also offers to remove the mall's downloaded data.
 */
public class MallAdapter extends ArrayAdapter<Mall> {

    /**
     * The same list handed to the superclass, so rows always read the adapter's current contents.
     */
    private ArrayList<Mall> items;
    // Read only when rows are bound, so worker threads may set it.
    private boolean allowDelete;

    public MallAdapter(Context context, int textViewResourceId, ArrayList<Mall> items) {
        super(context, textViewResourceId, items);
        this.items = items;
    }

    public void setAllowDelete(boolean allowDelete) {
        this.allowDelete = allowDelete;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        // A recycled row keeps its old texts and listener, and every step below overwrites them.
        if (v == null) {
            LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.mall_list_row, null);
        }

        final Mall mall = items.get(position);
        ((TextView) v.findViewById(R.id.mallname)).setText(mall.getName());
        ((TextView) v.findViewById(R.id.malladdress)).setText(mall.getAddress());

        Button delete = (Button) v.findViewById(R.id.delete);
        delete.setVisibility(allowDelete ? View.VISIBLE : View.GONE);
        // Set again on every bind, because a recycled button would otherwise delete the mall of
        // its earlier row.
        delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    new MallPersistent().removeMall(mall.getId());
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                ((MallList) getContext()).refreshRecentMalls();
            }
        });
        return v;
    }
}
