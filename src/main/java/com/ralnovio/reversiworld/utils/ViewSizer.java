/*
 * The sizing helpers write pixel values straight into a view's layout params. The row builders
 * inflate one list_row layout through createRow, fill its icon from DrawableCache and its title,
 * subtitle and price, and set outer margins by ItemPosition. List, menu and store rows differ only
 * in which of subtitle and price they fill. Many public methods are aliases of setSize, setWidth
 * or getDisplayMetrics.
 */
package com.ralnovio.reversiworld.utils;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralnovio.reversiworld.R;

/**
 * Sizes and places views in pixels, and builds the icon rows of the menus, lists and the store.
 */
public class ViewSizer {

    // Where an item sits in its group; the first and last items get a gap on their outer side.
    public enum ItemPosition { TOP, MIDDLE, BOTTOM }

    public static DisplayMetrics getDisplayMetrics(Activity activity) {
        return AppUtils.getDisplayMetrics(activity);
    }

    public static DisplayMetrics getScreenMetrics(Activity activity) {
        return AppUtils.getDisplayMetrics(activity);
    }

    public static void setSize(View view, int width, int height) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        // A view not yet in a layout has no params; plain ViewGroup params are made, and a parent
        // converts them to its own kind when the view is added.
        if (params == null) {
            params = new ViewGroup.LayoutParams(width, height);
        }
        params.width = width;
        params.height = height;
        view.setLayoutParams(params);
    }

    public static void setFixedSize(View view, int width, int height) {
        setSize(view, width, height);
    }

    public static void setWidth(View view, int width) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        // Keeps the current height; a view with no params yet gets WRAP_CONTENT as its height.
        setSize(view, width, params == null ? ViewGroup.LayoutParams.WRAP_CONTENT : params.height);
    }

    public static void setViewWidth(View view, int width) {
        setWidth(view, width);
    }

    public static void setButtonWidth(TextView view, int width) {
        setWidth(view, width);
    }

    public static void setFieldWidth(EditText view, int width) {
        setWidth(view, width);
    }

    // Places a view inside a RelativeLayout at a pixel position.
    public static void place(View view, int left, int top, int width, int height) {
        // New params replace any earlier ones, so rules and other margins set before are lost; the
        // margins take effect only when the parent is a RelativeLayout.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, height);
        params.leftMargin = left;
        params.topMargin = top;
        view.setLayoutParams(params);
    }

    // As place, with every value in dp-like units multiplied by scale.
    public static void placeScaled(View view, float left, float top, int width, int height, float scale) {
        // Each value is scaled and then truncated toward zero: a left of 10.6 at scale 1.5 gives
        // 15.9 and so 15 px, and a width of 48 at scale 2.0 gives 96 px.
        place(view, (int) (left * scale), (int) (top * scale), (int) (width * scale), (int) (height * scale));
    }

    public static View createListItem(Context context, ItemPosition position, LayoutInflater inflater, String drawableName,
                                      int iconSize, String title, String subtitle, View.OnClickListener listener) {
        return createRow(context, position, inflater, drawableName, iconSize, title, subtitle, null, listener);
    }

    public static View createMenuItem(Context context, ItemPosition position, LayoutInflater inflater, String drawableName,
                                      int iconSize, String title, float density, View.OnClickListener listener) {
        // Menu rows show the title alone; subtitle and price are both hidden.
        return createRow(context, position, inflater, drawableName, iconSize, title, null, null, listener);
    }

    public static View createItemRow(Context context, ItemPosition position, LayoutInflater inflater, String drawableName,
                                     int iconSize, int density, String title, String description, String price,
                                     boolean purchased, View.OnClickListener listener) {
        // A purchased item shows the purchased label in the price slot instead of its price.
        return createRow(context, position, inflater, drawableName, iconSize, title, description,
                purchased ? context.getString(R.string.purchased) : price, listener);
    }

    private static View createRow(Context context, ItemPosition position, LayoutInflater inflater, String drawableName,
                                  int iconSize, String title, String subtitle, String price, View.OnClickListener listener) {
        // Inflated without a parent, so the layout's root params are dropped; the LinearLayout
        // params set below take their place.
        View row = inflater.inflate(R.layout.list_row, null);
        ImageView icon = (ImageView) row.findViewById(R.id.row_icon);
        icon.setImageDrawable(DrawableCache.getInstance().getDrawable(context, drawableName));
        setSize(icon, iconSize, iconSize);
        ((TextView) row.findViewById(R.id.row_title)).setText(title);
        showText((TextView) row.findViewById(R.id.row_subtitle), subtitle);
        showText((TextView) row.findViewById(R.id.row_price), price);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        // Example: a 48 px icon gives a 12 px gap above a TOP row or below a BOTTOM row, and
        // MIDDLE rows get none. Integer division rounds down, so a 50 px icon also gives 12.
        int gap = iconSize / 4;
        params.topMargin = position == ItemPosition.TOP ? gap : 0;
        params.bottomMargin = position == ItemPosition.BOTTOM ? gap : 0;
        // These params suit a LinearLayout parent, which the caller is expected to add the row to.
        row.setLayoutParams(params);
        row.setOnClickListener(listener);
        return row;
    }

    private static void showText(TextView view, String text) {
        view.setText(text);
        // GONE rather than INVISIBLE, so a missing subtitle or price takes no room in the row.
        view.setVisibility(text == null ? View.GONE : View.VISIBLE);
    }
}
