/*
 * Header back button. It shows a default image when the layout gave none, and once bound to an
 * activity a click finishes that activity, first starting the screen for targetAction if one is
 * set. setBackListener, attach and setTarget all go through setActivity, which registers the
 * button as its own click listener; until then clicks do nothing. release and detach drop the
 * listener and the activity, but targetAction stays set.
 */
package com.ralnovio.reversiworld.widget;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.ralnovio.reversiworld.utils.DrawableCache;

/**
 * The back button in the screens' headers: a click closes its activity, after opening the target
 * screen when one is set.
 */
public class BackButton extends ImageView implements View.OnClickListener {

    private Activity activity;
    private String targetAction;

    public BackButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Only fills in the image when the XML attributes supplied none.
        if (getDrawable() == null) {
            setImageDrawable(DrawableCache.getInstance().getDrawable(context, "button_back"));
        }
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
        setOnClickListener(this);
    }

    public void setBackListener(Activity activity) {
        setActivity(activity);
    }

    public void attach(Activity activity) {
        setActivity(activity);
    }

    // A click opens the screen of this intent action, then closes the activity.
    public void setTarget(Activity activity, String action) {
        targetAction = action;
        setActivity(activity);
    }

    public void release() {
        setOnClickListener(null);
        activity = null;
    }

    public void detach() {
        release();
    }

    @Override
    public void onClick(View v) {
        // Covers onClick being called directly after release, or before any activity was bound.
        if (activity == null) {
            return;
        }
        if (targetAction != null) {
            // The intent carries only the action, so an activity must resolve it, or startActivity
            // throws ActivityNotFoundException.
            activity.startActivity(new Intent(targetAction));
        }
        activity.finish();
    }
}
