/*
 * Maps agenda row gestures (click, long click, swipe right, swipe left) to one of six action codes
 * read from preferences, and turns a code plus a DateRow into an Intent. The constructor reads all
 * four codes once, so later preference changes need a new instance. Callers pass one of the public
 * action fields to resolveActivityAction. That method builds the intent with the inherited
 * ClickHelper row-click methods or the share and choose helpers here, then sets source bounds from
 * the view.
 */
package com.evvefen.android.agenda;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;

import com.evvefen.android.domain.DateRow;

public class AgendaActivityClickHelper extends ClickHelper {
    /**
     * These codes are the integers stored as strings in the four gesture preferences.
     */
    public static final int ACTION_SHOW_MENU = 0;
    public static final int ACTION_VIEW_EVENT = 1;
    public static final int ACTION_EDIT_EVENT = 2;
    public static final int ACTION_SHARE_EVENT = 3;
    public static final int ACTION_CHOOSE_EVENT = 4;
    public static final int ACTION_DELETE_EVENT = 5;

    public int eventClickAction;
    public int eventLongClickAction;
    public int eventSwipeRightAction;
    public int eventSwipeLeftAction;

    public AgendaActivityClickHelper(Context context, SharedPreferences preferences) {
        super(context, preferences);
        initializePreferences();
    }

    private void initializePreferences() {
        // Each value is stored as a string and parsed. The defaults are view (1) for click, menu
        // (0) for long click, edit (2) for swipe right and share (3) for swipe left. A stored
        // value that is not a number makes parseInt throw NumberFormatException from the
        // constructor.
        eventClickAction = Integer.parseInt(getPreferences().getString(getContext().getString(
                com.evvefen.android.activity.R.string.pref_event_click_action_uri), "1"));
        eventLongClickAction = Integer.parseInt(getPreferences().getString(getContext().getString(
                com.evvefen.android.activity.R.string.pref_event_long_click_action_uri), "0"));
        eventSwipeRightAction = Integer.parseInt(getPreferences().getString(getContext().getString(
                com.evvefen.android.activity.R.string.pref_swipe_right_action_uri), "2"));
        eventSwipeLeftAction = Integer.parseInt(getPreferences().getString(getContext().getString(
                com.evvefen.android.activity.R.string.pref_swipe_left_action_uri), "3"));
    }

    public Intent getChooseIntent(DateRow row) {
        // Uses the same row extra key as getShareIntent, so the two intents differ only in action.
        Intent intent = new Intent("com.evvefen.android.agenda.ACTION_BROADCAST_EVENT");
        intent.putExtra("com.evvefen.android.agenda.EXTRA_DATE_ROW", row);
        return intent;
    }

    public Intent getShareIntent(DateRow row) {
        Intent intent = new Intent("com.evvefen.android.agenda.ACTION_SHARE_EVENT");
        intent.putExtra("com.evvefen.android.agenda.EXTRA_DATE_ROW", row);
        return intent;
    }

    public Intent resolveActivityAction(View view, DateRow row, int action) {
        Intent intent;
        switch (action) {
            case ACTION_SHOW_MENU:
                intent = new Intent("com.evvefen.android.agenda.ACTION_SHOW_MENU");
                break;
            case ACTION_VIEW_EVENT:
                intent = getRowClickIntent(row, android.content.Intent.ACTION_VIEW);
                break;
            case ACTION_EDIT_EVENT:
                intent = getRowClickIntent(row, android.content.Intent.ACTION_EDIT);
                break;
            case ACTION_SHARE_EVENT:
                intent = getShareIntent(row);
                break;
            case ACTION_CHOOSE_EVENT:
                intent = getChooseIntent(row);
                break;
            case ACTION_DELETE_EVENT:
                // Like the show-menu intent, this carries no row extra.
                intent = new Intent(android.content.Intent.ACTION_DELETE);
                break;
            default:
                // An unknown code, such as 7, falls back to the inherited click action preference
                // through getRowClickIntent(row).
                intent = getRowClickIntent(row);
                break;
        }
        // With a null view the source bounds stay unset, rather than taking getRect's
        // screen-centre fallback.
        if (view != null) {
            intent.setSourceBounds(getRect(view));
        }
        return intent;
    }
}
