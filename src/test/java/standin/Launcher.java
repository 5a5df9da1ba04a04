/*
 * Stand-in for the home-screen launcher (the widget host) and for the system's part in running
 * widgets, used by the start command and the tests under Robolectric: it places widgets, starts
 * the services the app asks for, binds a list widget's RemoteViewsService as a launcher does, and
 * lays out, reads and draws what a widget shows. It holds no app logic.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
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
import com.fenrevel.agenda.service.UpdateService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Launcher {
    private final Application mApp = RuntimeEnvironment.getApplication();
    private final ShadowAppWidgetManager mWidgets = shadowOf(AppWidgetManager.getInstance(mApp));

    /**
     * Places a widget of the given provider class and lets the app build it.
     */
    public int place(Class<? extends AppWidgetProvider> provider) throws InterruptedException {
        int id = mWidgets.createWidget(provider, R.layout.loading_widget);
        AppWidgetProviderInfo info = new AppWidgetProviderInfo();
        info.provider = new ComponentName(mApp, provider);
        mWidgets.putWidgetInfo(id, info);
        runServices();
        return id;
    }

    /**
     * Runs the services the app started, until it starts no more, and waits for their work.
     */
    public void runServices() throws InterruptedException {
        Intent intent;
        while ((intent = shadowOf(mApp).getNextStartedService()) != null) {
            if (UpdateService.class.getName().equals(intent.getComponent().getClassName())) {
                Robolectric.buildService(UpdateService.class, intent).create().startCommand(0, 1);
            }
            idle();
        }
    }

    private void idle() throws InterruptedException {
        for (int round = 0; round < 3; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Thread thread : Thread.getAllStackTraces().keySet()) {
                if (thread.getName().startsWith("AgendaWidget")) {
                    thread.join(20000);
                }
            }
            Thread.sleep(600); // the update service pushes some views from timers
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Touches a view of the widget, as the user would, and lets the app answer.
     */
    public void click(int appWidgetId, int viewId) throws InterruptedException {
        mWidgets.getViewFor(appWidgetId).findViewById(viewId).performClick();
        idle();
        runServices();
    }

    /**
     * What the widget shows, laid out at the given size in dp, with list rows filled in from the
     * widget's RemoteViewsService.
     */
    public View show(int appWidgetId, int widthDp, int heightDp) {
        FrameLayout host = new FrameLayout(mApp);
        View view = mWidgets.getViewFor(appWidgetId);
        if (view.getParent() != null)
            ((ViewGroup) view.getParent()).removeView(view);
        host.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        fillLists(host, adapterIntents(appWidgetId));
        float density = mApp.getResources().getDisplayMetrics().density;
        int width = (int) (widthDp * density);
        int height = (int) (heightDp * density);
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
        Map<Integer, Object> infos = ReflectionHelpers.getField(mWidgets, "widgetInfos");
        RemoteViews views = ReflectionHelpers.getField(infos.get(appWidgetId), "lastRemoteViews");
        List<Object> actions = views == null ? null : ReflectionHelpers.<List<Object>>getField(views, "mActions");
        if (actions == null)
            return intents;
        for (Object action : actions) {
            for (Class<?> c = action.getClass(); c != Object.class; c = c.getSuperclass()) {
                for (Field field : c.getDeclaredFields()) {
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
    private void fillLists(View view, Map<Integer, Intent> intents) {
        if (!(view instanceof ViewGroup))
            return;
        ViewGroup group = (ViewGroup) view;
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            Intent intent = intents.get(child.getId());
            if (child instanceof AbsListView && intent != null) {
                RemoteViewsService service = Robolectric.buildService(HoneycombWidgetService.class, intent).create().get();
                RemoteViewsService.RemoteViewsFactory factory = service.onGetViewFactory(intent);
                factory.onCreate();
                factory.onDataSetChanged();
                LinearLayout rows = new LinearLayout(mApp);
                rows.setOrientation(LinearLayout.VERTICAL);
                for (int row = 0; row < factory.getCount(); row++) {
                    RemoteViews rv = factory.getViewAt(row);
                    if (rv != null)
                        rows.addView(rv.apply(mApp, rows));
                }
                group.removeViewAt(i);
                group.addView(rows, i, child.getLayoutParams());
                View empty = group.findViewById(R.id.empty_view);
                if (empty != null)
                    empty.setVisibility(factory.getCount() > 0 ? View.GONE : View.VISIBLE);
            } else {
                fillLists(child, intents);
            }
        }
    }

    /**
     * The texts a widget shows, top to bottom, one per line.
     */
    public static List<String> lines(View view) {
        List<String> lines = new ArrayList<String>();
        collect(view, lines);
        return lines;
    }

    private static void collect(View view, List<String> lines) {
        if (view.getVisibility() != View.VISIBLE)
            return;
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

    public static void writePng(View view, String path) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.rgb(90, 110, 130)); // the home screen behind the widget
        view.draw(canvas);
        try (FileOutputStream out = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
