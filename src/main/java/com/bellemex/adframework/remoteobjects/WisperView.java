/*
 * Bridges a native Android ViewGroup to a remote object named wisp.ui.View, so remote calls can
 * size, nest and reparent it. Every change that touches the view is posted to the main looper, so
 * it lands asynchronously and in call order. setRemoteObjectController must run first, because it
 * supplies the Context that runOnMainLooper and the default FrameLayout need. The frame is cached
 * in viewFrame and applied again once a parent appears, and subview ids are resolved to instances
 * through the controller before their views are attached.
 */
package com.bellemex.adframework.remoteobjects;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Handler;
import android.view.Display;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.bellemex.wisper.base.Wisper;
import com.bellemex.wisper.classrepresentation.RPCClass;
import com.bellemex.wisper.classrepresentation.RPCClassProperty;
import com.bellemex.wisper.classrepresentation.RPCClassPropertyMode;
import com.bellemex.wisper.classrepresentation.RPCMethodParameterType;
import com.bellemex.wisper.controller.RemoteObjectController;

import java.util.ArrayList;
import java.util.HashMap;

public class WisperView implements Wisper {

    protected ViewGroup view;
    protected RemoteObjectController remoteObjectController;
    protected ArrayList<WisperView> subViews;
    protected Object[] subViewReferences;

    private WisperView superView;
    private boolean userInteractionEnabled;
    private boolean opacity;
    private boolean allowsSubViews;

    protected Context context;
    /**
     * Last requested frame in parent coordinates, kept even when it cannot be applied yet; it
     * stays null until the first setFrame runnable has run.
     */
    Rect viewFrame;

    public static RPCClass registerRpcClass() {

        RPCClass rpcc = new RPCClass(WisperView.class, "wisp.ui.View");
        rpcc.addProperty(new RPCClassProperty("frame", RPCClassPropertyMode.READ_WRITE, "setFrame", RPCMethodParameterType.HASHMAP));

        rpcc.addProperty(new RPCClassProperty("superview", RPCClassPropertyMode.READ_WRITE, "setSuperView", RPCMethodParameterType.INSTANCE));
        rpcc.addProperty(new RPCClassProperty("subviews", RPCClassPropertyMode.READ_WRITE, "setSubViewReferences", RPCMethodParameterType.ARRAY));

        rpcc.addProperty(new RPCClassProperty("opacity", RPCClassPropertyMode.READ_WRITE, "setOpacity", RPCMethodParameterType.NUMBER));
        rpcc.addProperty(new RPCClassProperty("userInteractionEnabled", RPCClassPropertyMode.READ_WRITE, "setUserInteractionEnabled", RPCMethodParameterType.BOOLEAN));
        rpcc.addProperty(new RPCClassProperty("allowsSubviews", RPCClassPropertyMode.READ_ONLY, "setAllowsSubviews", RPCMethodParameterType.BOOLEAN));

        return rpcc;
    }

    public void setFrame(final HashMap frame) {

        // The frame is recorded and applied inside the posted runnable, so getFrame returns the
        // old value until the main thread has run it.
        runOnMainLooper(new Runnable() {

            @Override
            public void run() {
                Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
                Point screenSize = new Point();
                display.getSize(screenSize);
                int screen_W = screenSize.x;
                int screen_H = screenSize.y;

                System.out.println("Display : " + screen_W + " , " + screen_H);

                // Each key must be present and boxed as an Integer: a missing key fails on
                // unboxing, and a Double or Long fails the cast.
                int width = (Integer) frame.get("width");
                int height = (Integer) frame.get("height");
                int x = (Integer) frame.get("x");
                int y = (Integer) frame.get("y");

                // For x=10, y=20, width=100, height=50 this gives Rect(10, 20, 110, 70), from
                // which getFrame recovers width 100 and height 50.
                viewFrame = new Rect(x, y, x + width, y + height);

                synchronized (this) {

                    // Without a parent only viewFrame is stored, and setSuperView applies it after
                    // attaching; parents other than FrameLayout or RelativeLayout get no layout
                    // change.
                    if (view.getParent() != null) {

                        if (view.getParent() instanceof FrameLayout) {

                            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(width, height);
                            view.setLayoutParams(layoutParams);

                            // Position is set by translation rather than margins, so it is an
                            // offset from wherever the parent lays the view out.
                            view.setTranslationX(x);
                            view.setTranslationY(y);

                        } else if (view.getParent() instanceof RelativeLayout) {

                            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(width, height);
                            view.setLayoutParams(layoutParams);

                            view.setTranslationX(x);
                            view.setTranslationY(y);
                        }
                    }
                }
            }
        });
    }

