/*
 * Plain holder of what QuickAction.addActionItem reads when it builds an item's view. It holds the
 * icon and title, each hidden when null, and the id passed to the click listener. It also holds
 * the orientation, which picks the item's layout and track.
 */
package com.evvefen.android.commons.quickaction;

import android.graphics.drawable.Drawable;
import android.os.Bundle;

/**
 * One entry of a QuickAction: an icon and/or a title, the id handed to the click listener and
 * extras the listener can read back. Orientation 0 shows the icon above the title and, in a
 * QuickAction of orientation 2, puts the item in the horizontal strip; 1 (the default) shows the
 * icon beside the title in the vertical list.
 */
public class ActionItem {

    private Drawable mIcon;
    private String mTitle;
    private int mActionId;
    /**
     * Starts at 1, the vertical layout, until setOrientation changes it.
     */
    private int mOrientation = 1;
    private Bundle mExtras;

    public Drawable getIcon() {
        return mIcon;
    }

    public void setIcon(Drawable icon) {
        mIcon = icon;
    }

    /**
     * The title may hold simple HTML markup such as bold tags; it is shown parsed.
     */
    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public int getActionId() {
        return mActionId;
    }

    public void setActionId(int actionId) {
        mActionId = actionId;
    }

    public int getOrientation() {
        return mOrientation;
    }

    public void setOrientation(int orientation) {
        mOrientation = orientation;
    }

    public Bundle getExtras() {
        return mExtras;
    }

    /**
     * Only stored here; the popup never reads them, but a listener can get them back through
     * QuickAction.getActionItem.
     */
    public void setExtras(Bundle extras) {
        mExtras = extras;
    }
}
