/*
 * Gives subclasses a bare host screen, the screen rect that launched them and one QuickAction
 * slot. Dismissing the popup in that slot finishes the activity.
 */
package com.evvefen.android.commons.activity;

import android.app.Activity;
import android.graphics.Rect;
import android.os.Bundle;
import android.widget.PopupWindow;

import com.evvefen.android.agenda.R;
import com.evvefen.android.commons.quickaction.QuickAction;

/**
 * An invisible screen that only hosts a QuickAction: its layout is one empty view, R.id.window,
 * for the popup to be shown over once it is attached (subclasses show it in
 * onAttachedToWindow). Closing the popup, by a click or by touching outside it, ends the
 * screen.
 */
public abstract class AbstractQuickActionActivity extends Activity {

    private QuickAction mQuickAction;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.quickaction_window);
    }

    /**
     * The screen bounds of what was clicked to start this activity, as the launcher passes them
     * in the intent; null if it passed none.
     */
    protected Rect getClickLocation() {
        return getIntent().getSourceBounds();
    }

    /**
     * Null until setQuickAction has been called.
     */
    protected QuickAction getQuickAction() {
        return mQuickAction;
    }

    /**
     * The popup must be non-null, because its dismiss listener is set at once.
     */
    protected void setQuickAction(QuickAction quickAction) {
        mQuickAction = quickAction;
        // The listener is registered here, so any popup stored through this method ends the screen
        // when it closes. Storing another popup replaces the reference, and the new popup gets the
        // same listener.
        mQuickAction.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                finish();
            }
        });
    }
}
