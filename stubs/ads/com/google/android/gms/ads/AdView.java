// Stand-in for the ad service's AdView: ad services are not rebuilt here. It is a plain empty
// view that layouts can hold, and loadAd loads nothing.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {
    public AdView(Context context) {
        super(context);
    }

    /**
     * The attributes go only to FrameLayout. The real AdView reads its ad size and ad unit id from
     * these layout attributes, and this stub ignores them.
     */
    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void loadAd(AdRequest adRequest) {
    }
}
