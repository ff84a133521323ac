/*
 * Holds one pie-menu entry's display and tree data: icon, label, flags, an action and child items,
 * which make it a submenu. PieMenu fills in the package-private layout fields: angle, radii, arc
 * path and selection. setPosition sets mFixedAngle and sweep together, and compareTo orders items
 * by mFixedAngle alone.
 */
package com.solronia.camera.ui2;

import android.content.Context;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;

/**
 * One item of the pie menu: an icon, a label, an action and optional children. PieMenu lays out
 * the angles and radii; the settings menu may fix an item's angle with setPosition. Items sort by
 * that angle.
 */
public class PieItem implements Comparable<PieItem> {
    /**
     * Shared by all items. SRC_ATOP paints opaque blue only over the icon's own pixels.
     */
    static ColorFilter sHighlightFilter =
            new PorterDuffColorFilter(Color.argb(255, 0, 141, 253), PorterDuff.Mode.SRC_ATOP);

    /**
     * A raw list of child items. addItem only ever adds PieItems to it, but the public field can
     * also be changed directly.
     */
    public List items = new ArrayList();
    public float sweep;
    public Action listener;
    public boolean isSettings;
    public String mName;
    public Drawable mIcon;
    public boolean mEnabled = true;
    public boolean mHighlight;
    public boolean mKeepOpen;
    float mAngle;
    /**
     * -1 means no fixed angle, so such items sort before every item placed at angle 0 or more.
     */
    float mFixedAngle = -1;
    int mInnerRadius;
    int mOuterRadius;
    Path mArcPath;
    boolean mSelected;

    public PieItem(Drawable icon, String name) {
        mIcon = icon;
        mName = name;
    }

    public float getAngle() {
        return mAngle;
    }

    public void setPosition(float angle, float sweep) {
        mFixedAngle = angle;
        this.sweep = sweep;
    }

    /** Null is ignored, so a preference item that could not be made leaves no gap. */
    public void addItem(PieItem item) {
        if (item != null) {
            items.add(item);
        }
    }

    public boolean hasChildren() {
        return !items.isEmpty();
    }

    public void setAlpha(float alpha) {
        // Alpha from 0 to 1 maps to 0 to 255, so 0.5 gives 127. An item without an icon throws
        // here.
        mIcon.setAlpha((int) (alpha * 255));
    }

    /** Keeps the bounds the layout gave the old icon. */
    public void setImageResource(Context context, int resId) {
        Rect bounds = mIcon != null ? mIcon.getBounds() : null;
        // mutate gives this item its own drawable state, so changing its alpha or filter does not
        // touch other drawables loaded from the same resource.
        mIcon = context.getResources().getDrawable(resId).mutate();
        if (bounds != null) {
            mIcon.setBounds(bounds);
        }
    }

    @Override
    public int compareTo(PieItem other) {
        // Items with the same fixed angle compare equal, so all unplaced items tie at -1.
        return Float.compare(mFixedAngle, other.mFixedAngle);
    }
}
