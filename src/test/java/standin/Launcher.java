/*
 * Stand-in for the home-screen launcher (the widget host) and for the system's part in running
 * widgets, used by the start command and the tests under Robolectric: it places and removes
 * widgets, starts the services the app asks for, lets the alarms the app set go off, binds a list
 * widget's RemoteViewsService as a launcher does, and lays out, reads and draws what a widget
 * shows. It holds no app logic. Like a launcher, it applies a widget's views on its own main
 * thread, whichever thread of the app pushed them (see MainThreadWidgetHost).
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import com.fenrevel.agenda.R;
import com.fenrevel.agenda.service.HoneycombWidgetService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Drives Robolectric's widget machinery the way the system and a launcher would, sharing the one
 * shadow widget manager held in mWidgets. Every action that changes a widget (place, click,
 * fireNextAlarm, remove) ends by settling the app through idle, which drains the main looper and
 * waits for the app's threads and timers, and then runServices, which runs each service the app
 * queued until none is left, so views read afterwards are final. show takes the current view tree
 * from the shadow, puts rows from HoneycombWidgetService in place of each list the last pushed
 * RemoteViews bind, and wires row clicks from that same RemoteViews' actions, read by reflection.
 * lines, views and writePng only read or draw a tree that show returned, so show must come after
 * the actions whose effect it should display.
 */