    /**
     * Reports the cached frame, not the view's measured bounds, so it reflects the last request
     * even if that was never applied.
     */
    public HashMap getFrame() {

        if(viewFrame == null)
            return null;

        HashMap map = new HashMap();

        map.put("x", viewFrame.left);
        map.put("y", viewFrame.top);
        map.put("width", viewFrame.width());
        map.put("height", viewFrame.height());

        return map;
    }

    public void setSuperView(final WisperView superView) {

        // superView must be non-null, since the posted runnable dereferences it.
        this.superView = superView;

        runOnMainLooper(new Runnable() {

            @Override
            public void run() {
                // Applying the frame again through setFrame posts a further runnable, so layout
                // params that match the new parent's type are set one main-loop turn after
                // attachment.
                superView.getView().addView(WisperView.this.view);
                // A frame set before the view had a parent is applied now that it has one.
                if (viewFrame != null)
                    setFrame(getFrame());
            }
        });
    }

    public WisperView getSuperView() {
        return superView;
    }

    public void setSubViewReferences(Object[] subViewReferences) {
        this.subViewReferences = subViewReferences;
        this.setSubViews(this.fetchSubViewInstances(subViewReferences));
    }

    public Object[] getSubViewReferences() {
        return this.subViewReferences;
    }

    protected void setSubViews(ArrayList<WisperView> subViews) {
        this.subViews = subViews;
        this.refreshViewSubViews(subViews);
    }

    protected ArrayList<WisperView> getSubViews() {
        return this.subViews;
    }

    private void refreshViewSubViews(final ArrayList<WisperView> list) {
        runOnMainLooper(new Runnable() {

            @Override
            public void run() {
                // Clearing first makes the child order match the list exactly; later entries are
                // added last and so draw on top.
                WisperView.this.view.removeAllViews();
                for (WisperView subView : list) {
                    ViewGroup child = subView.getView();
                    WisperView.this.view.addView(child);
                }
            }
        });
    }

    private ArrayList<WisperView> fetchSubViewInstances(Object[] subViewReferences) {

        ArrayList<WisperView> instances = new ArrayList();

        // Every reference must be a String id known to the controller, and the array itself must
        // not be null.
        for (Object reference : subViewReferences) {
            instances.add((WisperView) this.remoteObjectController.getWisperClassInstance((String) reference).getInstance());
        }

        return instances;
    }

    protected void setOpacity(Number opacity) {
    }

    public void setUserInteractionEnabled(Boolean userInteractionEnabled) {
        this.userInteractionEnabled = userInteractionEnabled;
    }

    public ViewGroup getView() {
        return view;
    }

    public void setView(ViewGroup view) {
        this.view = view;
    }

    @Override
    public void setRemoteObjectController(RemoteObjectController remoteObjectController) {
        this.remoteObjectController = remoteObjectController;
        // The controller's "context" extra must hold a Context; it is used for every view created
        // here and for every main-looper post.
        this.context = (Context) remoteObjectController.getExtra("context");

        if (this.view == null) {
            this.view = new FrameLayout(this.context);
        }
    }

    @Override
    public void destruct() {
    }

    /**
     * Always posts, even from the main thread, so callers never see the effect at once; posts run
     * in the order they were made.
     */
    protected void runOnMainLooper(Runnable runnable) {
        new Handler(context.getMainLooper()).post(runnable);
    }
}
