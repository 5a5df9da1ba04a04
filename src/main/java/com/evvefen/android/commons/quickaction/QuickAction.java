/*
 * Builds a PopupWindow from a layout with two tracks and adds one inflated view per ActionItem to
 * the horizontal or vertical track as items are added. show measures the content against the
 * screen and picks the side of the clicked rect with room. It then clamps the popup sideways, may
 * shrink its height and can run a grow animation pivoted at the click. Items must be added before
 * show, since the size is measured there. The listener may be set at any time, because each click
 * reads it when it happens.
 */
package com.evvefen.android.commons.quickaction;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.evvefen.android.agenda.R;

import java.util.ArrayList;
import java.util.List;

/**
 * A popup of ActionItems shown next to a clicked spot. Orientation 0 lays all items out in a
 * horizontal strip, 1 in a vertical list, and 2 puts each item in the strip or the list by its
 * own orientation (strip on top). A click on an item is reported with the item's position, in
 * the order the items were added, and its action id; then the popup closes.
 */
public class QuickAction extends PopupWindow {

    /**
     * Animation style that grows the popup out of the clicked spot; any other style shows it
     * without animation.
     */
    private static final int ANIM_GROW_FROM_CLICK = 4;

    private final Context mContext;
    private final int mOrientation;
    private final View mRootView;
    private final ViewGroup mHorizontalTrack;
    private final ViewGroup mVerticalTrack;
    /**
     * Items in the order added; the position a click reports is the item's index in this list.
     */
    private final List<ActionItem> mItems = new ArrayList<ActionItem>();
    private OnActionItemClickListener mItemClickListener;
    /**
     * Zero until setAnimStyle is called; only ANIM_GROW_FROM_CLICK changes what show does.
     */
    private int mAnimStyle;

    public interface OnActionItemClickListener {
        void onItemClick(QuickAction source, int pos, int actionId);
    }

    public QuickAction(Context context) {
        // Orientation 1 puts every item in the vertical list.
        this(context, 1);
    }

    public QuickAction(Context context, int orientation) {
        super(context);
        mContext = context;
        mOrientation = orientation;
        mRootView = LayoutInflater.from(context).inflate(R.layout.quickaction, null);
        mHorizontalTrack = (ViewGroup) mRootView.findViewById(R.id.quickaction_horizontal_track);
        mVerticalTrack = (ViewGroup) mRootView.findViewById(R.id.quickaction_vertical_track);
        setContentView(mRootView);
        setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        // A background lets touches outside the popup and the back key close it.
        setBackgroundDrawable(new ColorDrawable(context.getResources().getColor(R.color.quickaction_background)));
        setOutsideTouchable(true);
        // Focusable lets the popup take key events while it is shown.
        setFocusable(true);
    }

    public void addActionItem(ActionItem item) {
        // pos is taken before the add, so the click handler reports this item's index; the third
        // item added gets pos 2.
        final int pos = mItems.size();
        mItems.add(item);

        // Only a popup of orientation 2 reads the item's own orientation; otherwise the popup's
        // orientation decides for every item.
        int orientation = mOrientation == 2 ? item.getOrientation() : mOrientation;
        View view = LayoutInflater.from(mContext).inflate(orientation == 0
                ? R.layout.quickaction_item_horizontal : R.layout.quickaction_item_vertical, null);

        ImageView icon = (ImageView) view.findViewById(R.id.quickaction_icon);
        TextView title = (TextView) view.findViewById(R.id.quickaction_title);
        if (item.getIcon() != null) {
            icon.setImageDrawable(item.getIcon());
        } else {
            icon.setVisibility(View.GONE);
        }
        if (item.getTitle() != null) {
            title.setText(Html.fromHtml(item.getTitle()));
        } else {
            title.setVisibility(View.GONE);
        }

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mItemClickListener != null) {
                    // The action id is read from the stored item at click time, so a setActionId
                    // made after adding is what gets reported.
                    mItemClickListener.onItemClick(QuickAction.this, pos, mItems.get(pos).getActionId());
                }
                // The popup closes after every click, whether or not a listener is set, and that
                // also fires any OnDismissListener.
                dismiss();
            }
        });

        (orientation == 0 ? mHorizontalTrack : mVerticalTrack).addView(view);
    }

    public ActionItem getActionItem(int pos) {
        return mItems.get(pos);
    }

    public void setOnActionItemClickListener(OnActionItemClickListener listener) {
        mItemClickListener = listener;
    }

    public void setAnimStyle(int animStyle) {
        mAnimStyle = animStyle;
    }

    /**
     * Shows the popup below the clicked rect, or above it when there is more room there, centred
     * on it and kept on the screen. The anchor only lends its window; a null rect means the
     * anchor's own bounds were clicked.
     */
    public void show(View anchor, Rect rect) {
        // With no rect, the anchor's on-screen bounds are used. An anchor at (10, 200) sized 100
        // by 40 gives rect (10, 200, 110, 240).
        if (rect == null) {
            int[] loc = new int[2];
            anchor.getLocationOnScreen(loc);
            rect = new Rect(loc[0], loc[1], loc[0] + anchor.getWidth(), loc[1] + anchor.getHeight());
        }

        DisplayMetrics metrics = mContext.getResources().getDisplayMetrics();
        int screenWidth = metrics.widthPixels;
        int screenHeight = metrics.heightPixels;
        // AT_MOST lets the content take its natural size up to the screen's, giving the width and
        // height used for placement.
        mRootView.measure(View.MeasureSpec.makeMeasureSpec(screenWidth, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(screenHeight, View.MeasureSpec.AT_MOST));
        int width = mRootView.getMeasuredWidth();
        int height = mRootView.getMeasuredHeight();

        int spaceAbove = rect.top;
        int spaceBelow = screenHeight - rect.bottom;
        // Below wins when it fits or has at least as much room as above. On an 800 px screen, a
        // rect from 600 to 640 and a 300 px popup leave 160 below and 600 above, so the popup goes
        // above.
        boolean below = spaceBelow >= height || spaceBelow >= spaceAbove;
        // Too many items for the room: the popup takes the room and its list scrolls.
        if (height > (below ? spaceBelow : spaceAbove)) {
            height = below ? spaceBelow : spaceAbove;
            // The window height is fixed to the room left, so the popup stops at the screen edge
            // instead of running past it.
            setHeight(height);
        }

        // The popup is centred on the rect, then clamped. With a 480 px screen, 200 px width and
        // rect centre 450, the x of 350 is cut to 280 so the right edge stays on screen; a
        // negative x becomes 0.
        int x = Math.max(0, Math.min(rect.centerX() - width / 2, screenWidth - width));
        // Above the rect, the top is the rect's top minus the possibly shrunk height, so the
        // popup's bottom meets the rect.
        int y = below ? rect.bottom : rect.top - height;

        // The anchor only supplies its window; with NO_GRAVITY, x and y are absolute screen
        // coordinates.
        showAtLocation(anchor, Gravity.NO_GRAVITY, x, y);

        if (mAnimStyle == ANIM_GROW_FROM_CLICK) {
            // The pivot is the click's centre measured from the popup's left edge. Vertically it
            // sits at the popup's top when below and its bottom when above, so the popup grows out
            // of the clicked spot.
            ScaleAnimation grow = new ScaleAnimation(0f, 1f, 0f, 1f, Animation.ABSOLUTE,
                    rect.centerX() - x, Animation.ABSOLUTE, below ? 0 : height);
            grow.setDuration(mContext.getResources().getInteger(android.R.integer.config_shortAnimTime));
            mRootView.startAnimation(grow);
        }
    }
}
