/*
 * Wraps a plain dialog that shows a message next to a loading spinner. It is titleless and uses
 * the app's own layout and background. Both constructors build the view first, so setMessage can
 * be called as soon as the dialog exists.
 */
package com.velnolio.fastmall.views.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.velnolio.fastmall.R;

public class ProcessDialog extends Dialog {

    private TextView messageView;
    private ImageView loadingSpinner;

    /**
     * Shows the given message straight away; init must run first, because setMessage writes into
     * the view that init looks up.
     */
    public ProcessDialog(Context context, String message) {
        super(context);
        init(context);
        setMessage(message);
    }

    /**
     * Leaves the message view with whatever text the layout gives it until setMessage is called.
     */
    public ProcessDialog(Context context) {
        super(context);
        init(context);
    }

    private void init(Context context){

        // The no-title request has to come before setContentView, because Android rejects window
        // feature requests once content has been set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.fastmall_dialog);
        getWindow().setBackgroundDrawableResource(R.drawable.process_dialog_background);
        messageView = (TextView)findViewById(R.id.message);
        loadingSpinner = (ImageView)findViewById(R.id.loadingSpinner);

        // The spinner is animated in code only when the layout gave it no background drawable.
        if(loadingSpinner.getBackground() == null){
            loadingSpinner.startAnimation(AnimationUtils.loadAnimation(context, R.anim.progress_small));
        }
    }

    public void setMessage(String message) {
        messageView.setText(message);
    }

}