public class Launcher {
    /**
     * The system's widget manager as the launcher sees it: views that the app pushes from a thread
     * of its own (the update service's timers) are applied on the main thread, as a launcher
     * applies them in its own process. Named in src/test/resources/robolectric.properties.
     */
    @Implements(AppWidgetManager.class)
    public static class MainThreadWidgetHost extends ShadowAppWidgetManager {
        @Implementation
        @Override
        protected void updateAppWidget(final int appWidgetId, final RemoteViews views) {
            // On the main thread the views are applied at once, so the caller sees them as soon as
            // the call returns.
            if (Looper.myLooper() == Looper.getMainLooper()) {
                super.updateAppWidget(appWidgetId, views);
                return;
            }
            // From any other thread the apply is only posted and takes effect when the main looper
            // is next idled, which idle always does last.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    // The qualified call reaches ShadowAppWidgetManager's implementation from
                    // inside the anonymous Runnable, skipping this override's thread check.
                    MainThreadWidgetHost.super.updateAppWidget(appWidgetId, views);
                }
            });
        }
    }

    private final Application mApp = RuntimeEnvironment.getApplication();
    /**
     * The shadow of the application's one AppWidgetManager; every widget id this class gives out
     * lives in it.
     */
    private final ShadowAppWidgetManager mWidgets = shadowOf(AppWidgetManager.getInstance(mApp));

    /**
     * Places a widget of the given provider class and lets the app build it.
     */
    public int place(Class<? extends AppWidgetProvider> provider) throws InterruptedException {
        return place(provider, AppWidgetProviderInfo.WIDGET_CATEGORY_HOME_SCREEN);
    }

    /**
     * Places a widget on the home screen or, with WIDGET_CATEGORY_KEYGUARD, on the lock screen,
     * whose host tells the widget so in its options, and lets the app build it.
     */
    public int place(Class<? extends AppWidgetProvider> provider, int hostCategory) throws InterruptedException {
        // The widget shows the loading layout until the app pushes views of its own.
        int id = mWidgets.createWidget(provider, R.layout.loading_widget);
        AppWidgetProviderInfo info = new AppWidgetProviderInfo();
        info.provider = new ComponentName(mApp, provider);
        // The stored info names the provider's component, which remove later reads to address the
        // deleted broadcast.
        mWidgets.putWidgetInfo(id, info);
        Bundle options = new Bundle();
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_HOST_CATEGORY, hostCategory);
        // The options go through the manager itself, as a host reports its category, before the
        // services the app started are run.
        AppWidgetManager.getInstance(mApp).updateAppWidgetOptions(id, options);
        runServices();
        return id;
    }

    /**
     * Runs the services the app started, until it starts no more, and waits for their work.
     */
    public void runServices() throws InterruptedException {
        // Idling first delivers pending broadcasts and posts, so services they start are queued
        // before the loop reads the queue.
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        while ((intent = shadowOf(mApp).getNextStartedService()) != null) {
            // Only explicit intents for the app's own package are run; any other intent, such as
            // one with no component, is still taken off the queue and dropped.
            if (intent.getComponent() != null && mApp.getPackageName().equals(intent.getComponent().getPackageName())) {
                try {
                    Class<? extends Service> service = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
                    // Each start builds and creates a fresh service instance and passes flags 0
                    // and start id 1.
                    Robolectric.buildService(service, intent).create().startCommand(0, 1);
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
            }
            // Settling after each start lets a service's threads finish; any service it starts in
            // turn is read on the next pass, so the loop ends only when a pass finds nothing
            // queued.
            idle();
        }
    }

    /**
     * Lets the next alarm that the app set go off now, as if its time had come, and runs what it
     * starts. Answers false when no alarm is set.
     */
    public boolean fireNextAlarm() throws InterruptedException {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) mApp.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        if (alarm == null)
            return false;
        // The alarm's PendingIntent is sent now, whatever its trigger time; the receiver's work
        // settles in idle and the services it starts run afterwards.
        alarms.fireAlarm(alarm);
        idle();
        runServices();
        return true;
    }

    /**
     * Removes a widget from the home screen: its provider is told, as the system tells it.
     */
    public void remove(int appWidgetId) throws InterruptedException {
        Intent deleted = new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED);
        // Relies on the info that place stored, whose provider is the component the broadcast is
        // addressed to.
        deleted.setComponent(AppWidgetManager.getInstance(mApp).getAppWidgetInfo(appWidgetId).provider);
        deleted.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        mApp.sendBroadcast(deleted);
        idle();
        runServices();
    }

    /**
     * Three rounds because work can start more work: a post can start a thread and a thread can
     * post back. Each round idles the looper, joins matching threads, pauses 600 ms and waits for
     * timers, so one call may take several seconds.
     */
    private void idle() throws InterruptedException {
        for (int round = 0; round < 3; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            // getAllStackTraces gives a snapshot of live threads; a thread started after it is
            // only seen in the next round.
            for (Thread thread : Thread.getAllStackTraces().keySet()) {
                // the app's update threads, and the plain worker of the older update service
                if (thread.getName().startsWith("AgendaWidget") || thread.getName().startsWith("Thread-")) {
                    // The timed join lets a thread that never ends cost at most 20 s instead of
                    // blocking the test; the "Thread-" prefix matches any thread left with the
                    // default Java name, not only the app's.
                    thread.join(20000);
                }
            }
            Thread.sleep(600);
            awaitTimers();
        }
        // This last idle applies the views that the final round's threads and timers posted
        // through MainThreadWidgetHost.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Waits until the app's timers have run what they were given: the update service pushes some
     * views from a java.util.Timer, whose thread waits timed while a task is due and untimed once
     * none is left. A view pushed after the launcher has read the widget would change what it shows.
     */
    private static void awaitTimers() throws InterruptedException {
        // One 20 s deadline is shared by all timer threads: if the first takes 15 s, the rest get
        // 5 s between them.
        long end = System.currentTimeMillis() + 20000;
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (!thread.getName().startsWith("Timer-"))
                continue;
            // TIMED_WAITING, RUNNABLE and BLOCKED keep the loop going; a timer holding a repeating
            // task never reaches WAITING, so for it the wait ends only at the deadline.
            while (thread.getState() != Thread.State.WAITING && thread.getState() != Thread.State.TERMINATED
                    && System.currentTimeMillis() < end)
                Thread.sleep(10);
        }
    }

    /**
     * Touches a view of the widget, as the user would, and lets the app answer.
     */
    public void click(int appWidgetId, int viewId) throws InterruptedException {
        // An id the widget's view lacks gives null from findViewById and so a
        // NullPointerException.
        mWidgets.getViewFor(appWidgetId).findViewById(viewId).performClick();
        idle();
        runServices();
    }

    /**
     * Touches the text of a widget that is shown, as the user would, and lets the app answer.
     */
    public void click(View shown, String text) throws InterruptedException {
        TextView view = find(shown, text);
        if (view == null)
            throw new IllegalArgumentException("nothing shows " + text);
        view.performClick();
        idle();
        runServices();
    }

    /**
     * Depth-first, the first visible TextView whose text contains the string wins, so "Mon"
     * matches "Monday"; a hidden view's whole subtree is skipped.
     */
    private static TextView find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE)
            return null;
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(text))
            return (TextView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null)
                    return found;
            }
        }
        return null;
    }

    /**
     * What the widget shows, laid out at the given size in dp, with list rows filled in from the
     * widget's RemoteViewsService.
     */
    public View show(int appWidgetId, int widthDp, int heightDp) {
        // A fresh FrameLayout on each call stands in for the launcher's widget cell.
        FrameLayout host = new FrameLayout(mApp);
        View view = mWidgets.getViewFor(appWidgetId);
        // A view placed by an earlier show is first detached, since a view can have only one
        // parent and addView would throw otherwise.
        if (view.getParent() != null)
            ((ViewGroup) view.getParent()).removeView(view);
        host.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Lists are filled before measuring so the rows take part in layout.
        fillLists(host, adapterIntents(appWidgetId), clickTemplates(appWidgetId));
        float density = mApp.getResources().getDisplayMetrics().density;
        // The cast truncates: 250 dp at density 1.5 gives 375 px.
        int width = (int) (widthDp * density);
        int height = (int) (heightDp * density);
        // EXACTLY both ways makes the host the cell's size whatever its content asks for.
        host.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        host.layout(0, 0, width, height);
        return host;
    }

    /**
     * The RemoteViewsService intents that the widget's last views bind its lists to, by list id,
     * as a launcher reads them from the views it is given.
     */
    private Map<Integer, Intent> adapterIntents(int appWidgetId) {
        Map<Integer, Intent> intents = new HashMap<Integer, Intent>();
        for (Object action : actions(lastViews(appWidgetId))) {
            for (Class<?> c = action.getClass(); c != Object.class; c = c.getSuperclass()) {
                for (Field field : c.getDeclaredFields()) {
                    // Any Intent-typed field of an action whose class name contains
                    // "RemoteViewsAdapterIntent" is taken, walking superclasses too; a later
                    // action for the same list id replaces an earlier one.
                    if (field.getType() == Intent.class && action.getClass().getSimpleName().contains("RemoteViewsAdapterIntent")) {
                        int viewId = ReflectionHelpers.getField(action, "mViewId");
                        intents.put(viewId, ReflectionHelpers.<Intent>getField(action, field.getName()));
                    }
                }
            }
        }
        return intents;
    }

    /**
     * Puts the rows of each bound list's RemoteViewsService in place of the list, as a launcher
     * binds the service to show them.
     */
    private RemoteViews lastViews(int appWidgetId) {
        // Reads the shadow's private widgetInfos map and, from the entry for this id, the views
        // last pushed.
        Map<Integer, Object> infos = ReflectionHelpers.getField(mWidgets, "widgetInfos");
        return ReflectionHelpers.getField(infos.get(appWidgetId), "lastRemoteViews");
    }

    private static List<Object> actions(RemoteViews views) {
        // Null views or a null action list give an empty list, so callers loop zero times.
        List<Object> actions = views == null ? null : ReflectionHelpers.<List<Object>>getField(views, "mActions");
        return actions == null ? new ArrayList<Object>() : actions;
    }

    /**
     * The PendingIntents that the widget's last views give its lists for a touched row, by list id.
     */
    private Map<Integer, PendingIntent> clickTemplates(int appWidgetId) {
        Map<Integer, PendingIntent> templates = new HashMap<Integer, PendingIntent>();
        for (Object action : actions(lastViews(appWidgetId))) {
            // The class name must match exactly; a later template for the same list id replaces an
            // earlier one.
            if (action.getClass().getSimpleName().equals("SetPendingIntentTemplate")) {
                int viewId = ReflectionHelpers.getField(action, "mViewId");
                templates.put(viewId, ReflectionHelpers.<PendingIntent>getField(action, "mPendingIntentTemplate"));
            }
        }
        return templates;
    }

    /**
     * Makes the views of a list row that carry a fill-in intent send the list's PendingIntent
     * filled in with it when touched, as a launcher's list does.
     */
    private void wireRowClicks(RemoteViews rowViews, View row, final PendingIntent template) {
        for (Object action : actions(rowViews)) {
            // With no template every action is skipped and the row gets no listeners.
            if (template == null || !action.getClass().getSimpleName().equals("SetOnClickResponse"))
                continue;
            final Intent fillIn = ReflectionHelpers.getField(ReflectionHelpers.getField(action, "mResponse"), "mFillIntent");
            View target = row.findViewById(ReflectionHelpers.<Integer>getField(action, "mViewId"));
            // Views carrying no fill-in intent, or absent from this row, are left without a
            // listener.
            if (fillIn != null && target != null) {
                target.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            // Code 0; the fill-in intent's extras and data are merged into the
                            // template's intent before it is sent, as a launcher's list does.
                            template.send(mApp, 0, fillIn);
                        } catch (PendingIntent.CanceledException e) {
                            throw new IllegalStateException(e);
                        }
                    }
                });
            }
        }
    }

    /**
     * Walks the tree and replaces each list bound to a service intent; a list with no intent is a
     * ViewGroup, so it is recursed into and stays empty.
     */
    private void fillLists(View view, Map<Integer, Intent> intents, Map<Integer, PendingIntent> templates) {
        if (!(view instanceof ViewGroup))
            return;
        ViewGroup group = (ViewGroup) view;
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            Intent intent = intents.get(child.getId());
            if (child instanceof AbsListView && intent != null) {
                // HoneycombWidgetService is always built, whatever component the intent names; the
                // intent only reaches onGetViewFactory.
                RemoteViewsService service = Robolectric.buildService(HoneycombWidgetService.class, intent).create().get();
                RemoteViewsService.RemoteViewsFactory factory = service.onGetViewFactory(intent);
                // onCreate then onDataSetChanged, the order a launcher uses, so the data is loaded
                // before getCount is read.
                factory.onCreate();
                factory.onDataSetChanged();
                // A vertical LinearLayout holding every row stands in for the list, so all rows
                // are laid out with no scrolling.
                LinearLayout rows = new LinearLayout(mApp);
                rows.setOrientation(LinearLayout.VERTICAL);
                for (int row = 0; row < factory.getCount(); row++) {
                    RemoteViews rv = factory.getViewAt(row);
                    // Null rows are skipped, so the row index and the position shown can differ.
                    if (rv != null) {
                        View rowView = rv.apply(mApp, rows);
                        wireRowClicks(rv, rowView, templates.get(child.getId()));
                        rows.addView(rowView);
                    }
                }
                factory.onDestroy(); // the rows are built: the launcher lets the service go
                // The rows take the list's index and layout params, and the loop moves on without
                // recursing into them.
                group.removeViewAt(i);
                group.addView(rows, i, child.getLayoutParams());
                // Takes the first view with this id anywhere under the group: 0 rows shows it, 3
                // rows hides it.
                View empty = group.findViewById(R.id.empty_view);
                if (empty != null)
                    empty.setVisibility(factory.getCount() > 0 ? View.GONE : View.VISIBLE);
            } else {
                fillLists(child, intents, templates);
            }
        }
    }

    /**
     * The texts a widget shows, top to bottom, one per line.
     */
    public static List<String> lines(View view) {
        // The order is that of a depth-first walk of children, which matches top to bottom only
        // where layouts stack vertically.
        List<String> lines = new ArrayList<String>();
        collect(view, lines);
        return lines;
    }

    private static void collect(View view, List<String> lines) {
        if (view.getVisibility() != View.VISIBLE)
            return;
        // Texts are trimmed and blank ones dropped; hidden views and all beneath them are skipped,
        // and images give no line.
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.toString().trim().length() > 0)
                lines.add(text.toString().trim());
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++)
                collect(group.getChildAt(i), lines);
        }
    }

    /**
     * The views of what a widget shows that have this id, in order.
     */
    public static List<View> views(View view, int id) {
        // Unlike lines, hidden views are included, and the root itself counts.
        List<View> found = new ArrayList<View>();
        if (view.getId() == id)
            found.add(view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                found.addAll(views(((ViewGroup) view).getChildAt(i), id));
        return found;
    }

    public static void writePng(View view, String path) throws IOException {
        // At least 1 px each way, because createBitmap rejects a zero size, as for a view that was
        // never laid out.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.rgb(90, 110, 130)); // the home screen behind the widget
        view.draw(canvas);
        // The stream is closed even if compress throws; PNG is lossless, so the quality 100 is
        // ignored.
        try (FileOutputStream out = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
