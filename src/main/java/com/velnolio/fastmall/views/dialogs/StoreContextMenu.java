package com.velnolio.fastmall.views.dialogs;

import android.app.Dialog;
import android.content.Context;

import com.velnolio.fastmall.R;

/**
 * A Context menu box to display specific store details by the user
 */
public class StoreContextMenu extends Dialog {

    /**
     * The layout is set at construction, so the dialog can be shown once created.
     */
    public StoreContextMenu(Context context) {
        super(context);
        setContentView(R.layout.mapview_store_dialog);
    }

    public void registerTakeMeThereEvent(){

    }

}
